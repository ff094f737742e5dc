// Stand-in for the platform's FormView: an open page. It keeps its show parameter, data model and controls (a button
// for each key given click listeners, an editor for each field of its entity), records the actions it is asked to show
// until they are taken, and runs the operations save and delete on its data entity.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FieldEdit;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private final FormShowParameter showParameter;
    private final IDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<Object> actions = new ArrayList<>();

    public FormView(FormShowParameter showParameter) {
        this.showParameter = showParameter;
        this.model = new FormDataModel(getEntityId());
    }

    @Override
    public String getPageId() { return showParameter.getPageId(); }
    @Override
    public String getEntityId() { return showParameter.getFormConfig().getEntityTypeId(); }
    @Override
    public FormShowParameter getFormShowParameter() { return showParameter; }
    @Override
    public IDataModel getModel() { return model; }
    @Override
    public IPageCache getPageCache() { return new PageCache(getPageId()); }

    /** The parameter stays live in the view, so there is nothing to cache. */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass == IFormController.class ? serviceClass.cast(createController()) : null;
    }

    protected IFormController createController() {
        return new FormController(this);
    }

    @Override
    public Control getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control != null) {
                control.setView(this);
                controls.put(key, control);
            }
        }
        return control;
    }

    protected Control createControl(String key) {
        DynamicObject dataEntity = model.getDataEntity();
        return dataEntity != null && dataEntity.containsProperty(key) ? new FieldEdit(key) : null;
    }

    public void addClickListener(String key, ClickListener listener) {
        Button button = (Button) controls.computeIfAbsent(key, Button::new);
        button.setView(this);
        button.addClickListener(listener);
    }

    @Override
    public void updateView(String key) {
        addAction("update", Collections.singletonMap(key, model.getValue(key)));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        parameter.setRootPageId(showParameter.getRootPageId());
        addAction("showForm", FormConfigFactory.createConfig(parameter));
    }

    public void close() {
        addAction("closeWindow", Collections.singletonMap("pageId", getPageId()));
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject dataEntity = model.getDataEntity();
        // Only save and delete run here, straight through the save and delete helpers; any other
        // key fails with a message, where the platform runs whatever operation the form defines.
        if (dataEntity != null && "save".equals(operationKey)) {
            result.getSuccessPkIds().add(SaveServiceHelper.save(new DynamicObject[] { dataEntity })[0]);
        } else if (dataEntity != null && "delete".equals(operationKey)) {
            String pk = dataEntity.getDataEntityType().getPrimaryKey().getName();
            if (DeleteServiceHelper.delete(getEntityId(), new QFilter[] { new QFilter(pk, "=", dataEntity.getPkValue()) }) > 0) {
                result.getSuccessPkIds().add(dataEntity.getPkValue());
            }
        } else {
            result.setMessage("form " + showParameter.getFormId() + " has no operation " + operationKey);
        }
        result.setSuccess(!result.getSuccessPkIds().isEmpty());
        addAction("showOperationResult", result);
        return result;
    }

    @Override
    public List<Object> getActionResult() {
        List<Object> result = new ArrayList<>(actions);
        actions.clear();
        return result;
    }

    private void addAction(String actionName, Object param) {
        Map<String, Object> action = new HashMap<>();
        action.put("a", actionName);
        action.put("p", Collections.singletonList(param));
        actions.add(action);
    }
}
