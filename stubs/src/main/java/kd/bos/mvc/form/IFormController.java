// Stand-in for the platform's IFormController: serves the client calls of a view, one controller per request.
package kd.bos.mvc.form;

import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBackWraper;

public interface IFormController {
    String batchInvokeAction(String dataParams, Map<String, Object> actionParams);
    void postData(List<Map<String, Object>> postData);
    void registerListener();
    void checkCsrfToken(String csrfToken);
    String updateCsrfToken();
    void loadData();
    void formClosedCallBack(CloseCallBackWraper closeCallBackWraper);
    void destory();
}
