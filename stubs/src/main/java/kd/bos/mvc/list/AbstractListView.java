// Stand-in for the platform's AbstractListView: a list page; its list control (key "billlist") keeps the rows' filter
// and selection, and its controller is a ListController.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.BillList;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;

public abstract class AbstractListView extends FormView {
    public static final String LIST_KEY = "billlist";

    protected AbstractListView(FormShowParameter showParameter) {
        super(showParameter);
    }

    public BillList getBillList() {
        return (BillList) getControl(LIST_KEY);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    protected Control createControl(String key) {
        return LIST_KEY.equals(key) ? new BillList(key) : super.createControl(key);
    }

    @Override
    protected IFormController createController() {
        return new ListController(this);
    }
}
