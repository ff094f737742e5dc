/*
 * Declares the form service calls. Most take the page id of an opened page and act on it:
 * operations, child form states, releasing a root page or its children, list selections and Qing
 * controls. The rest work from a form id, a schema id, an attachment pk id or a user.
 */
package kd.bos.mservice.form;

import java.util.List;
import java.util.Map;

/**
 * 表单服务
 */
public interface FormService {
    String getAppId(String formId);

    String getQingCtrlPlugin(String pageId, String ctrKey);

    Object newQingAnalysisTemplate(String pageId, String ctrlKey);

    String getQingColumns(String pageId, String key);

    String isFilterChanged(String pageId);

    Object getQingQueryContext(String pageId);

    void pushAICommand(String aitoken, String userId, String command);

    void releaseRootPage(String rootPageId, boolean byPage);

    void releaseRootChildrenPage(String pageId);

    List<Object> postChildFormStates(String pageId, List<Map<String, Object>> postDatas);

    /**
     * @deprecated 调用方建议直接使用OperationResult来获取结果，使用invokeOperationFromService替代
     */
    @Deprecated
    String invokeResultOperation(String pageId, String operation);

    List<Object> invokeOperation(String pageId, String operation);

    /**
     * Main reads this call's result from the returned map under operationResult; the overload
     * below also passes variables.
     */
    Map<String, Object> invokeOperationFromService(String pageId, String operation);

    Map<String, Object> invokeOperationFromService(String pageId, String operation, Map<String, String> variables);

    String getCustomCtlVersion(String schemaId);

    List<Map<String, Object>> getAttachmentUrlsByPkId(String pkId);

    boolean checkGuestAccess(String formId);

    String getListSelectedRows(String pageId);
}
