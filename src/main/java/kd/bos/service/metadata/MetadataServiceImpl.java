/*
 * Serves runtime metadata for forms, entities, apps, rules and scripts, and rebuilds that metadata
 * when it is stale or when asked to. Most reads go to one shared MetadataServiceReader; several of
 * them check the framework version stored in the result and, if it has expired, rebuild, evict the
 * distributed cache and read again. Form rebuilds collect design metadata, delete the old runtime
 * rows, then run one Builder task per form on a shared fixed thread pool in batches, gathering
 * messages into maps keyed "success" and "failed". The instance field appGroup picks which gray
 * app group the rebuilders and app readers work on.
 */
package kd.bos.service.metadata;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.DBVersion;
import kd.bos.entity.EntityItemTypes;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.entity.gray.MetaGrayInfo;
import kd.bos.env.EnvContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.BuildFormDesignMeta;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaRebuilder;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.devportal.AppDesignMetaReader;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.filter.FilterColumnAp;
import kd.bos.metadata.filter.SchemeFilterColumnAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.mcontrol.MobSortColumnAp;
import kd.bos.metadata.list.CardListColumnAp;
import kd.bos.metadata.list.ComboListColumnAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metagray.MetaGrayService;
import kd.bos.mservice.form.ExceptionHandler;
import kd.bos.mservice.svc.earlywarn.IEarlyWarnProxy;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.botp.BOTPServiceFactory;
import kd.bos.service.botp.metadata.IBOTPMetadataReaderProxy;
import kd.bos.service.botp.metadata.ICtBOTPMetadataReaderProxy;
import kd.bos.service.upgrade.DeployPackageParam;
import kd.bos.service.upgrade.after.DeployPackageApp;
import kd.bos.service.upgrade.after.DeployPackageMeta;
import kd.bos.service.upgrade.after.RebuildType;
import kd.bos.service.upgrade.entity.DeployState;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.userbehavior.UserBehaviorLogServiceHelper;
import kd.bos.sharemeta.ShareMetaUtil;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.TimeSpan;
import kd.bos.utils.TabLayoutUtil;

public class MetadataServiceImpl implements MetadataService {

	/**
	 * Resource project name passed to every ResManager.loadKDString call below, so the localized
	 * rebuild messages resolve from one bundle.
	 */
	private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
	/**
	 * Key under which each result map holds its list of success messages; rebuildAll and the app
	 * rebuild loops append into the lists stored under this key and the FAILED key.
	 */
	private static final String SUCCESS = "success";
	private static final String FAILED = "failed";
	/**
	 * Property name that convertDesignerMetaType returns for mobile form and mobile bill
	 * templates; the designer code branches on it.
	 */
	private static final String MOB_META = "MobMeta";
	/**
	 * Keys into the map returned by buildDesignMeta and into the designer payload sent back to the
	 * client.
	 */
	private static final String FORM_META = "formmeta";
	private static final String ENTITY_META = "entitymeta";
	private static final String ITEMS = "Items";
	private static final String LANGUAGE = "language";
	private static final String VALUE = "value";
	private static final String CONTEXT = "context";
	/**扩展js脚本
	 */
	private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";

	private static Log log = LogFactory.getLog(MetadataServiceImpl.class);
	/**
	 * Shared by every instance: each constructor calls getInstance, so all instances read through
	 * the same MetadataServiceReader once one exists.
	 */
	private volatile static MetadataServiceReader reader;
	/**
	 * Pool size for the rebuild executor. The static block below runs before es is created because
	 * static initializers run in text order. For example, -Drebuild.thread.core=8 gives an
	 * eight-thread pool, and a non-numeric value fails class initialization with
	 * NumberFormatException.
	 */
	private static int MAX_Threads = 5;
	private static String rebuild_thread_core = "rebuild.thread.core";

 	static {
		MAX_Threads = Integer.parseInt(System.getProperty(rebuild_thread_core, "5"));
	}

	/**
	 * Shared by all instances; rebuildFormMetas submits its Builder tasks here, so at most
	 * MAX_Threads forms are built at once across the JVM.
	 */
	private static ExecutorService es = ThreadPools.newExecutorService("metadatabuilder", MAX_Threads);
	/**
	 * Number of Builder tasks passed to one invokeAll call. For example, 450 tasks go in as slices
	 * 0–200, 200–400 and 400–450.
	 */
	private static final int BATCH_SIZE = 200;
	
	/**
	 * Gray app group that rebuilders and app readers work on; null unless set. rebuildAllDiffVer
	 * falls back to the current group when it is blank.
	 */
	private String appGroup;
	/**
	 * Boolean.parseBoolean gives false when the property is missing or is anything other than
	 * "true" (case-insensitive). The change listener re-reads the system property itself, not the
	 * value it is passed.
	 */
	private static boolean rebuildNoDiffVer = false;
	private static String rebuild_no_diff_ver = "rebuild.no.diff.ver";
	
