// Stand-in for the platform's FormMetadataCache: the platform's own error forms, and the form configs and list toolbars
// put in (by the host or the rebuilder), by form number; null for an unknown form.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class FormMetadataCache {
    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> LIST_TOOLBARS = new ConcurrentHashMap<>();

    static {
        for (String form : ("bos_pagenotfound:找不到页面,bos_nopermission:无权限,bos_error:错误,bos_error_mobile:错误,"
                + "error_illegalurlparam:URL参数非法").split(",")) {
            FormConfig config = new FormConfig();
            config.setFormId(form.split(":")[0]);
            config.setCaption(new LocaleString());
            config.getCaption().put(Lang.zh_CN.name(), form.split(":")[1]);
            config.setModelType("DynamicFormModel");
            putFormConfig(config);
        }
    }

    public static void putFormConfig(FormConfig config) { CONFIGS.put(config.getFormId(), config); }
    public static void putListToolBar(String formId, Map<String, Object> toolbar) { LIST_TOOLBARS.put(formId, toolbar); }

    public static FormConfig getFormConfig(String formId) {
        return formId == null ? null : CONFIGS.get(formId);
    }

    public static String getFormAppId(String formId) {
        FormConfig config = getFormConfig(formId);
        return config == null ? null : config.getAppId();
    }

    public static Map<String, Object> getListToolBar(String formId) {
        return formId == null ? null : LIST_TOOLBARS.get(formId);
    }
}
