// Stand-in for the platform's ListView: the page of a form whose model type is "list".
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;

public class ListView extends AbstractListView {
    public ListView(FormShowParameter showParameter) {
        super(showParameter);
    }
}