	static {
        rebuildNoDiffVer =Boolean.parseBoolean(System.getProperty(rebuild_no_diff_ver));
        ConfigurationUtil.observeChange(rebuild_no_diff_ver,new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				rebuildNoDiffVer =Boolean.parseBoolean(System.getProperty(rebuild_no_diff_ver));
			}
        });

	}
	/**
	 * Creates the shared reader on first use and returns the same instance afterwards.
	 */
	private static MetadataServiceReader getInstance() {
		if(reader == null) {
			reader = new MetadataServiceReader();
		}
		return reader;
	}

	public String getAppGroup() {
		return appGroup;
	}

	public void setAppGroup(String appGroup) {
		this.appGroup = appGroup;
	}

	public MetadataServiceImpl() {
		reader = getInstance();
	}

	@Override
	public String getRuntimeMetadataVersion(String number) {
		String version = reader.getRuntimeFormMetaVersion(number);
		//当前Bos框架的动态元数据版本已经过期，需要重新构建该元数据
		if (BOSRuntime.checkBosVersionExpire(version)) {
			rebuildRuntimeMetaDiffVer(number);
			removeCache(number);
			version = reader.getRuntimeFormMetaVersion(number);
		}
		return version;
	}

	@Override
	public Map<String, String> batchLoadRuntimeMetadataVersion(Collection<String> numbers) {
		Map<String, String> numMaps = reader.batchLoadRuntimeFormMetaVersion(numbers);
		if (numMaps == null || numMaps.isEmpty()) {
			return numMaps;
		}
		boolean needReload = false;
		for (Map.Entry<String, String> it : numMaps.entrySet()) {
			if (BOSRuntime.checkBosVersionExpire(it.getValue())) {
				rebuildRuntimeMetaDiffVer(it.getKey());
				removeCache(it.getKey());
				needReload = true;
			}

		}
		if (needReload) {
			numMaps = reader.batchLoadRuntimeFormMetaVersion(numbers);
		}
		return numMaps;

	}

	public String getEntityNumberById(String entityId) {
		return MetadataDao.getEntityNumberById(entityId);
    }

	@Override
	public String getAppNumberById(String id) {
		// Cached per thread under "appNum." plus the id, so repeated lookups for the same app
		// within one request hit AppReader only once.
		return ThreadCache.get("appNum." + id, () -> {
			return AppReader.getAppNumberById(id);
		});
	}

	@Override
	public List<String> loadGrayAppInfoList() {
		RequestContext rc = RequestContext.get();
		Map<String, String> map = GrayStrategy.getUserAppGroup(rc.getAccountId());
		// Serialization for the log line is guarded, so a failure there is logged and never stops
		// the loading below.
		if(AppGroupUtils.isOutLog()) {
			try {
				String msg = SerializationUtils.toJsonString(map);
				log.info("loadGrayAppInfoList:{}; getCurrentAppGroup:{} , ", msg, AppGroupUtils.getCurrentAppGroup());
			}catch(Exception e) {
				log.error("loadGrayAppInfoList out gray log error.", e);
			}
		}
		
		List<String> appInfoList = new ArrayList<String>();
		for(Map.Entry<String, String> entry : map.entrySet()) {
			String infoStr = reader.loadAppInfo(entry.getValue(), entry.getKey());
			if(StringUtils.isNotBlank(infoStr)) {
				appInfoList.add(infoStr);
			}
		}
		
		return appInfoList;
	}
	
	@Override
	public List<String> loadGrayFormConfigList(String appGroup) {
		MetaGrayService mgs = new MetaGrayService();
		List<MetaGrayInfo> metaGrayInfoList = mgs.getMasterMetaGrayInfoByGroup(appGroup);
		String appId = "bos";
		
		//find appId by appGroup
		RequestContext rc = RequestContext.get();
		Map<String, String> map = GrayStrategy.getUserAppGroup(rc.getAccountId());
		for(Map.Entry<String, String> entry : map.entrySet()) {
			if(!entry.getValue().equals(appGroup)) {
				continue;
			}
			appId = entry.getKey();
			if(appId.equals("*")) {
				appId = "bos";
			}
			break;
		}
		
		log.info("loadGrayFormConfigList - appid={}, appGroup={}", appId, appGroup);
		
		List<String> formConfigList = new ArrayList<String>(metaGrayInfoList.size());
		
		MetadataServiceImpl metaService = new MetadataServiceImpl();
		metaService.setAppGroup(appGroup);
		for(MetaGrayInfo metaGrayInfo : metaGrayInfoList) {
			String strConfig = (String) DispatchServiceHelper.invokeBOSService(appId == null ? "bos" : appId, "MetadataService","loadFormConfig", 
					new Object[] { metaGrayInfo.getNumber() });
			
			formConfigList.add(strConfig);
		}
		
		return formConfigList;
	}
	
	@Override
	public String loadAppInfo(String number) {
		String infoStr = reader.loadAppInfo(number);
		if(StringUtils.isBlank(infoStr)) {
			//查询meta库
			RequestContext rc = RequestContext.get();
			Map<String, String> map = GrayStrategy.getUserAppGroup(rc.getUserId(), rc.getAccountId());
			String currentAppGroup = map.get(number);
			if(StringUtils.isNotBlank(currentAppGroup) && !"defaultGroup".equals(currentAppGroup)) {
				infoStr = reader.loadAppInfo(currentAppGroup, number);
			}
		}
		return infoStr;
	}

	@Override
	public Map<String, String> loadAllCloudInfo() {
		// Each of these app-wide loaders builds a fresh AppMetadataServiceReader per call rather
		// than using the shared reader.
		AppMetadataServiceReader appReader = new AppMetadataServiceReader();
		return appReader.loadAllCloudInfo();
	}

	@Override
	public Map<String, String> loadAllAppInfo() {
		AppMetadataServiceReader appReader = new AppMetadataServiceReader();
		return appReader.loadAllAppInfo();
	}

	@Override
	public Map<String, String> loadAllAppMenusInfo() {
		AppMetadataServiceReader appReader = new AppMetadataServiceReader();
		return appReader.loadAllAppMenusInfo();
	}

	@Override
	public Map<String, String> getAppNumbers() {
		AppMetadataServiceReader appReader = new AppMetadataServiceReader();
		return appReader.getAppNumbers();
	}
	@Override
	public String getAppMenusInfoByAppId(String number) {
		return reader.getAppMenusInfoByAppId(number);
	}
	
	@Override
	public String loadEntityMeta(String number) {
		String entityMeta;
		try (EntityTraceSpan span = EntityTracer.create("MetadataService", "loadEntityMeta." + number)) {
			entityMeta = reader.loadEntityMeta(number);
			if(checkBosVersionExpire(entityMeta)) {
				removeCache(number);
				rebuildFormRuntimeMeta(number);
				entityMeta = reader.loadEntityMeta(number);
			}
		}
		return entityMeta;
	}
    @Override
    public Map<String, String> loadEntityMetas(Collection<String> numbers) {
    	Map<String, String> entityMetas = reader.loadEntityMetas(numbers.toArray(new String[0]));
        for (Map.Entry<String, String> entry : entityMetas.entrySet()) {
            String number = entry.getKey();
            String entityMeta = entry.getValue();
            if (checkBosVersionExpire(entityMeta)) {
                removeCache(number);
                rebuildFormRuntimeMeta(number);
                entityMeta = reader.loadEntityMeta(number);
                entityMetas.put(number, entityMeta);
            }

        }
        return entityMetas;
    }

	@Override
	public Map<String, String> getAppNumberByEntityNumbers(List<Object> entityNumbers) {
		return reader.getAppNumberByEntityNumbers(entityNumbers);
	}

	@Override
	public Map<String, Object> savePageJsScript(Map<String, Object> scriptContext) {
		Object scriptId = scriptContext.get("scriptId");
		Object bizAppId = scriptContext.get("bizAppId");
		Object formId = scriptContext.get("formId");
		Object formType = scriptContext.get("formType");
		Object scriptContent = scriptContext.get("scriptContent");

		//base64编码的进行解码存储
		Map<String, String> scriptContentMap = (Map<String, String>)SerializationUtils.fromJsonString((String) scriptContent, Map.class);
		String encodeType = scriptContentMap.get("Encode");
		if ("base64".equals(encodeType)){
			String source = scriptContentMap.get("Source");
			String compile = scriptContentMap.get("Compile");
			scriptContentMap.put("Source",new String( Base64.getDecoder().decode(source), StandardCharsets.UTF_8));
			scriptContentMap.put("Compile",new String( Base64.getDecoder().decode(compile), StandardCharsets.UTF_8));
			scriptContent = SerializationUtils.toJsonString(scriptContentMap);
		}

		//获取页面扩展js脚本
		Map<Object, DynamicObject> scriptMap = BusinessDataServiceHelper.loadFromCache(new Object[] {scriptId}, IDE_PLUGINSCRIPT);
		DynamicObject scriptDynamicObj = null;
		// For an existing record only the content, modifier and modify date change; name, number,
		// class name and ISV keep the values set at creation.
		if (scriptMap.get(scriptId) != null){
			scriptDynamicObj = scriptMap.get(scriptId);
			scriptDynamicObj.set("txt_scriptcontext_tag", scriptContent);
			scriptDynamicObj.set("modifier", RequestContext.get().getCurrUserId());
			String formatStr = "yyyy-MM-dd HH:mm:ss";
			// Formatting to seconds and parsing back drops the milliseconds, for example
			// 10:15:30.678 is stored as 10:15:30.0.
			Timestamp timestamp = Timestamp.valueOf(new SimpleDateFormat(formatStr).format(new Date()));
			scriptDynamicObj.set("modifydate", timestamp);
		}else{
			scriptDynamicObj = BusinessDataServiceHelper.newDynamicObject(IDE_PLUGINSCRIPT);
			scriptDynamicObj.set("id", scriptId);

			//查询表单编码
			QFilter[] qFilters = new QFilter[]{
					new QFilter("id", "=",formId)
			};
			DynamicObject[] formObj = BusinessDataServiceHelper.load("bos_formmeta","number", qFilters);
			// When no bos_formmeta row matches formId, the id itself stands in for the form number
			// in the generated name.
			String formNumber = (String)(formObj != null && formObj.length > 0 ? formObj[0].get("number") : formId);

			// For example, form number "demo_bill" and scriptId "a1" give "demo_bill_JSScript_a1",
			// or "demo_bill_mob_JSScript_a1" for a mobile form. The same string is used as both
			// script name and script number.
			String name = String.format("%s_JSScript_%s",formNumber,scriptId);
			if ("mobile".equals(formType)){
				name = String.format("%s_mob_JSScript_%s",formNumber,scriptId);
			}
			scriptDynamicObj.set("txt_scriptname", name);
			scriptDynamicObj.set("txt_scriptnumber", name);
			//类型
			scriptDynamicObj.set("cmb_ftype", "1");
			scriptDynamicObj.set("cbox_script_type", "14");
			scriptDynamicObj.set("txt_scriptcontext_tag",scriptContent);
			scriptDynamicObj.set("bizappid", bizAppId);

			//查询应用
			QFilter qFormId = new QFilter("form", "=",formId);
			DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizunit,bizapp", new QFilter[]{qFormId});
			// A form not linked to any business unit gets an empty bizunitid rather than null.
			String bizUnitId =  pageRelInfo == null ? "" : pageRelInfo.getString("bizunit");

			//设置应用单元
			scriptDynamicObj.set("bizunitid", bizUnitId);
			scriptDynamicObj.set("creater", RequestContext.get().getCurrUserId());
			scriptDynamicObj.set("modifier", RequestContext.get().getCurrUserId());
			String formatStr = "yyyy-MM-dd HH:mm:ss";
			Timestamp timestamp = Timestamp.valueOf(new SimpleDateFormat(formatStr).format(new Date()));
			scriptDynamicObj.set("createdate",timestamp);
			scriptDynamicObj.set("modifydate",timestamp);
			scriptDynamicObj.set("isv",  ISVService.getISVInfo().getId());
			// Built from formId, not from the form number, as formId_scriptId or
			// formId_mob_scriptId. The mobile form matches the class name getSrcJsPlugins creates
			// for a missing mobile plugin.
			String className = formId + "_" + scriptId;
			if ("mobile".equals(formType)){
				className = formId + "_mob_" + scriptId;
			}
			scriptDynamicObj.set("classname",className);
			//引擎类型
			scriptDynamicObj.set("enginetype","2");
		}
		Map<String, Object> result = new HashMap<>(1);
		try {
			SaveServiceHelper.save(new DynamicObject[]{
					scriptDynamicObj
			});
			result.put(SUCCESS, Boolean.TRUE);
			// Runs only after the save succeeds. An exception thrown here is handled by the same
			// catch, which sets success to false.
			boolean isFormScript = checkFormHasTheScript((String) formId,(String) scriptId,(String) formType);
			if (!isFormScript){
				result.put("needSave",true);
			}

		} catch (Exception e) {
			log.error("pageJsScript save error", e);
			result.put("errorMessage", e.getMessage());
			result.put(SUCCESS, Boolean.FALSE);
		}
		return result;

	}

	/**
	 * 校验表单是否有当前js脚本插件
	 * @param formId 表单id
	 * @param scriptId 脚本id
	 * @param formType 表单类型
	 * @return
	 */
	private boolean checkFormHasTheScript(String formId, String scriptId, String formType) {

		AbstractMetadata meta = MetadataDao.readMeta(formId, MetaCategory.Form);
		if (!(meta instanceof FormMetadata)){
			return false;
		}
		FormMetadata formMetadata = (FormMetadata) meta;
		ControlAp rootAp = (ControlAp) formMetadata.getItems().get(0);
		FormAp needCheckFormAp = null;
		if ((rootAp instanceof BillFormAp) && !(rootAp instanceof MobileBillFormAp)){
			if ("pc".equals(formType)){
				needCheckFormAp = (FormAp) rootAp;
			}else if ("mobile".equals(formType)){
				FormMetadata mobMeta =  ((BillFormAp)rootAp).getMobMeta();
					if (mobMeta!= null){
						ControlAp mobControlAp = (ControlAp)mobMeta.getItems().get(0);
						if (mobControlAp instanceof FormAp){
							needCheckFormAp = (FormAp) mobControlAp;
						}
					}
			}
		}else if (rootAp instanceof FormAp){
			needCheckFormAp = (FormAp) rootAp;
		}
		boolean isFormScript = false;
		if (needCheckFormAp != null){
			List<Plugin> jsPlugins = needCheckFormAp.getJsPlugins();
            for (Plugin jsPlugin : jsPlugins) {
                if (StringUtils.equals(scriptId, jsPlugin.getFpk())) {
                    isFormScript = true;
                    break;
                }
            }
		}
		return isFormScript;
	}


    @Override
	public List<Object> loadPageJsScript(List<String> scriptIds) {
		if (CollectionUtils.isEmpty(scriptIds)){
			return Collections.emptyList();
		}
		QFilter[] qFilters = new QFilter[]{
				new QFilter("id", "in",scriptIds),
				new QFilter("cbox_script_type", "=", "14")
		};

		Map<Object, DynamicObject> scriptObjMap = BusinessDataReader.loadFromCache(IDE_PLUGINSCRIPT,
				"id, txt_scriptcontext_tag, isv", qFilters);
		List<Object> result = new ArrayList<Object>(scriptIds.size());
		if (!CollectionUtils.isEmpty(scriptObjMap)) {
            for (Map.Entry<Object, DynamicObject> scriptObj : scriptObjMap.entrySet()) {
                String id = (String) scriptObj.getKey();
                DynamicObject value = scriptObj.getValue();
                String scriptContent = value.getString("txt_scriptcontext_tag");
                if (StringUtils.isNotBlank(scriptContent)){
                    //返回编码前的字符串存储结构体。
                    Map<String, String> scriptContentMap = (Map<String, String>)SerializationUtils.fromJsonString(scriptContent, Map.class);
                    String encode = scriptContentMap.get("Encode");
                    // Content is already decoded when saved, so a present Encode key is blanked.
                    // This way a caller does not decode the text a second time.
                    if (encode != null){
                        scriptContentMap.put("Encode", "");
                        scriptContent = SerializationUtils.toJsonString(scriptContentMap);
                    }
                }

                String isv = value.getString("isv");
                Map<String, String> item = new HashMap<String, String>(8);
                item.put("id", id);
                item.put("scriptContent", scriptContent);
                item.put("isv", isv);
                result.add(item);
            }
		}
		return result;
	}


	/**
	 * Finds the last "Version":" marker in the JSON and cuts out as many characters as the running
	 * BOSRuntime version string has. For example, with a current version of length 5 and text
	 * ending "Version":"1.0.4", the substring is 1.0.4. Text without the marker counts as not
	 * expired.
	 */
	private boolean checkBosVersionExpire(String entityMeta) {
		String key="\"Version\":\"";
		int index = entityMeta.lastIndexOf(key);
		if(index==-1) {
			return false;
		}
		index += key.length();
		String ver = entityMeta.substring(index, index += BOSRuntime.getVersion().length());
		return BOSRuntime.checkBosVersionExpire(ver);
	}
	
  	@Override
	public String loadEntityMetaFromCache(String number) {
		return EntityItemTypes.toJsonString(EntityMetadataCache.getDataEntityType(number));
	}  

	@Override
	public String loadTableDefine(String entityNumber, String entityKey) {
		return reader.loadTableDefine(entityNumber, entityKey);
	}

	@Override
	public String loadTableDefine(Long tableId) {
		return reader.loadTableDefine(tableId);
	}

	@Override
	public String loadEntityOperationMeta(String number, String operKey) {
		return reader.loadEntityOperationMeta(number, operKey);
	}
    @Override
    public List<String> loadEntityAllOperationMeta(String number) {
        return reader.loadEntityAllOperationMeta(number);
    }

	@Override
	public List<String> loadEntityNetCtrlOperationMeta(String number) {
		return reader.loadEntityNetCtrlOperationMeta(number);
	}
	@Override
	public String loadEntityPrincipalRelationMeta(String number) {
        return reader.loadEntityPrincipalRelationMeta(number);
		
	}

	@Override
	public Set<String> loadPermissionItems(String number) {
		return reader.loadPermissionItems(number);
	}

	@Override
	public String loadEntityRuntimeMeta(String entityNumber, int entityMetaType, String key) {
		return reader.loadEntityRuntimeMeta(entityNumber, entityMetaType, key);
	}

	@Override
	public String loadFormMeta(String number) {
		return reader.loadFormRuntimeMeta(number, RuntimeMetaType.Form.getValue(), number);
	}

	@Override
	public String loadClientFormMeta(String number) {
		try (TimeSpan ts = new TimeSpan()) {
			String str = "";
			if (ShareMetaUtil.enableShareMeta()) {//share meta proxy
				RuntimeMetadataShareService service = (RuntimeMetadataShareService) ServiceFactory.getService("RuntimeMetadataShareService");
				str = service.loadFormRuntimeMeta(number, RuntimeMetaType.Client.getValue(), number);
			} else {
				String str2 = TabLayoutUtil.enable() ? reader.loadFormRuntimeMeta(number, RuntimeMetaType.TabLayout.getValue(), RuntimeMetaType.TabLayout.name().toLowerCase()) : "";
				str = StringUtils.isBlank(str2) ? reader.loadFormRuntimeMeta(number, RuntimeMetaType.Client.getValue(), number) : str2;
			}

			Long timeSpan = ts.getCostMS();
			String appId = "";
			if (StringUtils.isNotBlank(number)) {
				appId = FormMetadataCache.getFormConfig(number).getAppId();
			}
			UserBehaviorLogServiceHelper.writeLog(appId, number, "getMetadata", timeSpan);

			return str;
		}
	}

	@Override
	public String loadFormConfig(String number) {
		return reader.loadFormConfig(number);
	}

	@Override
	public String loadFormPluginScriptMeta(String number, String key) {
		return reader.loadFormPluginScript(number, key);
	}

	@Override
	public String loadFormRuntimeMeta(String formId, short formMetaType, String key) {
		return reader.loadFormRuntimeMeta(formId, formMetaType, key);
	}

	@Override
	public String loadBaseDataFieldFilterMeta(String entityNumber, String key) {

		return reader.loadBaseDataFieldFilterMeta(entityNumber, key);

	}

	@Override
	public String loadConvertRule(String ruleId) {
		return BOTPServiceFactory.getSingletonService(IBOTPMetadataReaderProxy.class).loadConvertRule(ruleId);
	}

	@Override
	public List<String> loadConvertRules(String sourceEntityNumber, String targetEntityNumber) {
		return BOTPServiceFactory.getSingletonService(IBOTPMetadataReaderProxy.class).loadConvertRules(sourceEntityNumber, targetEntityNumber);
	}

	@Override
	public List<String> loadConvertRuleIds(String sourceEntityNumber, String targetEntityNumber) {
		return BOTPServiceFactory.getSingletonService(IBOTPMetadataReaderProxy.class).loadConvertRuleIds(sourceEntityNumber, targetEntityNumber);
	}

	@Override
	public String loadCtConvertRule(String ruleId) {
		return BOTPServiceFactory.getSingletonService(ICtBOTPMetadataReaderProxy.class).loadCtConvertRule(ruleId);
	}

	@Override
	public String loadCtConvertRuleByVerId(String ruleId, String verId, String extVerId) {
		return BOTPServiceFactory.getSingletonService(ICtBOTPMetadataReaderProxy.class).loadCtConvertRuleByVerId(ruleId,verId,extVerId);
	}

	@Override
	public List<String> loadCtConvertRules(String sourceTenant, String sourceDataCenter, String sourceEntityNumber, String targetTenant, String targetDataCenter, String targetEntityNumber) {
		return BOTPServiceFactory.getSingletonService(ICtBOTPMetadataReaderProxy.class).loadCtConvertRules(sourceTenant,sourceDataCenter,sourceEntityNumber,targetTenant,targetDataCenter,targetEntityNumber);
	}

	@Override
	public List<String> loadCtConvertRuleIds(String sourceTenant, String sourceDataCenter, String sourceEntityNumber, String targetTenant, String targetDataCenter, String targetEntityNumber) {
		return BOTPServiceFactory.getSingletonService(ICtBOTPMetadataReaderProxy.class).loadCtConvertRuleIds(sourceTenant,sourceDataCenter,sourceEntityNumber,targetTenant,targetDataCenter,targetEntityNumber);
	}

	@Override
	public String loadWriteBackRule(String ruleId) {
		return BOTPServiceFactory.getSingletonService(IBOTPMetadataReaderProxy.class).loadWriteBackRule(ruleId);
	}

	@Override
	public List<String> loadWriteBackRules(String targetEntityNumber) {
		return BOTPServiceFactory.getSingletonService(IBOTPMetadataReaderProxy.class).loadWriteBackRules(targetEntityNumber);
	}

	@Override
	public List<String> loadWriteBackRuleIds(String targetEntityNumber) {
		return BOTPServiceFactory.getSingletonService(IBOTPMetadataReaderProxy.class).loadWriteBackRuleIds(targetEntityNumber);
	}

	@Override
	public String loadWriteBackRuleVersion(long verId) { return BOTPServiceFactory.getSingletonService(IBOTPMetadataReaderProxy.class).loadWriteBackRuleVersion(verId);
	}

	@Override
	public String loadBalanceRule(String ruleNumber) {
		// Balance rule reads go to the static MetadataServiceBalanceReader.
		return MetadataServiceBalanceReader.loadBalanceRule(ruleNumber);
	}

	@Override
	public List<String> loadBalanceRuleByBill(String sourceEntityNumber) {
		return MetadataServiceBalanceReader.loadBalanceRuleByBill(sourceEntityNumber);
	}

	@Override
	public List<String> loadBalanceRuleByBalTable(String balanceTableNumber){
		return MetadataServiceBalanceReader.loadBalanceRuleByBalTable(balanceTableNumber);
	}

	@Override
	public String loadEarlyWarn(String earlyWarnId) {
		IEarlyWarnProxy earlyWarnService = ServiceFactory.getService(IEarlyWarnProxy.class);
		return earlyWarnService.loadEarlyWarn(earlyWarnId);
	}

	@Override
	public String loadWarnSchedule(String warnScheduleId) {
		IEarlyWarnProxy earlyWarnService = ServiceFactory.getService(IEarlyWarnProxy.class);
		return earlyWarnService.loadWarnSchedule(warnScheduleId);
	}

	@Override
	public void removeCache(String number) {
		MetaCacheUtils.removeDistributeCache(new String[] { number });
	}

	@Override
	public void rebuildFormRuntimeMeta(String number) {
		// Each rebuild creates a new MetaRebuilder bound to this instance's appGroup.
		MetaRebuilder mr = new MetaRebuilder(appGroup);
		mr.rebuildRuntimeMetaByNumber(number);
	}
	@Override
	public void rebuildRuntimeMetaDiffVer(String number) {
		MetaRebuilder mr = new MetaRebuilder(appGroup);
		mr.rebuildRuntimeMetaDiffVer(number);
	}

	@Override
	public Map<String, Object> rebuildAll(boolean forceRebuild) {
		Map<String, Object> result = new HashMap<>(16);
		Map<String, Object> formResult = rebuildAllDiffVer(forceRebuild, false);
		// This list object is the one held inside formResult, so the addAll below also changes
		// what "formResult" reports.
		List<String> successResult = (List<String>) formResult.get(SUCCESS);
		if (formResult != null) {
			result.put("formResult", formResult);
		}
		//4、构建App元数据
		Map<String, Object> appResult = rebuildAllApp(null);
		if (appResult != null) {
			result.put("appResult", appResult);
		}
		// 重建所有的余额表规则
		Map<String, Object> balRuleResult = MetadataServiceBalanceReader.rebuildAllRuntimeRules(forceRebuild);
		if (balRuleResult.containsKey(SUCCESS)) {
			successResult.addAll((List<String>) balRuleResult.get(SUCCESS));
		}
		if (balRuleResult.containsKey(FAILED)) {
			// The form result may have no failed list yet, so one is created before balance
			// failures are appended.
			if (!formResult.containsKey(FAILED)) {
				formResult.put(FAILED, new ArrayList<String>());
			}
			List<String> failedResult = (List<String>) formResult.get(FAILED);
			failedResult.addAll((List<String>) balRuleResult.get(FAILED));
		}
		return result;
	}

	@Override
	public Map<String, Object> rebuildAllApp(List<String> rebuildAppParams) {


		DeployPackageApp deployPackageApp = new DeployPackageApp();

		long taskId = DB.genGlobalLongId();

		DeployPackageParam dpParam = new DeployPackageParam(taskId, DBVersion.getVer(), ISVServiceHelper.getISVInfo().getIsvId());
		if(rebuildAppParams != null && !rebuildAppParams.isEmpty()){
			dpParam.getAppList().addAll(rebuildAppParams);
 		}

		DeployState deployState = new DeployState(taskId);

		return deployPackageApp.rebuildAllAppMeta(dpParam, appGroup, deployState,RebuildType.RebuildAllApp);
	}

	/**
	 * 重建所有表单元数据
	 * @param forceRebuild
	 * @param diffVer 是否按版本差异重建
	 * @return
	 */
	@Override
	public Map<String, Object> rebuildAllDiffVer(boolean forceRebuild,boolean diffVer) {
		// This instance's appGroup overrides the current request's group when it is set. A new
		// task id and DeployState track the run, and DeployPackageMeta does the actual rebuild
		// with the diffVer flag passed through.
		String buildAppGroup = AppGroupUtils.getCurrentAppGroup();
		if (StringUtils.isNotBlank(appGroup)) {
			buildAppGroup = appGroup;
		}
		long taskId = DB.genGlobalLongId();
		DeployPackageParam dpParam = new DeployPackageParam(taskId,DBVersion.getVer(),"","");
		dpParam.setAppGroup(buildAppGroup);
		dpParam.setDiffVer(diffVer);
		dpParam.setRebuildType(RebuildType.RebuildAllMeta);
		DeployState deployState = new DeployState(taskId);
		DeployPackageMeta deployPackageMeta = new DeployPackageMeta();
		return deployPackageMeta.rebuildAllMeta(dpParam,deployState);
	}

	@Override
	public Map<String, Object> rebuildByApps(boolean forceRebuild, List<String> rebuildAppParams) {
		Map<String, Object> result = new HashMap<>(16);
		//触发App元数据构建操作
		SqlBuilder sql = new SqlBuilder();

		sql.append("select a.FID, b.FNUMBER from T_META_FORMDESIGN a inner join T_META_BIZAPP b on a.FBIZAPPID = b.FID where ");
		sql.appendIn("b.FNUMBER", rebuildAppParams.toArray());

		// Groups form ids by app number. For example, rows (f1, appA), (f2, appA), (f3, appB) give
		// {appA: [f1, f2], appB: [f3]}.
		ResultSetHandler<Map<String, List<String>>> action = new ResultSetHandler<Map<String, List<String>>>() {
			@Override
			public Map<String, List<String>> handle(ResultSet rs) throws Exception {

				Map<String, List<String>> map = new HashMap<>(16);
				while (rs.next()) {
					String formId = rs.getString("FID");
					String appId = rs.getString("FNUMBER");
					List<String> list = map.computeIfAbsent(appId, k -> new ArrayList<>(10));
					list.add(formId);
				}
				return map;
			}
		};

		Map<String, List<String>> map = DB.query(DBRoute.meta, sql, action);
		if (map == null) {
			return result;
		}

		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			result.putAll(rebuildRunTimeMetas(entry.getKey(), entry.getValue()));
		}
		//3、构建Model元数据，按照版本diff
		rebuildAllDiffVer(true, true);
		return result;
	}

	@Override
	public Map<String, Object> rebuildForms(Map<String, Object> param) {
		DeployPackageMeta deployPackageMeta = new DeployPackageMeta();

		return  deployPackageMeta.batchRebuildForm(param);
	}

	@Deprecated
    @Override
	public Map<String, Object> rebuildRunTimeMetas(String mainAppId, Set<String> appFids, List<String> formIds) {
		Map<String, Object> result = new ConcurrentHashMap<>();

		Map<String, Object> appResult = (Map<String, Object>) result.get(mainAppId);
		if (appResult == null) {
			appResult = new HashMap<>();
			result.put(mainAppId, appResult);
		}
		List<String> successResult = new ArrayList<String>();
		List<String> failedResult = new ArrayList<String>();
		appResult.put(SUCCESS, successResult);
		appResult.put(FAILED, failedResult);

		long rebuildFormCost = 0, getRFCost = 0, delRMCost = 0, rebuildAppCost = 0;
		long rebuildFormStart = System.currentTimeMillis();
		//1、构建Form元数据
		if (formIds != null && !formIds.isEmpty()) {
			List<BuildFormDesignMeta> metas = MetadataDao.getRebuildFormDesignMeta(formIds);
			long getRFEnd = System.currentTimeMillis();
			getRFCost = getRFEnd-rebuildFormStart;
			try {
				List<String> delIds = new ArrayList<String>(10);
				// The ids of the loaded design metadata, not the raw formIds, decide which runtime
				// rows are deleted, sorted before the delete call.
				for (int i = 0; i < metas.size(); i++) {
					BuildFormDesignMeta meta = metas.get(i);
					delIds.add(meta.getId());
				}

				String[] ids = new String[delIds.size()];
				for(int j = 0; j < delIds.size(); j++) {
					ids[j] =  delIds.get(j);
				}

				long delRMStart = System.currentTimeMillis();
				Arrays.sort(ids);
				// Old runtime rows are removed before rebuilding, and the cache is cleared only
				// after rebuildFormMetas, so readers cannot pick up stale entries once the run
				// ends.
				MetadataDao.delRuntimeMeta(ids);
				long delRMEnd = System.currentTimeMillis();
				delRMCost = delRMEnd - delRMStart;

				Map<String, Object> appFormResult = rebuildFormMetas(true, true, metas);
				MetadataDao.clearCache(metas);
				if(appFormResult.containsKey(SUCCESS)) {
					successResult.addAll((List<String>) appFormResult.get(SUCCESS));
				}
				if(appFormResult.containsKey(FAILED)) {
					failedResult.addAll((List<String>) appFormResult.get(FAILED));
				}
			} catch (Exception e) {
				// Any failure in the form phase becomes a single failure message for the whole
				// app; the app phase below still runs.
				failedResult.add(String.format(ResManager.loadKDString("构建应用包【%1$s】表单元数据失败：%2$s", "MetadataServiceImpl_26", BOS_MSERVICE_FORM, new Object[0]), mainAppId, getErrorMsg(e)));
			}
		}
		long rebuildFormEnd = System.currentTimeMillis();
		rebuildFormCost = rebuildFormEnd - rebuildFormStart;
		//如果有子app（依赖的app），则构建子app以及子app的余额规则
		if (appFids != null) {
			// This ThreadCache flag stays set for the whole app loop and is removed after it. Each
			// iteration catches Exception, so the removal is reached once the loop ends.
			ThreadCache.put("AppMetaDao.querySubApp.ignoreExtApp","true");
			for (String fid : appFids) {
				String appId = fid;
				try {
					//2、构建应用元数据
					long rebuildAppStart = System.currentTimeMillis();
					// appId starts as the fid, so if the number lookup throws, the failure message
					// names the fid.
					appId = AppReader.getAppNumberById(fid);
					try {
						MetadataDao.rebuildRuntimeAppMetaByNumber(appId);
						successResult.add(String.format(ResManager.loadKDString("构建应用【%s】元数据成功！", "MetadataServiceImpl_1", BOS_MSERVICE_FORM, new Object[0]), appId));
					} catch (Exception e) {
						failedResult.add(String.format(ResManager.loadKDString("构建应用【%1$s】元数据失败：%2$s", "MetadataServiceImpl_2", BOS_MSERVICE_FORM, new Object[0]), appId, e.getMessage()));
					}
					long rebuildAppEnd = System.currentTimeMillis();
					rebuildAppCost = rebuildAppEnd - rebuildAppStart;
					//app构建完成后直接构建余额表对应的规则
					Map<String, Object> balRuleBuildResult = MetadataServiceBalanceReader.rebuildAppRuntimeRules(true, appId);
					if (balRuleBuildResult.containsKey(SUCCESS)) {
						successResult.addAll((List<String>) balRuleBuildResult.get(SUCCESS));
					}
					if (balRuleBuildResult.containsKey(FAILED)) {
						failedResult.addAll((List<String>) balRuleBuildResult.get(FAILED));
					}
					long rebuildBalEnd = System.currentTimeMillis();
					long rebuildBalCost = rebuildBalEnd - rebuildAppEnd;
					// Per-app timing goes into the success list as a message, alongside the real
					// build results.
					String msg = String.format(ResManager.loadKDString("%1$s应用重建耗时：%2$s，余额表重建耗时：%3$s", "MetadataServiceImpl_28", BOS_MSERVICE_FORM, new Object[0]), appId, rebuildAppCost, rebuildBalCost);
					successResult.add(msg);
				} catch (Exception e) {
					failedResult.add(String.format(ResManager.loadKDString("构建应用【%1$s】或其余额表失败：%2$s", "MetadataServiceImpl_27", BOS_MSERVICE_FORM, new Object[0]), appId, getErrorMsg(e)));
				}
			}
			ThreadCache.remove("AppMetaDao.querySubApp.ignoreExtApp");
		}

		// The last figure is the time from the end of the form phase to now, which covers all app
		// and balance-rule rebuilds.
		String msg = String.format(ResManager.loadKDString("耗时统计，表单重建耗时共：%1$s，其中计算表单关系耗时：%2$s,删除表单运行时耗时：%3$s，应用重建+余额表重建耗时：%4$s", "MetadataServiceImpl_29", BOS_MSERVICE_FORM, new Object[0]),
				rebuildFormCost, getRFCost, delRMCost, (System.currentTimeMillis() - rebuildFormEnd));
		successResult.add(msg);
		return result;
	}

	@Override
	public Map<String, Object> rebuildRunTimeFormMetas(List<String> formIds) {
		Map<String, Object> result = new ConcurrentHashMap<>();
		List<String> successResult = new ArrayList<String>();
		List<String> failedResult = new ArrayList<String>();
		result.put(SUCCESS, successResult);
		result.put(FAILED, failedResult);
		MetaRebuilder metaRebuilder = new MetaRebuilder(appGroup);

		//1、构建Form元数据
		if (formIds != null && !formIds.isEmpty()) {
			List<BuildFormDesignMeta> metas = metaRebuilder.getRebuildFormDesignMeta(formIds);
			List<String> delIds = new ArrayList<String>(10);
			for (int i = 0; i < metas.size(); i++) {
				BuildFormDesignMeta meta = metas.get(i);
				delIds.add(meta.getId());
			}

			String[] ids = new String[delIds.size()];
			for(int j = 0; j < delIds.size(); j++) {
				ids[j] =  delIds.get(j);
			}

			Arrays.sort(ids);
			metaRebuilder.delRuntimeMeta(ids);

			Map<String, Object> appFormResult = rebuildFormMetas(true, true, metas);
			metaRebuilder.clearCache(metas);
			if(appFormResult.containsKey(SUCCESS)) {
				successResult.addAll((List<String>) appFormResult.get(SUCCESS));
			}
			if(appFormResult.containsKey(FAILED)) {
				failedResult.addAll((List<String>) appFormResult.get(FAILED));
			}
		}


		return result;
	}

	@Override
	public Map<String, Object> rebuildRunTimeAppMetas(Set<String> appFids) {
		Map<String, Object> result = new ConcurrentHashMap<>();
		List<String> successResult = new ArrayList<String>();
		List<String> failedResult = new ArrayList<String>();
		result.put(SUCCESS, successResult);
		result.put(FAILED, failedResult);
		MetaRebuilder metaRebuilder = new MetaRebuilder(appGroup);

		//如果有子app（依赖的app），则构建子app以及子app的余额规则
		if (appFids != null) {
			for (String fid : appFids) {
				String appId = fid;
				try {
					AppDesignMetaReader amr = new AppDesignMetaReader();
					amr.setAppGroup(appGroup);
					appId = amr.getAppNumberById(fid);
					if(StringUtils.isBlank(appId) && StringUtils.isNotBlank(appGroup) && !"defaultGroup".equals(appGroup)) {
						amr = new AppDesignMetaReader();
						appId = amr.getAppNumberById(fid);
					}
					// An app build failure is recorded but does not skip the balance-rule rebuild
					// that follows.
					try {
						metaRebuilder.rebuildRuntimeAppMetaByNumber(appId);
						successResult.add(String.format(ResManager.loadKDString("构建应用【%s】元数据成功！", "MetadataServiceImpl_1", BOS_MSERVICE_FORM, new Object[0]), appId));
					} catch (Exception e) {
						failedResult.add(String.format(ResManager.loadKDString("构建应用【%1$s】元数据失败：%2$s", "MetadataServiceImpl_2", BOS_MSERVICE_FORM, new Object[0]), appId, e.getMessage()));
					}

					//app构建完成后直接构建余额表对应的规则
					Map<String, Object> balRuleBuildResult = MetadataServiceBalanceReader.rebuildAppRuntimeRules(true, appId);
					if (balRuleBuildResult.containsKey(SUCCESS)) {
						successResult.addAll((List<String>) balRuleBuildResult.get(SUCCESS));
					}
					if (balRuleBuildResult.containsKey(FAILED)) {
						failedResult.addAll((List<String>) balRuleBuildResult.get(FAILED));
					}
				} catch (Exception e) {
					failedResult.add(String.format(ResManager.loadKDString("构建应用【%1$s】或其余额表失败：%2$s", "MetadataServiceImpl_27", BOS_MSERVICE_FORM, new Object[0]), appId, getErrorMsg(e)));
				}
			}
			metaRebuilder.cleanAllAppMetadataCache();
		}
		return result;
	}
	@Override
	public Map<String, Object> rebuildVerDiffFormMetasByApps(List<String> appNumbers) {
		Map<String, Object> result = new ConcurrentHashMap<>();

		for (String appNumber : appNumbers) {
			Map<String, Long> map = MetadataDao.getMetaVersion(appNumber);
			List<String> list = new ArrayList<String>(map.keySet());
			result.putAll(rebuildVerDiffFormMetas(appNumber, list));
		}

		return result;
	}

	private Map<String, Object> rebuildVerDiffFormMetas(String appNumber, List<String> formIds) {
		List<String> ids = MetadataDao.getIdByVerDiff(formIds);
		return rebuildRunTimeMetas(appNumber, ids);
	}

	@Override
	public Map<String, Object> rebuildRunTimeMetas(String appNumber, List<String> formIds) {
		Set<String> appFids = new HashSet<String>();
		if (appNumber != null) {
			String fid = null;
			try {
				AppDesignMetaReader amr = new AppDesignMetaReader();
				amr.setAppGroup(appGroup);
				fid = amr.getAppIdByNumber(appNumber);
				if (fid != null) {
					appFids.add(fid);
				}
			} catch (Exception ex) {
				log.error("【" + appNumber + "】应用已经不存在！");
			}
		}
		return rebuildRunTimeMetas(appNumber, appFids, formIds);
	}

	@Override
	public Map<String, Object> rebuildFormMetasByDesignMeta(boolean forceRebuild, boolean diffVer, List<BuildFormDesignMeta> metas) {
		return rebuildFormMetas(forceRebuild, diffVer, metas);
	}

	/**
	 * Core parallel form build. Runtime versions for all numbers are read in one call, one Builder
	 * is made per form except development types "1" and "3", and the Builders run in batches on
	 * es. Each task returns a success flag and message, sorted into thread-safe lists.
	 */
	private Map<String, Object> rebuildFormMetas(boolean forceRebuild, boolean diffVer, List<BuildFormDesignMeta> metas) {
		List<String> successResult = Collections.synchronizedList(new ArrayList<>());
		List<String> failedResult = Collections.synchronizedList(new ArrayList<>());
	 	List<String> numbers = new ArrayList<String>(10);
	 	for(BuildFormDesignMeta meta : metas){
	 		numbers.add(meta.getNumber());
		}
		Map<String, String> runtimeVerMap = MetadataDao.getRuntimeMetaVersion(numbers);
		List<Builder> tasks = new ArrayList<Builder>();
		for (BuildFormDesignMeta meta : metas) {
			// 不构建开发类型为1、3的表单元数据
			if(meta.getDevType().compareTo("1") == 0 ||
					meta.getDevType().compareTo("3") == 0) {
				continue;
			}
			String runtimeVer = runtimeVerMap.get(meta.getNumber());
			// The caller's RequestContext is captured here, on the calling thread, because
			// Builder.call runs on a pool thread that must copy it in.
			Builder builder = new Builder(meta, forceRebuild, diffVer, RequestContext.get());
			builder.setRuntimeVer(runtimeVer);
			builder.setAppGroup(appGroup);
				tasks.add(builder);
		}
		try {
			List<Future<Tuple<Boolean, String>>> results = new ArrayList<Future<Tuple<Boolean, String>>>(tasks.size());
			//分批提交任务
			for(int i = 0; i < tasks.size(); i = i+BATCH_SIZE) {
				int startIndex = i;
				int endIndex = i+BATCH_SIZE;
				if(endIndex > tasks.size()) {
					endIndex = tasks.size();
				}
				List<Builder> batchTasks = new ArrayList<>(tasks.subList(startIndex, endIndex));
				results.addAll(es.invokeAll(batchTasks));
			}

			long buildTimeOut = getBuildTimeOut();
			// invokeAll has already waited for every future, so get returns at once. A task that
			// threw surfaces here as an ExecutionException and becomes one generic failure
			// message.
			results.forEach((future) -> {
				try {
					Tuple<Boolean, String> tuple = future.get(buildTimeOut, TimeUnit.MINUTES);
					if (tuple.item1) {
						successResult.add(tuple.item2);
					} else {
						failedResult.add(tuple.item2);
					}
				} catch (Exception e) {
					failedResult.add(String.format(ResManager.loadKDString("构建Form元数据失败：%s", "MetadataServiceImpl_4", BOS_MSERVICE_FORM, new Object[0]), getErrorMsg(e)));
				}

			});
		} catch (Exception e) {
			// Only failures outside the per-future handling reach here, such as an interrupted
			// invokeAll; they are wrapped in a KDException with the BOS_META code.
			ErrorCode ec = new ErrorCode("BOS_META", e.getMessage());
			throw new KDException(e, ec, new Object[0]);
		}
		Map<String, Object> result = new HashMap<>();
		// Counts every design metadata passed in, including skipped development types, so count
		// can exceed the sum of both lists.
		result.put("count", metas.size());
		result.put(FAILED, failedResult);
		result.put(SUCCESS, successResult);
		return result;
	}


	/**
	 * Minutes to wait per future. The default is 120, and a "build.timeout" property overrides it,
	 * for example "30" gives 30 minutes. A non-numeric value throws NumberFormatException.
	 */
	private long getBuildTimeOut() {
		int timeout = 120;
		String buildTimeout = System.getProperty("build.timeout");
		if(!StringUtils.isEmpty(buildTimeout)) {
			timeout = Integer.parseInt(buildTimeout);
		}
		return timeout;
	}

	/**
	 * Uses the exception message, or the full stack trace text when the message is null or blank,
	 * so failure entries are never empty.
	 */
	private String getErrorMsg(Exception e) {
		String err = e.getMessage();
		if(StringUtils.isBlank(err)) {
			err = ExceptionUtils.getExceptionStackTraceMessage(e);
		}
		return err;
	}

	/**
	 * One Callable per form, holding everything the pool thread needs: form id, number, model
	 * type, flags, captured context, runtime version and group. Its call result is a success flag
	 * with a human-readable message.
	 */
	private class Builder implements Callable<Tuple<Boolean, String>> {

		private boolean forceRebuild = true;
		private String formId;
		private String number;
		private String modelType;
		private RequestContext requestContext;
		private String runtimeVer;
		private boolean diffVer;
		private String appGroup;

		public Builder(BuildFormDesignMeta meta, boolean forceRebuild, boolean diffVer, RequestContext rc) {
			this.requestContext = rc;
			this.formId = meta.getId();
			this.number = meta.getNumber();
			this.modelType = meta.getModelType();
			this.forceRebuild = forceRebuild;
			this.diffVer = diffVer;
			// This runs in the constructor, so it applies to the thread creating the builders, not
			// to the pool thread that later runs call.
			DB.__setIgnoreCheckThreadGetMaxConnectionCount(true);
		}
		
		public void setAppGroup(String appGroup) {
			this.appGroup = appGroup;
		}
		/**
		 * Blank or null versions are normalized to "", so the diff-version rebuild never receives
		 * null.
		 */
		public void setRuntimeVer(String runtimeVer) {
			if(StringUtils.isNotBlank(runtimeVer)) {
			    this.runtimeVer = runtimeVer;
			}else {
				this.runtimeVer = "";
			}
		}
		
		@Override
		public Tuple<Boolean, String> call() throws Exception {
			RequestContext.copyAndSet(this.requestContext);
			boolean success = true;
			String message = "";
			long ts = System.currentTimeMillis();
			try {
				setEnvContext("bos", number, number, "rebuildRuntimeMetaByNumber", "MetadataDao");
				ThreadCache.put("rebuild.speed.model", "true");
				int ret = 1;
				if (forceRebuild) {
					MetaRebuilder mr = new MetaRebuilder(appGroup);
					if(!diffVer) {
						mr.rebuildRuntimeMetaById(formId);
					}else {
						ret = mr.rebuildMetaOfDiffVerById(formId,runtimeVer);
						//版本不同，构建返回空时提醒不构建
						if(ret == 2) {
							message = String.format("%s is null : BUILD WARNING!! cost: %s ms", number, System.currentTimeMillis() - ts);
						}else if(ret == 3) {
							//版本相同
							String caption = "";
							// The caption is looked up only when the builder's group equals the
							// current request's group; otherwise the message shows an empty
							// caption.
							if(AppGroupUtils.getCurrentAppGroup().equals(appGroup)) {
								FormConfig config = FormMetadataCache.getFormConfig(number);
								caption = config.getCaption().toString();
							}
							message = String.format("%s:%s BUILD SUCCESSFUL(same version, not rebuilding)! cost: %s ms", number, caption, System.currentTimeMillis() - ts);
						}
					}
				}
				if(ret == 1) {
					// Print models get a message with a PrintModel prefix and no caption lookup.
					if(!"PrintModel".equalsIgnoreCase(modelType)) {
						String caption = "";
						if(AppGroupUtils.getCurrentAppGroup().equals(appGroup)) {
							FormConfig config = FormMetadataCache.getFormConfig(number);
							caption = config.getCaption().toString();
						}
						message = String.format("%s:%s BUILD SUCCESSFUL! cost: %s ms", number, caption, System.currentTimeMillis() - ts);
					}else {
						message = String.format("PrintModel:%s BUILD SUCCESSFUL! cost: %s ms", number, System.currentTimeMillis() - ts);
					}
				}
			} catch (Exception e) {
				// On failure, the form id currently in the distributed cache for this number is
				// read and added to the message next to formId.
				success = false;
				String cacheId = MetaCacheUtils.getDistributeCache(number, "formid", 0);
				message = String.format("%s  error: BUILD FAILED!!!, %s,formid:%s,cacheid:%s。", number, ExceptionHandler.HandlerErr(e, number), formId, cacheId);
			}
			return Tuple.create(success, message);
		}

		/**
		 * Writes onto the pool thread's EnvContext. call passes "bos" as the app and the form
		 * number as both formId and formname.
		 */
		private void setEnvContext(String appId, String formId, String formname, String method, String opKey) {
			EnvContext.thread().set("appId", appId);
			EnvContext.thread().set("formId", formId);
			EnvContext.thread().set("formname", formname);
			EnvContext.thread().set("methodName", method);
			EnvContext.thread().set("opkey", opKey);
		}
	}

	@Override
	public String getExportWriter(String formId, long templateId, String pluginClassName, String extenddata) {
		IExportService exportService = ServiceFactory.getService(IExportService.class);
		return exportService.getExportWriter(formId, templateId, pluginClassName, extenddata);
	}

	@Override
	public boolean isEntityItemReferenced(String entityId, String entityItemId) {

		String sql = "select fid from t_meta_formdesign where fentityid = ?";

		List<String> formIds = DB.query(DBRoute.meta, sql, new Object[] { entityId }, rs -> {
			List<String> idlist = new ArrayList<>(16);
			while (rs.next()) {
				String formId = rs.getString(1);
				idlist.add(formId);
			}
			return idlist;
		});

		if (formIds.size() == 0) {
			return false;
		}

		for (String formId : formIds) {

			AbstractMetadata rtMetadata = MetadataDao.readMeta(formId, MetaCategory.Form);

			if (rtMetadata instanceof FormMetadata) {
				FormMetadata metadata = (FormMetadata) rtMetadata;

				boolean isFldRef = metadata.getItems().stream().anyMatch(i -> {
					return i instanceof FieldAp && entityItemId.equalsIgnoreCase(((FieldAp) i).getFieldId());
				});
				if(isFldRef){
					return isFldRef;
				}

				boolean isEntryRef = metadata.getItems().stream().anyMatch(i -> {
					return i instanceof EntryAp && entityItemId.equalsIgnoreCase(((EntryAp) i).getEntryId());
				});
				if(isEntryRef){
					return isEntryRef;
				}
			}

		}
		return false;
	}
	/**
	 *
	 * @param content
	 * @param filedList 字段集合
	 * @return 字段引用关系集合
	 */
	@Override
	public List<Map< String, Object>> getFiledReferencedList(Map<String, Object> content, List<Map<String, Object>> filedList) {
		List<Map< String, Object>> filedReferencedList = new ArrayList<>();
		FormMetadataConverter formMetadataConverter = new FormMetadataConverter();
		AbstractMetadata abstractMetadata = formMetadataConverter.convertTo(content);
		BillFormAp  billFormAp=null;
		FormMetadata metadata = null;
		if(abstractMetadata instanceof   FormMetadata){
			metadata = (FormMetadata) abstractMetadata;
			List<ControlAp<?>> controlAps = metadata.getItems();
			for(ControlAp controlAp : controlAps){
				if(controlAp instanceof BillFormAp){
					billFormAp = (BillFormAp) controlAp;
				}
			}
		}
		FormMetadata listMeta= null == billFormAp? null: billFormAp.getListMeta();
		FormMetadata mobMeta= null == billFormAp? null: billFormAp.getMobMeta();
		FormMetadata mobListMeta= null == billFormAp? null: billFormAp.getMobListMeta();
		for (Map<String, Object> filed:filedList){
			Map<String, Object> map =new HashMap<>();
			// getFiledByFormMetadata changes and returns the same map, so the name it sets is the
			// one copied into the output below.
			filed = getFiledByFormMetadata(filed,metadata);
			List<String> listMetaIdList = getFiledRelevanceControlApList(listMeta,filed);
			List<String> mobMetaIdList = getFiledRelevanceControlApList(mobMeta,filed);
			List<String> mobListMetaIdList = getFiledRelevanceControlApList(mobListMeta,filed);
			if ((listMetaIdList.size() >0 || mobMetaIdList.size() >0 || mobListMetaIdList.size() > 0)){
				map.put("ListMeta",listMetaIdList);
				map.put("MobMeta",mobMetaIdList);
				map.put("MobListMeta",mobListMetaIdList);
				map.put("key",filed.get("key"));
				map.put("name",filed.get("name"));
				filedReferencedList.add(map);
			}
		}
		return filedReferencedList;
	}

	@Override
	public String getDesignerMetadata(String formId, String designerMetaType, String lang) {
		return innerGetDesignerMetadata(formId, designerMetaType, lang, "", "");
	}

	@Override
	public String getDesignerMetadata2(String formId, String designerMetaType, String lang, String srcFormId, String srcScriptId) {
		return innerGetDesignerMetadata(formId, designerMetaType, lang, srcFormId, srcScriptId);
	}

	private String innerGetDesignerMetadata(String formId, String designerMetaType, String lang, String srcFormId, String srcScriptId) {

		String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
		String propertyName = convertDesignerMetaType(designerMetaType);
		List<Plugin> srcJsPlugins = Collections.emptyList();
		if (StringUtils.isNotBlank(srcFormId)) {
			srcJsPlugins = getSrcJsPlugins(srcFormId, propertyName, srcScriptId);
		}
		MetadataReader reader = new MetadataReader(false, lang);
		AbstractMetadata metadata = reader.readMeta(id, OrmUtils.getDataEntityType(DesignFormMeta.class));
		Map<String, Object> content = metadata.buildDesignMeta(lang);
		// 移动端单据走新方式
		if (MOB_META.equals(propertyName) && "MobileFormModel".equals(content.get("modelType"))) {
			Map<String, Object> formMetaMap = (Map<String, Object>) content.get(FORM_META);
			List<Map<String, Object>> items = (List<Map<String, Object>>) formMetaMap.get(ITEMS);
			Map<String, Object> rootApMap = items.get(0);
			List<Object> jsPlugins = (List<Object>) rootApMap.get("JsPlugins");
			if (jsPlugins == null) {
				jsPlugins = new ArrayList<>();
				rootApMap.put("JsPlugins", jsPlugins);
			}
			List<Map<String, Object>> srcJsPluginsMap = new ArrayList<>(srcJsPlugins.size());
			for (Plugin srcPlugin : srcJsPlugins) {
				Map<String, Object> itemPlugin = new HashMap<>(8);
				itemPlugin.put("FPK", srcPlugin.getFpk());
				itemPlugin.put("_Type_", srcPlugin.getClass().getSimpleName());
				itemPlugin.put("SourceNumber", srcPlugin.getSourceNumber());
				itemPlugin.put("ClassName", srcPlugin.getClassName());
				itemPlugin.put("Enabled", srcPlugin.isEnabled());
				itemPlugin.put("SourceName", srcPlugin.getSourceName().getLocaleValue());
				srcJsPluginsMap.add(itemPlugin);
			}
			jsPlugins.addAll(srcJsPluginsMap);

			return SerializationUtils.toJsonString(content);
		}

		Map<String, Object> formMeta = (Map<String, Object>)content.get(FORM_META);
		Map<String, Object> entityMeta = (Map<String, Object>)content.get(ENTITY_META);
		List<Map<String, Object>> items = (List<Map<String, Object>>) formMeta.get(ITEMS);
		Map<String, Object> formAp = items.get(0);
		String itemId = (String)formAp.get("Id");
		Map<String, Object> param = new HashMap<>(2);
		// value is the first layout item's entry for the designer property, for example its
		// MobMeta or MobListMeta sub-map.
		param.put(VALUE, formAp.get(propertyName));
		param.put(LANGUAGE, content.get(LANGUAGE));
		// For MobMeta the context is a two-element list, form items then entity items, in the
		// order loadDataMobMeta reads them. Any other property gets just the entity items.
		if (MOB_META.equals(propertyName)) {
			List<Object> context = new ArrayList<>(2);
			items = (List<Map<String, Object>>) formMeta.get(ITEMS);
			context.add(items);
			context.add(entityMeta.get(ITEMS));
			param.put(CONTEXT, context);
		}
		else {
			param.put(CONTEXT, entityMeta.get(ITEMS));
		}

		Map<String, Object> tMap;
		if (MOB_META.equals(propertyName)) {
			tMap = loadDataMobMeta(param.get(CONTEXT), propertyName, param.get(VALUE), param.get(LANGUAGE).toString(),
					srcJsPlugins);
		} else {
			tMap = loadDataMobListMeta(param.get(CONTEXT), propertyName, param.get(VALUE), param.get(LANGUAGE).toString());
		}
		Map<String, Object> params = new HashMap<>(3);
		params.put("itemId", itemId);
		params.put("metaType", FORM_META);
		tMap.put("designerparams", params);
		tMap.put("designer", propertyName);
		tMap.put(ENTITY_META, entityMeta);
		return SerializationUtils.toJsonString(tMap);
	}

	/**
	 * Only MobMeta requests collect plugins; anything else gets an empty list. The plugins come
	 * from a mobile root layout, or from a PC bill's mobile sub-metadata root, together with that
	 * root's key and name.
	 */
	private List<Plugin> getSrcJsPlugins(String srcFormId, String propertyName, String srcScriptId) {

		List<Plugin> srcJsPlugins = Collections.emptyList();
		AbstractMetadata meta = MetadataDao.readMeta(srcFormId, MetaCategory.Form);
		if (!(meta instanceof FormMetadata)) {
			return srcJsPlugins;
		}
		FormMetadata formMetadata = (FormMetadata) meta;
		if (MOB_META.equals(propertyName)) {
			ControlAp controlAp = (ControlAp) formMetadata.getItems().get(0);
			String sourceNumber = "";
			LocaleString sourceName = null;
			if (controlAp instanceof MobileFormAp || controlAp instanceof MobileBillFormAp) {
				FormAp rootAp = (FormAp) controlAp;
				srcJsPlugins = rootAp.getJsPlugins();
				sourceNumber = rootAp.getKey();
				sourceName = rootAp.getName();
			} else if (controlAp instanceof BillFormAp) {
				FormMetadata mobMeta = ((BillFormAp) controlAp).getMobMeta();
				if (mobMeta != null) {
					ControlAp mobControlAp = (ControlAp) mobMeta.getItems().get(0);
					if (mobControlAp instanceof FormAp) {
						FormAp mobFormAp = (FormAp) mobControlAp;
						srcJsPlugins = mobFormAp.getJsPlugins();
						sourceNumber = mobFormAp.getKey();
						sourceName = mobFormAp.getName();
					}
				}
			}
			// When no source plugin was found, one enabled plugin is made for srcScriptId, with
			// its class name built as in savePageJsScript. Source number and name fall back to ""
			// and null if no mobile root was found. When source plugins do exist, srcScriptId is
			// not added.
			if (CollectionUtils.isEmpty(srcJsPlugins)) {
				srcJsPlugins = new ArrayList<>(1);
				Plugin jsPlugin = new Plugin();
				jsPlugin.setFpk(srcScriptId);
				jsPlugin.setEnabled(true);
				// formId_mob_scriptId
				jsPlugin.setClassName(srcFormId + "_mob_" + srcScriptId);
				jsPlugin.setSourceNumber(sourceNumber);
				jsPlugin.setSourceName(sourceName);
				srcJsPlugins.add(jsPlugin);
			}
		}
		return srcJsPlugins;
	}

	@Override
	public Map<String, Object> getFiledByFormMetadata(Map<String, Object> filed ,FormMetadata formMetadata) {
		if(formMetadata  == null){
			return filed;
		}

		String id = (String) filed.get("id");
		List<ControlAp<?>> controlAps = formMetadata.getItems();
		for(ControlAp controlAp : controlAps){
			if(controlAp instanceof FieldAp && id.equals(controlAp.getId())){
				filed.put("name",controlAp.getName().getLocaleValue_zh_CN());
				break;
			}
		}
		return filed;
	}

	/**
	 * A control counts as a reference when it is a FieldAp whose field id contains the field's id
	 * as a substring, or a list, combo, card, filter, scheme-filter or mobile sort column whose
	 * field name matches the field key through isFiledRelevanceControlAp. Null metadata gives an
	 * empty list.
	 */
	private List<String> getFiledRelevanceControlApList(FormMetadata formMetadata ,Map<String, Object> filedMap){
		String filedId = (String) filedMap.get("id");
		String key = (String) filedMap.get("key");
		List<String> returnList = new ArrayList<>();

		if(formMetadata == null){
			return returnList;
		}
		List<ControlAp<?>> controlApList = formMetadata.getItems();
		boolean bol = false;
		String fieldKey = "";
		for(ControlAp controlAp : controlApList){
			if(controlAp instanceof FieldAp){
				if(((FieldAp)controlAp).getFieldId().contains(filedId)){
					bol = true;
				}
			}else if(controlAp instanceof ListColumnAp){
				fieldKey = ((ListColumnAp)controlAp).getListFieldId();
				bol = isFiledRelevanceControlAp(fieldKey,key);
			}else if(controlAp instanceof ComboListColumnAp){
				fieldKey = ((ComboListColumnAp)controlAp).getListFieldId();
				bol = isFiledRelevanceControlAp(fieldKey,key);
			}else if(controlAp instanceof SchemeFilterColumnAp){
				fieldKey = ((SchemeFilterColumnAp)controlAp).getFieldName();
				bol = isFiledRelevanceControlAp(fieldKey,key);
			}else if (controlAp instanceof CardListColumnAp){
				fieldKey = ((CardListColumnAp)controlAp).getListFieldId();
				bol = isFiledRelevanceControlAp(fieldKey,key);
			}else if (controlAp instanceof FilterColumnAp){
				fieldKey = ((FilterColumnAp)controlAp).getFieldName();
				bol = isFiledRelevanceControlAp(fieldKey,key);
			}else if (controlAp instanceof MobSortColumnAp){
				fieldKey = ((MobSortColumnAp)controlAp).getFieldName();
				bol = isFiledRelevanceControlAp(fieldKey,key);
			}
			if(bol){
				returnList.add(controlAp.getId());
				// The flag is reset after each hit so the next control is judged on its own.
				bol = false;
			}
		}

		return returnList;
	}

	/**
	 * Each of the first three checks implies the last one, so the result is whether fieldKey
	 * starts with key. For example, key "amount" matches "amount.name", "amount_1" and also
	 * "amountx".
	 */
	private boolean isFiledRelevanceControlAp(String fieldKey ,String key){
		return fieldKey.split("\\.")[0].equals(key)
				|| fieldKey.split("_")[0].equals(key)
				|| fieldKey.split("-")[0].equals(key)
				|| fieldKey.startsWith(key);
	}


	/**
	 * Both mobile form templates map to MOB_META and the mobile list template maps to MobListMeta.
	 * Any other template name is returned unchanged as the property name.
	 */
	private String convertDesignerMetaType(String templateType) {
		String result = templateType;
		switch (templateType) {
		case "MobileFormAp":
		case "MobileBillFormAp":
			result = MOB_META;
			break;
		case "MobileListFormAp":
			result = "MobListMeta";
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Expects context as [form items, entity items]. It wraps the entity items as an
	 * EntityMetadata map and takes the root item's Id and its Key plus "_mob" as the id and key of
	 * the mobile form. A non-list context yields an empty map.
	 */
	private Map<String, Object> loadDataMobMeta(Object context, String propertyName, Object value, String lang,
			List<Plugin> srcJsPlugins) {
		Map<String, Object> tMap;
		if (context instanceof List<?>) {
			Map<String, Object> entityMeta = new HashMap<>();
			entityMeta.put(ITEMS, ((List<Object>) context).get(1));
			entityMeta.put("_Type_", "EntityMetadata");
			Map<String, Object> formmeta = null;
			if (value instanceof Map) {
				formmeta = (Map) value;
			}
			Map<String, Object> item = ((List<Map<String, Object>>) ((List<Object>) context).get(0)).get(0);
			String id = (String) item.get("Id");
			String key = item.get("Key") + "_mob";
			tMap = createMobFormMetadataMobBill(id, key, formmeta, entityMeta, lang, srcJsPlugins);
		} else {
			tMap = new HashMap<>();
		}
		return tMap;
	}

	/**
	 * Only MobListMeta produces a designer map. For other property names the bill name from the
	 * first context item is copied into the first item of the value, but the method still returns
	 * an empty map.
	 */
	private  Map<String, Object> loadDataMobListMeta(Object context ,String propertyName,Object value,String lang) {
		Map<String, Object> formmeta = null;
		boolean isMob = "MobListMeta".equals(propertyName);
		Map<String, Object> tMap = new HashMap<>();
		if (value instanceof Map) {
			if (!isMob) {
				Map<String, Object> mapName = (Map) value;
				String billName = (String) ((Map<String, Object>) ((List<Object>) context).get(0)).get("Name");
				((Map<String, Object>) ((List<Object>) mapName.get(ITEMS)).get(0)).put("Name", billName);
				formmeta = mapName;
			} else {
				formmeta = (Map) value;
			}
		}
		if (isMob) {
			tMap = createMobFormMetadataMobList(formmeta, (List) context, lang);
		}
		return tMap;
	}


	/**
	 * Deserializes the form and entity maps with a mobile-bill domain binder. It sets the given
	 * id, key, language and source JS plugins, and gives both the entity metadata and the form the
	 * root entity's id before binding them. The write-inherit flag is switched on only after the
	 * entity tree is built, so only the serialized entitymeta and formmeta carry it.
	 */
	private  Map<String, Object> createMobFormMetadataMobBill(String id, String key,Map<String, Object> srcFormmeta, Map<String, Object> srcEntityMeta, String lang, List<Plugin> srcJsPlugins) {
		DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType("MobileBillFormModel"));
		Objects.requireNonNull(srcFormmeta);
		DcJsonSerializer ser = new DcJsonSerializer(binder);
		FormMetadata formMeta = (FormMetadata) ser.deserializeFromMap(srcFormmeta, null);
		formMeta.setId(id);
		formMeta.setKey(key);
		formMeta.getRootAp().setLanguage(lang);
		formMeta.getRootAp().setJsPlugins(srcJsPlugins);

		EntityMetadata entityMeta = (EntityMetadata) ser.deserializeFromMap(srcEntityMeta, null);
		entityMeta.setId(entityMeta.getRootEntity().getId());
		formMeta.setEntityId(entityMeta.getRootEntity().getId());
		formMeta.bindEntityMetadata(entityMeta);
		Map<String, Object> tMap = new HashMap<>(8);
		tMap.put("entityreadonly", true);
		tMap.put("entitytree", entityMeta.buildDesgnerTree());
		tMap.put("id", formMeta.getId());
		binder.setWriteInheritFlag(true);
		tMap.put(ENTITY_META, ser.serializeToMap(entityMeta, null));
		tMap.put("ui", formMeta.builderDesgnerControls());
		tMap.put(FORM_META,ser.serializeToMap(formMeta, null));
		tMap.put("islayout", true);
		tMap.put("isPC", false);
		return tMap;
	}


	/**
	 * Deserializes the list layout with a mobile-list binder and builds its index before the
	 * designer controls are generated. The entity tree comes from the context items, and the
	 * write-inherit flag is set just before formmeta is serialized.
	 */
	private  Map<String, Object> createMobFormMetadataMobList(Map<String, Object> srcFormmeta, List<Map<String, Object>> context, String lang) {
		DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType("MobileListModel"));
		String name = "";
		String entityId = null;
		if (context != null && !context.isEmpty()) {
			Map<String, Object> curItem = context.get(0);
			name = (String) curItem.get("Name");
			entityId = (String) curItem.get("Id");
		}
		Objects.requireNonNull(srcFormmeta);
		DcJsonSerializer ser = new DcJsonSerializer(binder);
		FormMetadata formMeta = (FormMetadata) ser.deserializeFromMap(srcFormmeta, null);
		formMeta.createIndex();
		formMeta.getRootAp().setLanguage(lang);
		Map<String, Object> tMap = new HashMap<>(8);
		tMap.put("entityreadonly", true);
		tMap.put("entitytree", EntityMetadataUtil.getlistFieldTree(context));
		tMap.put("id", formMeta.getId());
		tMap.put("ui", formMeta.builderDesgnerControls());
		binder.setWriteInheritFlag(true);
		tMap.put(FORM_META,ser.serializeToMap(formMeta, null));
		tMap.put("islayout", true);
		tMap.put("isPC", false);

		return tMap;
	}

	@Override
	public Map<String, List<String>> getEnabledControlsMap(String formId) {
		return reader.getEnabledControlsMap(formId);
	}

	@Override
	public String loadFormFunctions(String formId) {
		FormFunctionInfo formFunctionInfo = new FormFunctionInfo();
		formFunctionInfo.setFormId(formId);
		//获取表单name
		FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
		if (formConfig == null || formConfig.getAppId() == null) {
			return null;
		}
		formFunctionInfo.setFormName(formConfig.getCaption().getLocaleValue());
		//根据表单得到appnumber
		String appId = formConfig.getBizAppNumber();
		AppInfo appInfo = AppMetadataCache.getAppInfoByNumber(appId);
		if (appInfo == null || appInfo.getCloudId() == null) {
			return null;
		}

		StringBuilder appNameBuilder = new StringBuilder();
		appNameBuilder.append(appInfo.getName().getLocaleValue());
		formFunctionInfo.setAppName(appNameBuilder.toString());
		// 获取表单工具栏
		String clientFormMetaStr = loadClientFormMeta(formId);
		if (StringUtils.isNotBlank(clientFormMetaStr)) {
			List<FormFunctionInfo.Params> functionForms = new ArrayList<>(16);
			Map<String, Object> clientFormMeta = (Map<String, Object>)SerializationUtils.fromJsonString(clientFormMetaStr, Map.class);
			formFunctionInfo.findFunctionLists(clientFormMeta, functionForms);
			formFunctionInfo.setFunctionForms(functionForms);
		}
		// 获取列表工具栏
		List<FormFunctionInfo.Params> functionLists = new ArrayList<>(16);
		Map<String, Object> listToolBarMeta = FormMetadataCache.getListToolBar(formId);
		formFunctionInfo.findFunctionLists(listToolBarMeta, functionLists);
		formFunctionInfo.setFunctionLists(functionLists);

		return SerializationUtils.toJsonString(formFunctionInfo);
	}

	@Override
	public boolean checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
		int flag = PermissionServiceHelper.checkPermission(userId,orgId, appId, entityNum, permItemId);
		return flag == 1;
	}

	@Override
	public List<Map<String, Object>> getIndustryVersion(String productNumber) {
		try {
			List<IndustryVersionInfo> infos = IndustryVersionServiceHelper.getVersion(productNumber);
			if (infos.isEmpty()) {
				return Collections.emptyList();
			}
			List<Map<String, Object>> datas = new ArrayList<>(infos.size());
			for (IndustryVersionInfo info : infos) {
				Map<String, Object> v = new HashMap<>(2);
				v.put("version", info.getVersion());
				v.put("upgradeTime", info.getUpgradeTime());
				v.put("isv", info.getIsv());
				datas.add(v);
			}
			return datas;
		} catch (Exception e) {
			log.error("getIndustryVersion error ", e);
		}
		return MetadataService.super.getIndustryVersion(productNumber);
	}

	/**
	 * Goes through getInstance, so it works even before any instance has been constructed.
	 */
	public Map<String, List<String>> getDataEntityOperationKeys(Collection<String> entityNumbers) {
		return getInstance().getDataEntityOperationKeys(entityNumbers);
	}

}
