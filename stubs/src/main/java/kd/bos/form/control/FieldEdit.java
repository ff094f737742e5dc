// Stand-in for the platform's FieldEdit: the editor of one field; a value from the client goes into the data model
// and the field is updated on the client.
package kd.bos.form.control;

public class FieldEdit extends Control {
    public FieldEdit(String key) {
        super(key);
    }

    public void setValue(Object value) {
        view.getModel().setValue(key, value);
        view.updateView(key);
    }
}
