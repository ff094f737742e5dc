// Stand-in for the platform's BillList: a list's rows are the stored business data of the page's entity that meet its
// filter (JSON of field to value); it keeps the rows selected on the client and gives its rows and fields as
// light-analysis data and columns.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillList extends Control implements IQingAnalysis {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private String filter;
    private boolean filterChanged;
    private String qingDatasourcePlugin;

    public BillList(String key) {
        super(key);
    }

    public void selectRows(List<Object> pkIds) {
        selectedRows.clear();
        for (Object pkId : pkIds) {
            selectedRows.add(new ListSelectedRow(pkId));
        }
    }

    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }

    @Override
    public String getFilterParameter() { return filter; }

    @Override
    public void setFilterParameter(String filter) {
        filterChanged = filterChanged || !Objects.equals(this.filter, filter);
        this.filter = filter;
    }

    /** Whether the filter changed since the light-analysis data was last read. */
    public boolean isFilterChanged() { return filterChanged; }

    @Override
    public String getQingDatasourcePlugin() { return qingDatasourcePlugin; }
    public void setQingDatasourcePlugin(String plugin) { this.qingDatasourcePlugin = plugin; }

    @Override
    public QingMeta getQingColumns(String pageId) {
        QingMeta meta = new QingMeta();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(view.getEntityId()).getProperties()) {
            if (!(property instanceof ICollectionProperty || property instanceof IComplexProperty)) {
                meta.getColumns().put(property.getName(), String.valueOf(property.getDisplayName()));
            }
        }
        return meta;
    }

    @Override
    public QingData getQingData(String pageId, int startRow, int limit) {
        QingData data = new QingData();
        List<QFilter> filters = new ArrayList<>();
        if (StringUtils.isNotBlank(filter)) {
            ((Map<String, Object>) SerializationUtils.fromJsonString(filter, Map.class))
                    .forEach((field, value) -> filters.add(new QFilter(field, "=", value)));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(view.getEntityId(), "", filters.toArray(new QFilter[0]));
        for (int i = startRow; i < rows.length && i < startRow + limit; i++) {
            List<Object> row = new ArrayList<>();
            for (String column : getQingColumns(pageId).getColumns().keySet()) {
                row.add(rows[i].get(column));
            }
            data.getRows().add(row.toArray());
        }
        filterChanged = false;
        return data;
    }

    @Override
    public Object newTemplate(String pageId) {
        Map<String, Object> template = new HashMap<>();
        template.put("filter", filter);
        template.put("columns", getQingColumns(pageId).getColumns());
        return template;
    }
}
