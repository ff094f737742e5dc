// Stand-in for the platform's CloseCallBackWraper: a child form closed on a page, the action it was opened for and
// the data it returned.
package kd.bos.form;

public class CloseCallBackWraper {
    private final String pageId;
    private final String actionId;
    private final Object returnData;

    public CloseCallBackWraper(String pageId, String actionId, Object returnData) {
        this.pageId = pageId;
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getPageId() { return pageId; }
    public String getActionId() { return actionId; }
    public Object getReturnData() { return returnData; }
}
