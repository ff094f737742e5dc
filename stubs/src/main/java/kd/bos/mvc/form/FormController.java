// Stand-in for the platform's FormController: takes the client's posted field values, checks and renews the page's
// CSRF token, loads the page's data (the stored entity named by the custom param pkId), hands a closed child form's
// returned value to the field named by the callback's action id, and closes the page. No form plugins run here, so
// nothing intercepts a batch, registers listeners or is released.
package kd.bos.mvc.form;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBackWraper;
import kd.bos.form.control.Control;
import kd.bos.form.control.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormController implements IFormController {
    private static final String CSRF_TOKEN = "csrftoken";
    protected final FormView view;

    public FormController(FormView view) {
        this.view = view;
    }

    @Override
    public String batchInvokeAction(String dataParams, Map<String, Object> actionParams) {
        return null;
    }

    @Override
    public void registerListener() {
    }

    @Override
    public void destory() {
    }

    @Override
    public void postData(List<Map<String, Object>> postData) {
        if (postData != null) {
            for (Map<String, Object> data : postData) {
                data.forEach((key, value) -> {
                    if (view.getControl(key) instanceof FieldEdit) {
                        view.getModel().setValue(key, value);
                    }
                });
            }
        }
    }

    @Override
    public void checkCsrfToken(String csrfToken) {
        if (!Objects.equals(view.getPageCache().get(CSRF_TOKEN), csrfToken)) {
            throw new KDException(new ErrorCode("bos.csrfTokenInvalid", "csrf token of page %s is invalid"), view.getPageId());
        }
    }

    @Override
    public String updateCsrfToken() {
        String csrfToken = UUID.randomUUID().toString();
        view.getPageCache().put(CSRF_TOKEN, csrfToken);
        return csrfToken;
    }

    @Override
    public void loadData() {
        Object pkId = view.getFormShowParameter().getCustomParam("pkId");
        if (pkId != null) {
            DynamicObjectType type = view.getModel().getDataEntity().getDataEntityType();
            DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(type.getName(), "",
                    new QFilter[] { new QFilter(type.getPrimaryKey().getName(), "=", pkId) });
            if (data == null) {
                throw new KDException(new ErrorCode("bos.orm.read.dataNotExist", "the data does not exist or was deleted"));
            }
            view.getModel().setDataEntity(data);
        }
        view.getPageCache().put("bos_open_done", "true");
    }

    @Override
    public void formClosedCallBack(CloseCallBackWraper closeCallBackWraper) {
        Control control = view.getControl(closeCallBackWraper.getActionId());
        if (control instanceof FieldEdit) {
            ((FieldEdit) control).setValue(closeCallBackWraper.getReturnData());
        }
    }

    public void close() {
        view.close();
    }
}
