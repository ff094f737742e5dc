// Stand-in for the platform's IFormView: an open page, its parameter, data model, controls, page cache and the actions
// it was asked to show.
package kd.bos.form;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();
    String getEntityId();
    FormShowParameter getFormShowParameter();
    void cacheFormShowParameter();
    IDataModel getModel();
    IPageCache getPageCache();
    <T> T getService(Class<T> serviceClass);
    Control getControl(String key);
    void updateView(String key);
    void showForm(FormShowParameter parameter);
    OperationResult invokeOperation(String operationKey);
    OperationResult invokeOperation(String operationKey, OperateOption option);
    List<Object> getActionResult();
}
