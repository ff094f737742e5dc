// Stand-in for the platform's FormConfigFactory: opens a page of a form put in FormMetadataCache. An unknown form, or a
// form whose entity the user has no right to (PermissionServiceHelper grants, org 0), is cancelled with its error page
// code (a known form also with its caption); else the page's view is kept in the session and the config (also kept in
// the page cache) is answered.
package kd.bos.mvc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorPageCode;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class FormConfigFactory {
    /** The permission item checked when a page names none. */
    public static final String VIEW_PERMISSION_ITEM = "view";
    private static final List<String> PARAMETER_KEYS = Arrays.asList("formId", "pageId", "rootPageId", "parentPageId",
            "appId", "checkRightAppId", "shareId", "customParams", "caption");

    /** Any other open parameter becomes a custom param of the page. */
    public static Map<String, Object> createConfig(Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((String) params.get("formId"));
        parameter.setPageId((String) params.get("pageId"));
        parameter.setRootPageId((String) params.get("rootPageId"));
        parameter.setParentPageId((String) params.get("parentPageId"));
        parameter.setAppId((String) params.get("appId"));
        parameter.setCheckRightAppId((String) params.get("checkRightAppId"));
        parameter.setShareId((String) params.get("shareId"));
        parameter.setCaption((String) params.get("caption"));
        if (params.get("customParams") != null) {
            parameter.getCustomParams().putAll((Map<String, Object>) params.get("customParams"));
        }
        params.forEach((key, value) -> {
            if (!PARAMETER_KEYS.contains(key)) {
                parameter.setCustomParam(key, value);
            }
        });
        return createConfig(parameter);
    }

    public static Map<String, Object> createConfigInCurrentAppService(FormShowParameter parameter) {
        return createConfig(parameter);
    }

    public static Map<String, Object> createConfig(FormShowParameter parameter) {
        Map<String, Object> config = new HashMap<>();
        config.put("formId", parameter.getFormId());
        FormConfig formConfig = parameter.getFormConfig();
        if (formConfig == null) {
            cancel(config, "form " + parameter.getFormId() + " not found", ErrorPageCode.NOT_FOUND);
            return config;
        }
        config.put("caption", parameter.getCaption() != null ? parameter.getCaption()
                : formConfig.getCaption() == null ? null : formConfig.getCaption().toString());
        checkShowFormRightByUserID(parameter, config, RequestContext.get().getCurrUserId());
        if (config.containsKey("cancel")) {
            return config;
        }
        if (StringUtils.isBlank(parameter.getPageId())) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (StringUtils.isBlank(parameter.getRootPageId())) {
            parameter.setRootPageId(parameter.getPageId());
        }
        if (StringUtils.isBlank(parameter.getAppId())) {
            parameter.setAppId(formConfig.getAppId());
        }
        parameter.setSessionId(RequestContext.get().getGlobalSessionId());
        FormView view = "list".equals(formConfig.getModelType()) ? new ListView(parameter) : new FormView(parameter);
        SessionManager.getCurrent().putView(view);
        config.put("pageId", parameter.getPageId());
        config.put("rootPageId", parameter.getRootPageId());
        config.put("parentPageId", parameter.getParentPageId());
        config.put("appId", parameter.getAppId());
        config.put("customParams", parameter.getCustomParams());
        config.put("showType", parameter.getOpenStyle().getShowType());
        config.put("pagesign", view.getService(IFormController.class).updateCsrfToken());
        view.getPageCache().put("formconfig", SerializationUtils.toJsonString(config));
        return config;
    }

    /** Cancels the page in ret when the user lacks the page's permission item on the form's entity. */
    public static void checkShowFormRightByUserID(FormShowParameter parameter, Map<String, Object> ret, long userId) {
        FormConfig config = parameter.getFormConfig();
        String appId = StringUtils.isBlank(parameter.getCheckRightAppId()) ? config.getAppId() : parameter.getCheckRightAppId();
        String item = StringUtils.isBlank(parameter.getPermissionItemId()) ? VIEW_PERMISSION_ITEM : parameter.getPermissionItemId();
        if (StringUtils.isNotBlank(config.getEntityTypeId())
                && PermissionServiceHelper.checkPermission(userId, 0L, appId, config.getEntityTypeId(), item) != 1) {
            cancel(ret, "no right to open " + parameter.getFormName(), ErrorPageCode.FORBIDDEN);
        }
    }

    private static void cancel(Map<String, Object> ret, String message, ErrorPageCode code) {
        ret.put("cancel", true);
        ret.put("cancelMessage", message);
        ret.put("errorCode", code);
    }
}
