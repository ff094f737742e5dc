/*
 * Decides whether the current form is barred by the tenant property form.forbidden.run, a comma
 * list of form ids, and builds the client answer for that case. isForbiddenRun reads the property
 * once per instance. showForbiddenRunMessage and writeLog rely on that check and on the form view
 * given at construction.
 */
package kd.bos.mservice.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;

/**
 * 禁止运行的表单：租户参数form.forbidden.run中配置的表单（逗号分隔）不允许继续操作
 */
public class ForbiddenRunService {
    private static final Log log = LogFactory.getLog(ForbiddenRunService.class);
    private static final String FORBIDDEN_RUN = "form.forbidden.run";

    private final IFormView formView;
    private final List<Map<String, Object>> params;
    /**
     * Null until the first isForbiddenRun call, then holds its answer for the life of this
     * instance.
     */
    private Boolean forbiddenRun;

    public ForbiddenRunService(IFormView formView, List<Map<String, Object>> params) {
        this.formView = formView;
        this.params = params;
    }

    /**
     * 当前表单是否被禁止运行
     */
    public boolean isForbiddenRun() {
        if (forbiddenRun == null) {
            // Set to false first, so a blank property or a miss also caches a result and the
            // property is read only once.
            forbiddenRun = false;
            String forms = SystemPropertyUtils.getProptyByTenant(FORBIDDEN_RUN, RequestContext.get().getTenantId());
            if (StringUtils.isNotBlank(forms)) {
                String formId = formView.getFormShowParameter().getFormId();
                // Entries are trimmed but compared case-sensitively: with "a, demo_order", the
                // form demo_order matches and DEMO_ORDER does not.
                for (String form : forms.split(",")) {
                    if (form.trim().equals(formId)) {
                        forbiddenRun = true;
                        break;
                    }
                }
            }
        }
        return forbiddenRun;
    }

    /**
     * 禁止运行的提示
     */
    public String showForbiddenRunMessage() {
        String msg = String.format(ResManager.loadKDString("抱歉，表单【%1$s】已被禁止运行，请联系管理员。",
                "ForbiddenRunService_0", "bos-mservice-form", new Object[0]), formView.getFormShowParameter().getFormName());
        // The warning logs the page id and the serialized call params, so a blocked call can be
        // traced.
        log.warn(String.format("%s:pageId=%s,params=%s", msg, formView.getPageId(), SerializationUtils.toJsonString(params)));
        Map<String, Object> jo = new HashMap<>();
        jo.put("msg", msg);
        jo.put("detail", "");
        jo.put("id", "showErr");
        jo.put("messageType", MessageTypes.Default);
        jo.put("confirmType", ConfirmTypes.Default.getValue());
        jo.put("button_type", MessageBoxOptions.None.getValue());
        List<Object> paras = new ArrayList<>(1);
        paras.add(jo);
        // The answer is a list of one client action, with a = showConfirm and p holding the single
        // message box's settings.
        Map<String, Object> action = new HashMap<>();
        action.put("a", "showConfirm");
        action.put("p", paras);
        List<Object> acts = new ArrayList<>();
        acts.add(action);
        return SerializationUtils.toJsonString(acts);
    }

    /**
     * 记录禁止运行的表单上仍执行的方法（豁免的方法）
     *
     * @param pageId 页面ID
     * @param param 方法调用参数
     */
    public void writeLog(String pageId, Map<String, Object> param) {
        // Only calls on a forbidden form are logged; for other forms this does nothing beyond the
        // cached check.
        if (isForbiddenRun()) {
            log.info(String.format("forbidden run form invoked: pageId=%s, key=%s, methodName=%s", pageId,
                    param.get("key"), param.get("methodName")));
        }
    }
}
