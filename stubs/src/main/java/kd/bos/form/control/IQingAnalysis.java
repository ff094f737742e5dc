// Stand-in for the platform's IQingAnalysis: a control that gives light-analysis data, columns and filter.
package kd.bos.form.control;

import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;

public interface IQingAnalysis {
    QingData getQingData(String pageId, int startRow, int limit);
    QingMeta getQingColumns(String pageId);
    String getQingDatasourcePlugin();
    Object newTemplate(String pageId);
    String getFilterParameter();
    void setFilterParameter(String filter);
}
