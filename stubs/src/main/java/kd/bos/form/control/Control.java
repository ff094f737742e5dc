// Stand-in for the platform's Control: a control of a page, by key, bound to the view that shows it.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    protected final String key;
    protected IFormView view;

    public Control(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The operation a client call on this control runs: here the control's own key. */
    public String getOpKey(String methodName, Object[] args) {
        return key;
    }
}
