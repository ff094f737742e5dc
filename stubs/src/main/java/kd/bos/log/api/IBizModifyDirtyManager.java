// Stand-in for the platform's IBizModifyDirtyManager: what a business-modification log answers per primary key.
package kd.bos.log.api;

public interface IBizModifyDirtyManager {
    String[] getModifyFieldsFullNameInMonitor(String pkValue);
    EntityModifyInfo getEntityModifyInfo(String pkValue);
    String getModifyFlag(String pkValue);
}
