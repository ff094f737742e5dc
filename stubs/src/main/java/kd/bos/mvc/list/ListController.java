// Stand-in for the platform's ListController: a list page's controller, which also answers light analysis from the
// page's list control.
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.QingCachedFormParameter;
import kd.bos.form.control.BillList;
import kd.bos.mvc.form.FormController;

public class ListController extends FormController {
    public ListController(AbstractListView view) {
        super(view);
    }

    private BillList list() {
        return ((AbstractListView) view).getBillList();
    }

    public QingData getQingData(int startRow, int limit) {
        return list().getQingData(view.getPageId(), startRow, limit);
    }

    public QingMeta getQingColumns() {
        return list().getQingColumns(view.getPageId());
    }

    public boolean isFilterChanged() {
        return list().isFilterChanged();
    }

    public String getQingQueryFilterParameter() {
        QingCachedFormParameter parameter = view.getFormShowParameter().createQingCachedFormParameter();
        parameter.setSerializedFilterString(list().getFilterParameter());
        return parameter.serialize();
    }

    public void restoreQingQueryFilterParameter(QingCachedFormParameter parameter) {
        list().setFilterParameter(parameter.getSerializedFilterString());
    }

    public String getListViewFilterParameter() {
        return list().getFilterParameter();
    }

    public Map<String, Object> getQingQueryContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("entityId", view.getEntityId());
        context.put("filter", list().getFilterParameter());
        return context;
    }
}
