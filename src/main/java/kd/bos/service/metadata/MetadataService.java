/*
 * Declares the metadata service: version and content lookups of runtime forms, entities,
 * operations, tables and apps; convert, write-back, balance and warning rules; rebuilds of runtime
 * metadata for everything, by app or by form; designer metadata and field references; and a
 * permission check. Methods of the same names appear in MetadataServiceReader,
 * AppMetadataServiceReader and MetadataServiceBalanceReader.
 */
package kd.bos.service.metadata;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.metadata.BuildFormDesignMeta;
import kd.bos.metadata.form.FormMetadata;

/**
 * The metadata service: runtime metadata loaded and rebuilt, app information, designer metadata, rules.
 */
public interface MetadataService {

	/**
	 * MetadataServiceReader's version lookups read FVERSION of the Form row, and its batch leaves
	 * out numbers that have no version.
	 */
	String getRuntimeMetadataVersion(String number);
	Map<String, String> batchLoadRuntimeMetadataVersion(Collection<String> numbers);
	String getAppNumberById(String id);
	List<String> loadGrayAppInfoList();
	List<String> loadGrayFormConfigList(String appGroup);
	/**
	 * MetadataServiceReader's loadAppInfo reads from the current app group, falls back to the
	 * default group, and caches only values it finds.
	 */
	String loadAppInfo(String number);
	/**
	 * AppMetadataServiceReader's methods of these names key clouds and apps by number, and its
	 * getAppNumbers maps app id to app number.
	 */
	Map<String, String> loadAllCloudInfo();
	Map<String, String> loadAllAppInfo();
	Map<String, String> loadAllAppMenusInfo();
	Map<String, String> getAppNumbers();
	String getAppMenusInfoByAppId(String number);
	/**
	 * In MetadataServiceReader, the single entity load throws for an entity never built, while the
	 * batch load leaves such numbers out.
	 */
	String loadEntityMeta(String number);
	Map<String, String> loadEntityMetas(Collection<String> numbers);
	Map<String, String> getAppNumberByEntityNumbers(List<Object> entityNumbers);
	Map<String, Object> savePageJsScript(Map<String, Object> scriptContext);
	List<Object> loadPageJsScript(List<String> scriptIds);
	String loadEntityMetaFromCache(String number);
	String loadTableDefine(String entityNumber, String entityKey);
	String loadTableDefine(Long tableId);
	String loadEntityOperationMeta(String number, String operKey);
	List<String> loadEntityAllOperationMeta(String number);
	List<String> loadEntityNetCtrlOperationMeta(String number);
	String loadEntityPrincipalRelationMeta(String number);
	Set<String> loadPermissionItems(String number);
	String loadEntityRuntimeMeta(String entityNumber, int entityMetaType, String key);
	String loadFormMeta(String number);
	String loadClientFormMeta(String number);
	/**
	 * Main reads demo_order's config through this after the deploy; MetadataServiceReader's
	 * counterpart reads the Config row whose key is the form number.
	 */
	String loadFormConfig(String number);
	String loadFormPluginScriptMeta(String number, String key);
	String loadFormRuntimeMeta(String formId, short formMetaType, String key);
	String loadBaseDataFieldFilterMeta(String entityNumber, String key);
	String loadConvertRule(String ruleId);
	List<String> loadConvertRules(String sourceEntityNumber, String targetEntityNumber);
	List<String> loadConvertRuleIds(String sourceEntityNumber, String targetEntityNumber);
	String loadCtConvertRule(String ruleId);
	String loadCtConvertRuleByVerId(String ruleId, String verId, String extVerId);
	List<String> loadCtConvertRules(String sourceTenant, String sourceDataCenter, String sourceEntityNumber, String targetTenant, String targetDataCenter, String targetEntityNumber);
	List<String> loadCtConvertRuleIds(String sourceTenant, String sourceDataCenter, String sourceEntityNumber, String targetTenant, String targetDataCenter, String targetEntityNumber);
	String loadWriteBackRule(String ruleId);
	List<String> loadWriteBackRules(String targetEntityNumber);
	List<String> loadWriteBackRuleIds(String targetEntityNumber);
	String loadWriteBackRuleVersion(long verId);
	/**
	 * MetadataServiceBalanceReader's static methods of these three names query T_META_BALRULE by
	 * rule number, source bill and balance table.
	 */
	String loadBalanceRule(String ruleNumber);
	List<String> loadBalanceRuleByBill(String sourceEntityNumber);
	List<String> loadBalanceRuleByBalTable(String balanceTableNumber);
	String loadEarlyWarn(String earlyWarnId);
	String loadWarnSchedule(String warnScheduleId);
	void removeCache(String number);
	void rebuildFormRuntimeMeta(String number);
	void rebuildRuntimeMetaDiffVer(String number);
	Map<String, Object> rebuildAll(boolean forceRebuild);
	Map<String, Object> rebuildAllApp(List<String> rebuildAppParams);
	Map<String, Object> rebuildAllDiffVer(boolean forceRebuild, boolean diffVer);
	Map<String, Object> rebuildByApps(boolean forceRebuild, List<String> rebuildAppParams);
	Map<String, Object> rebuildForms(Map<String, Object> param);
	Map<String, Object> rebuildRunTimeMetas(String mainAppId, Set<String> appFids, List<String> formIds);
	Map<String, Object> rebuildRunTimeFormMetas(List<String> formIds);
	Map<String, Object> rebuildRunTimeAppMetas(Set<String> appFids);
	Map<String, Object> rebuildVerDiffFormMetasByApps(List<String> appNumbers);
	Map<String, Object> rebuildRunTimeMetas(String appNumber, List<String> formIds);
	Map<String, Object> rebuildFormMetasByDesignMeta(boolean forceRebuild, boolean diffVer, List<BuildFormDesignMeta> metas);
	String getExportWriter(String formId, long templateId, String pluginClassName, String extenddata);
	boolean isEntityItemReferenced(String entityId, String entityItemId);
	List<Map<String, Object>> getFiledReferencedList(Map<String, Object> content, List<Map<String, Object>> filedList);
	String getDesignerMetadata(String formId, String designerMetaType, String lang);
	String getDesignerMetadata2(String formId, String designerMetaType, String lang, String srcFormId, String srcScriptId);
	Map<String, Object> getFiledByFormMetadata(Map<String, Object> filed, FormMetadata formMetadata);
	Map<String, List<String>> getEnabledControlsMap(String formId);
	String loadFormFunctions(String formId);
	boolean checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId);

	/**
	 * The industry versions of a product; the fallback when they cannot be read: none known.
	 */
	default List<Map<String, Object>> getIndustryVersion(String productNumber) {
		// The default answers null, not an empty list, so callers must check for null before
		// iterating.
		return null;
	}
}
