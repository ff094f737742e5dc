/*
 * Serves the server side of form pages: it builds the JSON configuration that opens a page, runs
 * batches of client calls against a cached view, answers analysis data and operation requests, and
 * frees page caches. Many public methods find an IFormView in the current SessionManager by page
 * id, set a thread-bound OperationContext, call a method on the view's IFormController or on a
 * control by reflection, and return the view's queued client actions. A client action is a map
 * {"a": name, "p": [argument]}, built by createAction and by several helpers that shape maps the
 * same way. Errors are mostly returned as such action lists, built by createJSONObjectException,
 * rather than thrown. Shared static state is a bounded set of audit keys, a guest form whitelist
 * and one timer thread that clears released root pages after a delay.
 */
package kd.bos.mservice.form;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.cache.CacheData;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.api.AsynMessage;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.ErrorPageCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBackWraper;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormConfigService;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.QingCachedFormParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.IQingAnalysis;
import kd.bos.form.error.ErrorPageFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mservice.svc.attach.IAttachmentModelProxy;
import kd.bos.mservice.sysparam.SystemParamServiceImpl;
import kd.bos.mutex.AutoReleaseLock;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.cache.RootPageCache;
import kd.bos.mvc.cache.TempShowParamCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.perflog.PerfLogger;
import kd.bos.pushservice.AsynMessageConsumer;
import kd.bos.report.ReportShowParameter;
import kd.bos.response.ResponseHeader;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.userbehavior.UserBehaviorLogServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.TimeSpan;
import kd.bos.utils.LogPrintUtil;

import org.apache.commons.beanutils.MethodUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Instances have no fields of their own; every call takes its state from the thread-bound
 * RequestContext, OperationContext and SessionManager, plus the static members below.
 */
public class FormServiceImpl implements FormService, FormConfigService {
    /**
     * Type name given to every trace span created here, so all spans of this service group under
     * one type.
     */
    private static final String TYPE_FORM_SERVICE = "FormService";
    private static final String KEY_BOS_ERROR = "bos_error";
    private static final String KEY_BOS_ERROR_MOBILE = "bos_error_mobile";
    private static final String PAGE_ID = "pageId";
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    private static final String CAPTION = "caption";
    private static final String CANCEL = "cancel";
    private static final String CANCEL_MESSAGE = "cancelMessage";
    private static final String GET_CONFIG = "getConfig";
    private static final String RELEASE = "release";
    private static final String REFLESH_ROOTPAGE = "refleshrootpage";
    private static final String GET_QING_DATA = "getQingData";
    private static final String METHOD_NAME = "methodName";
    private static final String CONTROL_WITH_KEY = "Control with key ";
    private static final String IS_NOT_INSTANCEOF_IQING_ANALYSIS = " is not instanceof IQingAnalysis";
    private static final String IS_FILTER_CHANGED = "isFilterChanged";
    private static final String SPAN_TAG_RETURN = "return";
    private static final String SPAN_TAG_CTSY_RETURN = "ctsyreturn";
    /**
     * Shared logger; logInfo and logWarn prefix its messages with the calling method's name.
     */
    private static Log log = LogFactory.getLog(FormServiceImpl.class);
    /**
     * A single Timer means every delayed ReleaseTask runs on the same background thread, one after
     * another in scheduled order, so a slow task holds back the ones behind it.
     */
    private static final Timer releaseRootPageTimer = new Timer();
    /**
     * Upper bound on the number of keys kept in auditFirst.
     */
    private static final int AUDIT_FIRST_MAX = 10000;
    /**
     * Insertion-ordered map whose removeEldestEntry drops the oldest key once the size passes
     * AUDIT_FIRST_MAX, so at most 10000 audit keys are remembered; the synchronized wrapper lets
     * concurrent batch requests add and test keys. batchInvokeAction only records a key the first
     * time and adds a warning from the second time on.
     */
    private static Set<String> auditFirst = Collections.newSetFromMap(Collections.synchronizedMap(
        new LinkedHashMap<String, Boolean>(16, 0.75f) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                // Runs after each insert: with 10001 entries it returns true and the eldest one is
                // removed, leaving 10000.
                return size() > AUDIT_FIRST_MAX;
            }
        }));
    /**
     * Appended to the page id in the RuntimeException thrown when no view exists for that id, for
     * example "p1:FormView not find.".
     */
    public static final String FORM_VIEW_NOT_FIND = ":FormView not find.";
    /**
     * Custom-parameter keys under which showError hands the error actions to the web or mobile
     * error form.
     */
    private static final String KEY_ERRORINFO = "bos_errorinfo";
    private static final String KEY_ERRORINFO_MOBILE = "bos_errorinfo_mobile";
    // guest用户可访问的表单白名单
    private static String[] guestFormWhiteList =
            { "srm_portal", "bos_portal_setlayout", "bos_assistantdata_detail", "bd_admindivision", "bos_admindivisionf7",
                    "bd_country", "bd_taxrate", "bd_invoicetype", "bos_templatetreelistf7", "bd_settlementtype", "bd_paycondition",
                    "bd_taxcategory", "bd_bebank", "bd_resinlistf7", "bos_list", "bos_org", "bos_orgtreelistf7", "bd_currency",
                    "bos_listf7", "bos_treelistf7", "bos_moblistf7", "bos_mobtreelistf7", "bos_customlistf7", "bos_moblisttabf7",
                    "bos_dateselect", "bos_moblist", "bos_moblistmodalf7", "rebm_announcement", "resp_registered", "resp_org_alias",
                    "bd_suppliergroup", "bd_datagrouptreelistf7", "resp_message", "resm_suppliernaturef7" };

    /**
     * Request keys used by getConfig to open a target form by number and to choose its status,
     * with "edit" as the default.
     */
    private static final String TARGET_FORM_ID = "targetFormId";
    private static final String STATUS = "Status";
    private static final String STATUS_L = "status";
    private static final String STATUS_EDIT = "edit";

    /**
     * Both names are joined in invokeMethod into the audit name "function,function_" followed by
     * the service name.
     */
    private static final String FUNCTION_AUDIT_NAME = "function";
    private static final String SERVICE_AUDIT_PREFIX_NAME = "function_";

    static {
        // Runs once at class load, so the "report" type is mapped to ReportShowParameter before
        // any configuration is built.
        FormShowParameter.putPTypes("report", ReportShowParameter.class);
    }

    /**
     * Reads the app id of a form from the metadata cache; the span is closed by try-with-resources
     * even if the lookup throws. Returns whatever the cache gives, which getConfig passes on into
     * the operation context and behaviour log.
     */
    @Override
    public String getAppId(String formId) {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_FORM_SERVICE, "getAppId")) {
            String appId = FormMetadataCache.getFormAppId(formId);
            logInfo(String.format("formid:%s - FormMetadataCache.getFormAppId=%s", formId, appId), "getAppId()");
            span.addTag("formId", formId);
            span.addTag("appId", appId);
            return appId;
        }
    }

    /**
     * Replaces the thread's OperationContext with a new one; private invokeAction,
     * createAuditWarnMsg and the platform read it later in the same request, so it must be set
     * before those run.
     */
    private void setOperationContext(String appId, String formId, String formname, String method, String opKey) {
        OperationContext oc = new OperationContext();
        oc.setAppId(appId);
        oc.setFormId(formId);
        oc.setFormName(formname);
        oc.setOpKey(opKey);
        oc.setOpMethod(method);
        OperationContext.set(oc);
    }

    private void clearAPMOperationContext() {
        OperationContext.remove();
    }

    /**
     * Builds the opening configuration of a page from URL parameters and returns it as JSON. Steps
     * run in order: URL check, developer portal check, app id lookup, target form mapping, root
     * page id creation, card-model refusal, removal of client rights keys, parent app id, config
     * build, error page swap, then extra keys. Every exception, wherever raised, is caught at the
     * end and returned as a JSON error action list, so callers never see a throw.
     */
    public String getConfig(Map<String, Object> params) {
        String formId = "";
        String appId = "";
        try(EntityTraceSpan span = EntityTracer.create(TYPE_FORM_SERVICE, GET_CONFIG)) {
            try(TimeSpan ts = new TimeSpan()) {
                formId = (String)params.get("formId");
                span.addTag("formId", formId);
                span.addLocaleTag("params", params);
                // 检查url配置的打开参数
                if (!checkListShowUrlConfig(params)) {
                    // A failed URL check does not stop the request; it builds and returns the
                    // configuration of the fixed error form error_illegalurlparam instead.
                    Map<String, Object> errPage = new HashMap<>(3);
                    errPage.put("formId", "error_illegalurlparam");
                    return SerializationUtils.toJsonString(FormConfigFactory.createConfig(errPage));
                }

                if (StringUtils.isNotBlank(formId)) {
                    // 检查打开方式，如果是研发内网的，仅支持新版
                    String checkParamCheck = System.getProperty("open.url.param.check", "false");
                    // Applies only when the system property open.url.param.check is "true" and the
                    // form is pc_devportal_main; any accesstype other than "home", including none,
                    // gets the UNSUPPORTED error message.
                    if ("true".equals(checkParamCheck) && "pc_devportal_main".equals(formId)) {
                        String accessType = (String)params.get("accesstype");
                        if (!"home".equals(accessType)) {
                            String errInfo = ResManager.loadKDString("研发内网不支持直接访问旧版开发平台，请移步新版开发平台。",
                                    "FormServiceImpl_14", BOS_MSERVICE_FORM, new Object[0]);
                            String result = showConfigErrMsg("UNSUPPORTED", errInfo);
                            span.addLocaleTag(SPAN_TAG_RETURN, result);
                            return result;
                        }
                    }
                    // appId stays "" for a blank formId; that empty value is what reaches the
                    // operation context and behaviour log.
                    appId = getAppId(formId);
                }

                //目标单据
                String targetFormNumber = (String)params.get(TARGET_FORM_ID);
                // A targetFormId carries a form number: it is copied to "number" and its metadata
                // id is looked up and stored as "id", so the config built below opens that form;
                // the status handling further down applies to the same case.
                if(StringUtils.isNotBlank(targetFormNumber)) {
                	params.put("number", targetFormNumber);
                	String targetFormId = MetadataDao.getIdByNumber(targetFormNumber, MetaCategory.Form);
                	params.put("id", targetFormId);
                }

                Object rootPageId = params.get("rootPageId");
                // Only requests without a rootPageId start a new root page; its id is "root"
                // followed by a UUID without dashes, for example "root" plus 32 hex characters.
                // pageId and rootPageId are equal, so the page is its own root, and handleTimeout
                // later relies on the "root" prefix to refresh rather than close.
                if (rootPageId == null) {
                    String pageId = 'r' + "oot" + UUID.randomUUID().toString().replace("-", "");
                    params.put(PAGE_ID, pageId);
                    params.put("rootPageId", pageId);
                    // 根据flag取共享标识并关联到新页面
                    if (params.get("flag") != null) {
                        String flag = String.valueOf(params.get("flag"));
                        // The share flag is stored under formId + flag and copied under "share"
                        // keyed by the new page id, with 60000 passed as the timeout argument; an
                        // empty or missing value copies nothing.
                        String shareFlag = CacheData.getAttribute("flag", formId + flag);
                        if (StringUtils.isNotEmpty(shareFlag)) {
                            CacheData.setAttribute("share", pageId, shareFlag, 60000);
                        }
                    }
                }

                if (StringUtils.isNotBlank(formId)) {
                    FormConfig config = FormMetadataCache.getFormConfig(formId);
    				// A form whose model type is "CardModel" cannot be opened on its own and gets
    				// an UNSUPPORTED error; a null config skips the check here.
    				if (config != null && config.getModelType().equals("CardModel")) {
    					String errInfo = ResManager.loadKDString("轻量卡片暂不支持直接挂载",
                                "FormServiceImpl_8", BOS_MSERVICE_FORM, new Object[0]);
    					String result = showConfigErrMsg("UNSUPPORTED", errInfo);
    					span.addLocaleTag(SPAN_TAG_RETURN, result);
    					return result;
    				}
                }
                // Drops these two keys from the incoming map so values sent with the request never
                // reach createConfig.
                params.remove("hasRight");
                params.remove("permissionItemId");

                // May add checkRightAppId taken from the parent page before the config is created.
                setCheckRightAppIdByParentPageId(params);

                // The returned map carries "cancel" when opening is refused, together with
                // cancelMessage and errorCode, which the branch below turns into an error page.
                Map<String, Object> config = FormConfigFactory.createConfig(params);
                // Caption falls back to "nocaption" so the operation context always gets a form
                // name.
                String formName = config.get(CAPTION) == null ? "nocaption" : config.get(CAPTION).toString();
                setOperationContext(appId, formId, formName, "getconfig", "Form");
                if (config.get(CANCEL) != null) {
                    String cancelMessage = (String)config.get(CANCEL_MESSAGE);
                    ErrorPageCode pageCode = (ErrorPageCode)config.get("errorCode");
                    // Shared-link opens get a plain error action instead of an error page; the
                    // error code picks the type, for example 403 gives FORBIDDEN, 404 gives
                    // RESOURCE_NOT_FOUND and any other code UNSUPPORTED.
                    if (params.get("shareId") != null) {
                        String errorType = "UNSUPPORTED";
                        if (403 == pageCode.getCode()) {
                            errorType = "FORBIDDEN";
                        } else if (404 == pageCode.getCode()) {
                            errorType = "RESOURCE_NOT_FOUND";
                        }

                        String result = showConfigErrMsg(errorType, cancelMessage);
                        span.addLocaleTag(SPAN_TAG_RETURN, result);
                        return result;
                    }

                    // Other refusals open the error form mapped from the page code as a new root
                    // page, with the cancel message and original form name passed as custom
                    // parameters.
                    String errorFormId = ErrorPageFactory.get(pageCode);
                    Map<String, Object> newparams = new HashMap<>(4);
                    newparams.put("formId", errorFormId);
                    String pageId = 'r' + "oot" + UUID.randomUUID().toString().replace("-", "");
                    newparams.put(PAGE_ID, pageId);
                    newparams.put("rootPageId", pageId);
                    Map<String, Object> customParams = new HashMap<>(4);
                    customParams.put(CANCEL_MESSAGE, cancelMessage);
                    customParams.put("formName", formName);

                    newparams.put("customParams", customParams);
                    String client = RequestContext.get().getClient();
                    // Mobile clients also get a caption for 403 and 404; for other codes, or on
                    // other clients, no caption is set.
                    if ("mobile".equals(client)) {
                        if (403 == pageCode.getCode()) {
                            newparams.put(CAPTION,
                                    ResManager.loadKDString("无权限", "FormServiceImpl_16",
                                            BOS_MSERVICE_FORM, new Object[0]));
                        } else if (404 == pageCode.getCode()) {
                            newparams.put(CAPTION,
                                    ResManager.loadKDString("找不到页面", "FormServiceImpl_21",
                                            BOS_MSERVICE_FORM, new Object[0]));
                        }
                    }
                    config = FormConfigFactory.createConfig(newparams);
                    // The cancel message is copied onto the error page config too, so the client
                    // receives it at the top level as well.
                    config.put(CANCEL_MESSAGE, cancelMessage);
                }
                // Both values are resolved for the current account and added to every successful
                // or error-page config.
                Boolean saas = SystemParamServiceImpl.checkIsPrivateCloud(RequestContext.get().getAccountId());
                config.put("saas", saas);
                config.put("yzjUrl", SystemParamServiceImpl.getYzjUrl(RequestContext.get().getAccountId()));

                // 处理目标单据的状态
                if (StringUtils.isNotBlank(targetFormNumber)) {
                	// Reads "Status" with a capital S but writes lowercase "status"; a blank value
                	// becomes "edit".
                	String status = (String) params.get(STATUS);
                	if (StringUtils.isBlank(status)) {
                		status = STATUS_EDIT;
                	}
                	config.put(STATUS_L, status);
                }

                String str = SerializationUtils.toJsonString(config);
                // The cost covers the whole config build and is logged as user behaviour under the
                // name getConfig.
                Long timespan = ts.getCostMS();
                UserBehaviorLogServiceHelper.writeLog(appId, formId, GET_CONFIG, timespan);
                span.addLocaleTag(SPAN_TAG_RETURN, str);
                return str;
            }
        } catch (Exception e) {
            // The error list is serialized with an empty page id and getConfig as both method and
            // key.
            String errStr = SerializationUtils.toJsonString(createJSONObjectException("", GET_CONFIG, e, GET_CONFIG));
            log.error(errStr, e);
            return errStr;
        }
    }

    /**
     * 检查url打开参数
     * @param openParameter 打开参数
     * @return true:正常打开/false:非正常打开
     */
    private boolean checkListShowUrlConfig(Map<String, Object> openParameter) {
        // Loads the parameters of a fixed app id with view type "15" under the root org; the
        // "checkurl" switch defaults to false when absent. Example: checkurl true, type "list", a
        // bill form of model type "mobilebill" gives false; the same bill opened with type
        // "mobilelist" gives true.
        AppParam param = new AppParam();
        param.setAppId("83bfebc800003dac");
        param.setViewType("15");
        IParameterHelperService paraService =
            ServiceSvcFactory.getService(IParameterHelperService.class);
        param.setOrgId(paraService.getParamRootOrgId());
        Map<String, Object> appParams = SystemParamServiceHelper.loadAppParameterFromCache(param);
        Object isCheck = appParams.getOrDefault("checkurl", false);
        String type = (String)openParameter.get("type");
        boolean isPcList = "list".equals(type);
        boolean isMobList = "mobilelist".equals(type);
        boolean isList = isPcList || isMobList;
        String billFormId = (String)openParameter.get("billFormId");
        String formId = (String)openParameter.get("formId");
        boolean result;
        // A list type without formId falls back to the standard list form, bos_moblist for mobile
        // lists and bos_list otherwise.
        if (StringUtils.isBlank(formId) && isList) {
            if (isMobList) {
                formId = "bos_moblist";
            } else {
                formId = "bos_list";
            }
        }
        try {
            // With no type given, the list kind is taken from the form's own model type, but only
            // when both formId and billFormId are present.
            if (StringUtils.isBlank(type) && StringUtils.isNotBlank(formId) && StringUtils.isNotBlank(billFormId)) {
                FormConfig listFormConfig = FormMetadataCache.getFormConfig(formId);
                if (listFormConfig != null) {
                    isPcList = "list".equals(listFormConfig.getModelType());
                    isMobList = "mobilelist".equals(listFormConfig.getModelType());
                }
            }
            isList = isPcList || isMobList;
            // Returns true early unless checkurl parses as true and the form is a list; only a
            // list showing a mobile bill on the PC list is refused.
            if (!(Boolean.parseBoolean(String.valueOf(isCheck)) && isList)) {
                return true;
            }
            FormConfig billFormConfig = FormMetadataCache.getFormConfig(billFormId);
            FormConfig listFormConfig = FormMetadataCache.getFormConfig(formId);
            String billModelType = billFormConfig.getModelType();
            String listModelType = listFormConfig.getModelType();
            // If either model type is null the open is allowed.
            if (billModelType != null && listModelType != null) {
                if ("mobilebill".equals(billModelType) && isPcList) {
                    result = false;
                } else {
                    result = true;
                }
            } else {
                result = true;
            }
        } catch (Exception e) {
            log.warn(e);
            result = true;
        }
        return result;
    }

    /**
     * Builds the config from a FormShowParameter held in TempShowParamCache under cacheId, not
     * from URL parameters. The cached parameter must exist and belong to the caller's global
     * session; a refused config throws with its cancel message. All of these throws are caught and
     * returned as a JSON error list, with no error page swap as in getConfig.
     */
    public String getConfigByParameter(String cacheId) {
        String formId = "";
        String appId = "";
        try(EntityTraceSpan span = EntityTracer.create(TYPE_FORM_SERVICE, "getConfigByParameter")) {
            try(TimeSpan ts = new TimeSpan()) {
                span.addTag("cacheId", cacheId);
                FormShowParameter parameter = TempShowParamCache.get(cacheId);
                if (parameter == null) {
                    throw new RuntimeException("formshowparam not found in cache");
                }
                RequestContext rs = RequestContext.get();
                if (!StringUtils.equals(rs.getGlobalSessionId(), parameter.getSessionId())) {
                    throw new RuntimeException("Illegal session access");
                }
                formId = parameter.getFormId();
                if (StringUtils.isNotBlank(formId)) {
                    appId = getAppId(formId);
                }
                Map<String, Object> config = FormConfigFactory.createConfig(parameter);
                setOperationContext(appId, formId, config.get(CAPTION) == null ? "nocaption" : config.get(CAPTION).toString(),
                    "getconfig", "Form");
                if (config.get(CANCEL) != null) {
                    throw new RuntimeException((String)config.get(CANCEL_MESSAGE));
                }
                String str = SerializationUtils.toJsonString(config);
                Long timeSpan = ts.getCostMS();
                UserBehaviorLogServiceHelper.writeLog(appId, formId, GET_CONFIG, timeSpan);
                span.addLocaleTag(SPAN_TAG_RETURN, str);
                return str;
            }
        } catch (Exception e) {
            String errStr = SerializationUtils.toJsonString(createJSONObjectException("", "getConfigByParameter", e, "getConfigByParameter"));
            log.error(errStr, e);
            return errStr;
        }
    }

    /**
     * Passes a close callback to the controller of the page named in the wrapper and returns that
     * view's queued actions. The view is cast to FormView; exceptions are not caught here and
     * reach the caller, but the controller is destroyed in every case once obtained.
     */
    public List<Object> closeCallBack(CloseCallBackWraper closeCallBackWraper) {
        IFormController srv = null;
        try(EntityTraceSpan span = EntityTracer.create(TYPE_FORM_SERVICE, "closeCallBack")) {
            span.addLocaleTag("closeCallBackWraper", closeCallBackWraper);
            FormView formView = (FormView)SessionManager.getCurrent().getView(closeCallBackWraper.getPageId());
            srv = formView.getService(IFormController.class);
            srv.formClosedCallBack(closeCallBackWraper);
            return formView.getActionResult();
        } finally {
            if (srv != null) {
                srv.destory();
            }
        }
    }

    /**
     * Cleans up after a session in order: locks held by it, its root page caches, then its tasks.
     */
    public void sessionEnd(String sessionId) {
        try(EntityTraceSpan span = EntityTracer.create(TYPE_FORM_SERVICE, "sessionEnd")) {
            span.addTag("sessionId", sessionId);
            // 清除该会话持有的锁
            AutoReleaseLock.create().clearLoseLock(sessionId);
            RootPageCache.clearSessionPageCache(sessionId);
            // 释放会话相关的任务
            TaskClientProxy.sessionEnd();
        }
    }

    /**
     * Returns the config JSON that was stored under "formconfig" in the page cache, or "" when
     * none is stored. Errors become a KDException whose text is either the full stack trace or the
     * short text from getNormalError, depending on isShowStackTrace.
     */
    public String getConfigByPageId(String pageId) {
        String formConfig = "";
        try {
            Locale.setDefault(Locale.CHINA);
            IPageCache pageCache = new PageCache(pageId);
            // 取消该页面的延时清除，避免重新打开的页面缓存被清理掉
            RootPageCache.removeDelayClearPageId(pageId);
            formConfig = pageCache.get("formconfig") == null ? "" : pageCache.get("formconfig");
            return formConfig;
        } catch (Exception ex) {
            String error = isShowStackTrace() ? ExceptionUtils.getExceptionStackTraceMessage(ex) : getNormalError();
            throw new KDException(error);
        }
    }

    /**
     * 获取通用错误信息
     */
    private String getNormalError() {
        // Short error text for getConfigByPageId, for example "TraceId:" plus the trace id and a
        // line break, then " getConfigByPageId.do  error "; without a RequestContext only the
        // fixed text remains.
        RequestContext requestContext = RequestContext.get();
        String msg = "";
        if (requestContext != null) {
            msg = "TraceId:" + requestContext.getTraceId() + "\r\n";
        }
        msg += " getConfigByPageId.do  error ";
        return msg;
    }


    /**
     * Reads the classpath resource /form.meta.json as text through getFile.
     */
    public String getMetadata(String id) {
        InputStream in = FormServiceImpl.class.getResourceAsStream("/form.meta.json");
        return getFile(in);
    }

    /**
     *  豁免不校验的方法：afterConfirm、release、close及关闭按钮点击
     *  @param params 入参
     */
    private boolean excludeMethod(List<Map<String, Object>> params) {
        // Looks only at the first call of the batch. Because && binds tighter than ||, itemClick
        // counts only when its args text contains "close", while afterConfirm, release and close
        // always count. An empty list throws IndexOutOfBoundsException.
        return params.get(0).get(METHOD_NAME).equals("afterConfirm") || params.get(0).get(METHOD_NAME).equals(RELEASE)
                || params.get(0).get(METHOD_NAME).equals("itemClick")
                && params.get(0).get("args").toString().contains("close")
                || params.get(0).get(METHOD_NAME).equals("close");
    }

    /**
     * Logs the data-rights change with page, account and client, and returns a single showConfirm
     * action whose id is "showErr".
     */
    private String handleCancelDataRight(String pageId, String dataParams) {
        String cancelMsg = ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。",
            "FormServiceImpl_10", BOS_MSERVICE_FORM, new Object[0]);
        logWarn(String.format("%s:pageId=%s,accountId=%s,client=%s", cancelMsg, pageId, CacheKeyUtil.getAcctId(),
            RequestContext.get().getClient()), "handleCancelDataRight()");
        return SerializationUtils.toJsonString(showTimeOutMessage(cancelMsg, "showErr"));
    }

    /**
     * Chooses the message by permission item: the first fixed id selects the add-permission text,
     * the second the modify text, and any other id the query text, each filled with the form
     * caption.
     */
    private String handleCancelRight(FormShowParameter formShowParameter, String pageId, String dataParams) {
        FormConfig config = formShowParameter.getFormConfig();
        String formName = config.getCaption().toString();
        String permItem = formShowParameter.getPermissionItemId();
        String msg;
        if ("47156aff000000ac".equals(permItem)) {
            msg = String.format(ResManager.loadKDString("对不起，您的\"%1$s\"新增权限已发生变更，无法继续操作，请重新打开页面。",
                    "FormServiceImpl_17", BOS_MSERVICE_FORM, new Object[0]), formName);
        } else if ("4715a0df000000ac".equals(permItem)) {
            msg = String.format(ResManager.loadKDString("对不起，您的\"%1$s\"修改权限已发生变更，无法继续操作，请重新打开页面。",
                    "FormServiceImpl_18", BOS_MSERVICE_FORM, new Object[0]), formName);
        } else {
            msg = String.format(ResManager.loadKDString("对不起，您的\"%1$s\"查询权限已发生变更，无法继续操作，请重新打开页面。",
                    "FormServiceImpl_19", BOS_MSERVICE_FORM, new Object[0]), formName);
        }
        logWarn(String.format("%s:pageId=%s,accountId=%s,client=%s", msg, pageId, CacheKeyUtil.getAcctId(),
            RequestContext.get().getClient()), "handleCancelRight()");
        return SerializationUtils.toJsonString(showTimeOutMessage(msg, "showErr"));
    }

    /**
     * Rechecks rights only for calls that excludeMethod does not exempt. A cancelRight of 1 means
     * a recheck is pending: the current user is checked and the state becomes 2 when the check
     * cancels, or 0 otherwise, and is cached so later requests skip the check. State 2 returns the
     * rights message, a data-rights cancel returns its own message, and "" means the batch may go
     * on.
     */
    private String handleReCheckRight(List<Map<String, Object>> params, IFormView formView, String dataParams) {
        if (!excludeMethod(params)) {
            FormShowParameter showParameter = formView.getFormShowParameter();
            if (showParameter.getCancelRight() == 1) {
                long userId = RequestContext.get().getCurrUserId();
                Map<String, Object> ret = new HashMap<>();
                FormConfigFactory.checkShowFormRightByUserID(showParameter, ret, userId);
                if (ret.containsKey(CANCEL)) {
                    showParameter.setCancelRight(2);
                } else {
                    showParameter.setCancelRight(0);
                }
                formView.cacheFormShowParameter();
            }
            if (showParameter.getCancelRight() == 2) {
                return handleCancelRight(showParameter, showParameter.getPageId(), dataParams);
            } else if (showParameter.isCancelDataRight()) {
                return handleCancelDataRight(showParameter.getPageId(), dataParams);
            }
        }
        return "";
    }

    /**
     * Runs the batch with an empty action parameter map, so isWebAction is false and no CSRF check
     * or token refresh happens.
     */
    public String batchInvokeAction(String pageId, String dataParams) {
        return batchInvokeAction(pageId, dataParams, new HashMap<>());
    }

    /**
     * 批量处理方法
     *
     * @param pageId 前端页面ID
     * @param dataParams 方法调用列表
     * @param actionParams 请求参数
     * @return 执行结果列表
     */
    public String batchInvokeAction(String pageId, String dataParams, Map<String, Object> actionParams) {
        // Order of checks before any call runs: page id, view existence, session owner, rights,
        // forbidden run, runtime metadata change; each can end the request with a message. The
        // outer catch turns any uncaught exception into a JSON error list, and
        // SessionManager.reset runs in every case.
        try(EntityTraceSpan spanBatch = EntityTracer.create(TYPE_FORM_SERVICE, "batchInvokeAction")) {

            spanBatch.addTag(PAGE_ID, pageId);
            spanBatch.addLocaleTag("params", dataParams);

            // A blank page id is answered with an error list before the session is touched.
            if (StringUtils.isEmpty(pageId)) {
                Exception e = new IllegalArgumentException(ResManager.loadKDString("参数pageId不能为空",
                        "FormServiceImpl_0", BOS_MSERVICE_FORM, new Object[0]));
                String errStr = SerializationUtils.toJsonString(createJSONObjectException("", dataParams, e, ""));
                log.error(errStr, e);
                log.warn("batchInvokeAction, pageId is null, dataParams: '{}'", dataParams);
                spanBatch.addLocaleTag(SPAN_TAG_RETURN, errStr);
                return errStr;
            }
            // dataParams is a JSON array of call maps with key, methodName, args and postData.
            List<Map<String, Object>> params = SerializationUtils.fromJsonString(dataParams, List.class);
            SessionManager sm = SessionManager.getCurrent();
            // Marks this as a request thread for the session manager; reset in the outer finally
            // undoes it.
            sm.setRequestThread(true);
            IFormView formView = sm.getView(pageId);
            if (formView != null) {
                FormShowParameter showParameter = formView.getFormShowParameter();
                StringBuilder methodKey = new StringBuilder();
                String paramKey = "";
                String methodName = null;
                String formId = "";
                String appId = "";

                String sessionId = formView.getFormShowParameter().getSessionId();
                // A view opened in another global session is handed to handleLoginOut, except when
                // the page was opened through a share link.
                if (!RequestContext.get().getGlobalSessionId().equals(sessionId) && StringUtils
                        .isBlank(formView.getFormShowParameter().getShareId())) {// 分享链接访问除外
                    String result = handleLoginOut(pageId, sessionId, dataParams, params);
                    spanBatch.addLocaleTag(SPAN_TAG_RETURN, result);
                    return result;
                }

                // 重新校验权限
                String result = handleReCheckRight(params, formView, dataParams);
                // Caches the show parameter again even when no recheck happened above.
                formView.cacheFormShowParameter();
                if (!StringUtils.isBlank(result)) {
                    spanBatch.addLocaleTag(SPAN_TAG_RETURN, result);
                    return result;
                }

                // 禁止运行的表单直接返回提示
                ForbiddenRunService forbiddenRunService = new ForbiddenRunService(formView, params);
                // The service is created before this check because its writeLog is also called for
                // every call in the loop.
                if (!excludeMethod(params) && forbiddenRunService.isForbiddenRun()) {
                    return forbiddenRunService.showForbiddenRunMessage();
                }

                // A changed runtime metadata version blocks every call except the exempt ones,
                // with a message naming the form.
                if (!excludeMethod(params) && showParameter.isRuntimeMetaChanged()) {
                    return SerializationUtils.toJsonString(showTimeOutMessage(String.format(ResManager.loadKDString("抱歉，您当前编辑【%1$s】的版本已经发生了变更，请重新打开页面。",
                            "FormServiceImpl_22",
                            BOS_MSERVICE_FORM, new Object[0]), showParameter.getFormName()), "showErr"));
                }

                // One controller serves the whole batch and is destroyed in the finally below;
                // private invokeAction also takes and destroys its own controller per call.
                IFormController srv = formView.getService(IFormController.class);
                boolean isChecked = false;
                String questCsrfToken = "";
                boolean isWeb = isWebAction(actionParams);
                try {
                    // The controller gets the first chance to answer the whole batch; a non-blank
                    // result is returned as is, skipping the loop, the audit warning and the token
                    // refresh.
                    String ctsyJsonResult = srv.batchInvokeAction(dataParams, actionParams);
                    if (StringUtils.isNotBlank(ctsyJsonResult)) {
                        spanBatch.addLocaleTag(SPAN_TAG_CTSY_RETURN, ctsyJsonResult);
                        return ctsyJsonResult;
                    }
                    List<Object> results = new ArrayList<>();
                    // Calls run in list order and their actions are appended to one result list.
                    for (Map<String, Object> param : params) {
                        paramKey = (String)param.get("key");
                        methodName = (String)param.get(METHOD_NAME);
                        formId = showParameter.getIdentifyFormId();
                        appId = showParameter.getServiceAppId();

                        setOperationContext(appId, formId, showParameter.getFormName(), methodName, paramKey);

                        Object argsValue = param.get("args");
                        // On a shared-link page any call other than loadData ends the batch with
                        // "[]", dropping earlier results; for [loadData, itemClick] loadData runs
                        // and then "[]" is returned.
                        if (StringUtils.isNotBlank(showParameter.getShareId()) && !"loadData".equals(methodName)) {
                            spanBatch.addLocaleTag(SPAN_TAG_RETURN, "[]");
                            return SerializationUtils.toJsonString(new ArrayList<>());
                        }

                        long actionStartTimeStamp = System.currentTimeMillis();
                        try(EntityTraceSpan span2 = EntityTracer.create(TYPE_FORM_SERVICE, showParameter.getFormId() + '.' + methodName)) {
                            span2.addTag("formId", formId);
                            span2.addTag("entity", formView.getEntityId());
                            span2.addTag("key", paramKey);
                            if (span2.isRealtime()) {
                                span2.fireEvent("invokeAction");
                            }

                            // The CSRF token is checked at most once per batch, only for web
                            // requests, and only on a call with a non-blank key other than
                            // progressbarap. It comes from the "pagesign" action parameter or, if
                            // blank, from the call's _csrftoken_ field; anything checkCsrfToken
                            // throws goes to the inner catch.
                            if (isWeb && !isChecked && StringUtils.isNotBlank(paramKey) && !"progressbarap".equals(paramKey)) {
                                questCsrfToken = (String)actionParams.get("pagesign");
                                if (StringUtils.isBlank(questCsrfToken)) {
                                    questCsrfToken = (String)param.get("_csrftoken_");
                                    if (StringUtils.isNotBlank(questCsrfToken) && spanBatch.isRealtime()) {
                                        spanBatch.addTag("csrftoken is null：", "true");
                                    }
                                }

                                srv.checkCsrfToken(questCsrfToken);
                                isChecked = true;
                            }

                            // args must be a JSON array; a missing or non-list value throws and
                            // the inner catch returns an error list.
                            Object[] args = ((List)argsValue).toArray();

                            forbiddenRunService.writeLog(pageId, param);

                            List<Map<String, Object>> postData = (List<Map<String, Object>>)param.get("postData");
                            // Returns either the view's actions or, on failure, the error actions,
                            // so one failing call does not stop later calls.
                            results.addAll(this.invokeAction(formView, paramKey, methodName, args, postData, actionParams));

                            // Builds the audit key from every call, for example form "f", key
                            // "btn", method "click", args ["a"] appends "f.btn.click.a.".
                            methodKey.append(formId).append('.').append(paramKey).append('.').append(methodName).append('.');
                            if (args != null) {
                                for (Object arg : args) {
                                    methodKey.append(arg).append('.');
                                }
                            }
                            long spanCost = span2.getCost();
                            // Logs the span cost of this call under key.method, while PerfLogger
                            // gets the wall-clock time measured from actionStartTimeStamp.
                            UserBehaviorLogServiceHelper.writeLog(appId, formId, paramKey + '.' + methodName, spanCost);

                            long actionCost = System.currentTimeMillis() - actionStartTimeStamp;
                            PerfLogger.logCost("formAction", actionCost, null);
                        }
                    }

                    // Audit warnings are added only for non-mobile clients and views, only when
                    // Audit has a message, and only for accounts not found in the
                    // audit.disableaccount property, which is tested with a substring match.
                    if (!"mobile".equals(RequestContext.get().getClient()) && !(formView instanceof IMobileView)) {
                        String audit = Audit.getShowMessage();
                        if (audit != null) {
                            String accts = System.getProperty("audit.disableaccount", "");
                            if (!accts.contains(RequestContext.get().getAccountId())) {
                                // Key is appId, the batch's method key and the account id; the
                                // first occurrence is only recorded, and a repeat of the same
                                // batch adds the warning.
                                String auditKey = appId + '.' + methodKey + '.' + RequestContext.get().getAccountId();
                                if (auditFirst.contains(auditKey)) {
                                    results.add(createAuditWarnMsg(audit));
                                } else {
                                    auditFirst.add(auditKey);
                                }
                            }
                        }
                    }
                    // Adds the refreshed CSRF token action for web requests ahead of all other
                    // actions.
                    updateCsrfToken(srv, isWeb, results);
                    String jsonString = SerializationUtils.toJsonString(results);
                    spanBatch.addLocaleTag(SPAN_TAG_RETURN, jsonString);
                    return jsonString;
                } catch (Exception e) {
                    // methodName and paramKey hold the last call started, so the error list names
                    // the call that failed; the token is still refreshed.
                    List<Object> results = new ArrayList<>();
                    updateCsrfToken(srv, isWeb, results);
                    results.addAll(createJSONObjectException(pageId, methodName, e, paramKey));
                    String jsonString = SerializationUtils.toJsonString(results);
                    log.error(jsonString, e);
                    spanBatch.addLocaleTag(SPAN_TAG_RETURN, jsonString);
                    spanBatch.error(e);
                    return jsonString;
                } finally {
                    srv.destory();
                }
            } else {
                // No view for this page id means it has expired or was released.
                String jsonString = handleTimeout(pageId, dataParams, params);
                spanBatch.addLocaleTag(SPAN_TAG_RETURN, jsonString);
                return jsonString;
            }
        } catch (Exception e) {
            String errStr = SerializationUtils.toJsonString(createJSONObjectException(pageId, dataParams, e, ""));
            log.error(errStr, e);
            return errStr;
        } finally {
            // Always clears the thread's session manager so nothing leaks into the next request on
            // this thread.
            SessionManager.reset();
        }
    }

    /**
     * Asks the controller for a new token only on web requests and puts it at the head of the
     * results.
     */
    private void updateCsrfToken(IFormController srv, boolean isWeb, List<Object> results) {
        if (isWeb) {
            String csrfToken = srv.updateCsrfToken();
            addCsrfTokenAction(csrfToken, results);
        }
    }

    /**
     * Answers the follow-up calls of a session mismatch: an afterConfirm whose first argument is
     * "loginout" gets the logout actions, "refleshrootpage" a root refresh and "release_confirm"
     * an empty list. Any other batch sets a response header error and gets a confirm message; both
     * branches give it the id refleshrootpage, which the afterConfirm handling above answers.
     */
    private String handleLoginOut(String pageId, String sessionid, String dataParams, List<Map<String, Object>> params) {
        // 主页session变化后，处理关闭确认问题
        String actionId = "loginout";
        if (!params.isEmpty()) {
            for (Map<String, Object> param : params) {
                String methodName = (String)param.get(METHOD_NAME);
                if (RELEASE.equals(methodName)) {
                    actionId = "release_confirm";
                } else if ("afterConfirm".equals(methodName)) {
                    List<Object> args = (List)param.get("args");
                    if ("loginout".equals(args.get(0))) {
                        return SerializationUtils.toJsonString(logOff(pageId, sessionid));
                    } else if (REFLESH_ROOTPAGE.equals(args.get(0))) {
                        return SerializationUtils.toJsonString(refleshRootPage());
                    } else if ("release_confirm".equals(args.get(0))) {
                        return "[]";
                    }
                }
            }
        }
        logWarn(String.format("handleLoginOut, userId: %s, pageId: %s", RequestContext.get().getCurrUserId(), pageId),
            "handleLoginOut()");
        // 返回跳转登录，根据打开类型刷新或者登录
        ResponseHeader.get().error(new ErrorCode("FormServiceImpl.handleLoginOut", "session is different."));
        String type = RequestContext.get().getClient();
        // Mobile clients get a "form will refresh" text, others a "please log in again" text; only
        // the message differs.
        if (type.equalsIgnoreCase("mobile")) {
            logWarn(String.format(
                    ResManager.loadKDString("会话已发生改变，表单将刷新:pageId=%1$s,accountId=%2$s,client=%3$s",
                    "FormServiceImpl_24", BOS_MSERVICE_FORM, new Object[0]),
                pageId, CacheKeyUtil.getAcctId(), type), "handleLoginOut()");
            return SerializationUtils
                    .toJsonString(showTimeOutMessage(ResManager.loadKDString("会话已发生改变，表单将刷新",
                    "FormServiceImpl_6", BOS_MSERVICE_FORM, new Object[0]), REFLESH_ROOTPAGE));
        } else {
            logWarn(String.format(
                    ResManager.loadKDString("会话已发生改变，将重新登录:pageId=%1$s,accountId=%2$s,client=%3$s",
                    "FormServiceImpl_25", BOS_MSERVICE_FORM, new Object[0]),
                pageId, CacheKeyUtil.getAcctId(), type), "handleLoginOut()");
            return SerializationUtils
                    .toJsonString(showTimeOutMessage(ResManager.loadKDString("长时间未操作，请重新登录",
                    "FormServiceImpl_1", BOS_MSERVICE_FORM, new Object[0]), REFLESH_ROOTPAGE));
        }
    }

    /**
     * Answers calls on a page whose view is gone. A release call returns "[]" at once; an
     * afterConfirm whose first argument is "pagetimeout" closes the page and "refleshrootpage"
     * refreshes the root. Otherwise a confirm is returned: pages whose id starts with "root", as
     * getConfig creates them, are refreshed, and other pages get "pagetimeout", which closes them
     * once confirmed.
     */
    private String handleTimeout(String pageId, String dataParams, List<Map<String, Object>> params) {
        // 返回关闭当前页面
        if (params.size() > 0) {
            for (Map<String, Object> param : params) {
                String methodName = (String)param.get(METHOD_NAME);
                if (RELEASE.equals(methodName)) {
                    return "[]";
                } else if ("afterConfirm".equals(methodName)) {
                    List<Object> args = (List)param.get("args");
                    if ("pagetimeout".equals(args.get(0))) {
                        return SerializationUtils.toJsonString(closePage(pageId));
                    } else if (REFLESH_ROOTPAGE.equals(args.get(0))) {
                        return SerializationUtils.toJsonString(refleshRootPage());
                    }
                }
            }
        }

        // 返回超时并关闭页面
        ResponseHeader.get().error(new ErrorCode("FormServiceImpl.handleTimeout", "login is timeout."));
        log.warn("handleTimeOut, userId: {}, pageId: {}, params: {}", RequestContext.get().getCurrUserId(), pageId,
            dataParams);
        if (pageId.startsWith("root")) {
            logWarn(String.format(
                    ResManager.loadKDString("当前表单会话超时，表单将刷新:pageId=%1$s,accountId=%2$s",
                    "FormServiceImpl_26", BOS_MSERVICE_FORM, new Object[0]),
                pageId, CacheKeyUtil.getAcctId()), "handleTimeout()");
            return SerializationUtils
                    .toJsonString(showTimeOutMessage(ResManager.loadKDString("当前表单会话超时，表单将刷新。",
                    "FormServiceImpl_2", BOS_MSERVICE_FORM, new Object[0]), REFLESH_ROOTPAGE));
        } else {
            logWarn(String.format(
                    ResManager.loadKDString("当前表单会话超时，表单将关闭:pageId=%1$s,accountId=%2$s",
                    "FormServiceImpl_27", BOS_MSERVICE_FORM, new Object[0]),
                    pageId, CacheKeyUtil.getAcctId()), "handleTimeout()");
            return SerializationUtils
                    .toJsonString(showTimeOutMessage(ResManager.loadKDString("当前表单会话超时，表单将关闭。",
                    "FormServiceImpl_3", BOS_MSERVICE_FORM, new Object[0]), "pagetimeout"));
        }
    }

    /**
     * Two actions in order, invalidPage then closeWindow, both carrying the page id.
     */
    private Object closePage(String pageId) {
        List<Object> acts = new ArrayList<>();
        Map<String, Object> invalidPageAct = new HashMap<>();
        invalidPageAct.put(PAGE_ID, pageId);
        acts.add(createAction("invalidPage", invalidPageAct));
        Map<String, Object> arg = new HashMap<>();
        arg.put(PAGE_ID, pageId);
        acts.add(createAction("closeWindow", arg));
        return acts;
    }

    /**
     * A single f5Refresh action; its parameter list holds one null, as in
     * {"a":"f5Refresh","p":[null]}.
     */
    private Object refleshRootPage() {
        List<Object> acts = new ArrayList<>();
        acts.add(createAction("f5Refresh", null));
        return acts;
    }

    /**
     * Runs one call of a batch: posts the client data, then calls the method on the controller
     * when key is blank or on the control named by key, and returns the view's queued actions
     * after committing the session cache. A key with no control posts the data but invokes
     * nothing. Errors are turned into error actions and, unless stack traces are shown, displayed
     * through showError.
     */
    private List<Object> invokeAction(IFormView formView, String key, String methodName, Object[] args,
        List<Map<String, Object>> postData, Map<String, Object> actionParams) {
        String pageId = formView.getPageId();
        try {
            Locale.setDefault(Locale.CHINA);
            IFormController srv = formView.getService(IFormController.class);
            if (isParallelRequest(actionParams)) {
                // A true "parallel" action parameter is stored as a context variable in the view's
                // model before any call runs.
                formView.getModel().putContextVariable("formaction_parallelwebrequest", true);
            }
            List<Object> actionResult = new ArrayList<>();
            try {
                srv.postData(postData);
                if (StringUtils.isBlank(key)) {
                    // Relies on batchInvokeAction having set an OperationContext for this thread;
                    // the op key becomes the simple class name of the view.
                    OperationContext.get().setOpKey(formView.getClass().getSimpleName());
                    // 离线缓存取值处理
                    Object[] newArgs = args;
                    if (postData != null && postData.size() > 0) {
                        Map<String, Object> firstData = postData.get(0);
                        if (firstData != null && firstData.containsKey("_LocalStorage_")) {
                            // Example: args [1] with a first post entry holding _LocalStorage_
                            // value v becomes [1, v], so the controller method receives the stored
                            // value as an extra last argument.
                            newArgs = ArrayUtils.add(args, firstData.get("_LocalStorage_"));
                        }
                    }
                    invokeMethod(formView, srv, methodName, newArgs);
                } else {
                    // Listeners are registered before the control lookup so the control's method
                    // runs with them in place.
                    srv.registerListener();
                    Control ctl = formView.getControl(key);
                    if (ctl != null) {
                        // The op key comes from the control itself for this method and arguments.
                        OperationContext.get().setOpKey(ctl.getOpKey(methodName, args));
                        invokeMethod(formView, ctl, methodName, args);
                    }
                }
                actionResult = formView.getActionResult();
                // 传前端前提交缓存数据,不清空
                SessionManager.getCurrent().commitCache();
                return actionResult;
            } finally {
                srv.destory();
            }
        } catch (Exception e) {
            List<Object> errStr;
            // Reflection wraps exceptions thrown inside the called method in
            // InvocationTargetException, so the inner exception is unwrapped to report the real
            // cause.
            if (e instanceof InvocationTargetException) {
                errStr = createJSONObjectException(pageId, methodName,
                    ((InvocationTargetException)e).getTargetException(), key);
                log.error(key + "." + methodName, ((InvocationTargetException)e).getTargetException());
            } else {
                errStr = createJSONObjectException(pageId, methodName, e, key);
                log.error(key + '.' + methodName, e);
            }
            EntityTracer.error(e);
            // 报错的信息暂存异常，用做报错后的异常显示。如果loadData的时候报错，后续再点击的时候，仅显示异常，不再加载。如果后续操作报错，每次都需要加载
            String errPageCacheKey = "invokeAction_errStr";
            // An error stored by an earlier failed loadData is returned instead of the current
            // one.
            String errStrJson = formView.getPageCache().get(errPageCacheKey);
            if (StringUtils.isNotBlank(errStrJson)) {
                errStr = SerializationUtils.fromJsonString(errStrJson, List.class);
                return isShowStackTrace() ? errStr : showError(formView, errStr);
            }
            // Only a loadData failure is stored; failures of other methods are reported each time
            // without being saved.
            if (StringUtils.isNotBlank(methodName) && "loadData".equals(methodName)) {
                formView.getPageCache().put(errPageCacheKey, SerializationUtils.toJsonString(errStr));
            }
            return isShowStackTrace() ? errStr : showError(formView, errStr);
        }
    }

    /**
     * 获取参数中并行请求标识，true-可并行，false-串行
     *
     * @param actionParams 所有预设参数的集合
     * @return 是否可并行请求
     */
    private boolean isParallelRequest(Map<String, Object> actionParams) {
        // Example: Boolean true or the string "true" give true; "yes", null or an absent key give
        // false.
        if (actionParams != null && actionParams.containsKey("parallel")) {
            Object result = actionParams.get("parallel");
            if (result instanceof Boolean) {
                return (Boolean)result;
            } else {
                return result == null ? false : Boolean.parseBoolean(result.toString());
            }
        }
        return false;
    }

    /**
     * 是否是显示完整的Exception堆的情况
     */
    private static boolean isShowStackTrace() {

        // The system property wins; otherwise the public parameter "showstacktrace" is used, cast
        // to Boolean, and false when neither is set.
        String showStackTrace = System.getProperty("exception_showstacktrace");
        if (showStackTrace != null && "true".equals(showStackTrace)) {
            return true;
        }

        // 支持通过公共参数控制显示完整异常栈信息。
        Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
        if (cache != null && cache.size() > 0) {
            Object isShowStackTrace = cache.get("showstacktrace");
            if (isShowStackTrace != null) {
                return (Boolean)isShowStackTrace;
            }
        }

        return false;

    }

    private List<Object> showError(IFormView formView, List<Object> errStr) {
        // Only an error list whose first action is showErrMsg is turned into an error form; any
        // other list is returned unchanged. Web clients get bos_error as a modal, mobile clients
        // or mobile views get bos_error_mobile floating, with the error actions passed as a custom
        // parameter, and the result is the view's actions including that showForm.
        Map errorMap = (Map)errStr.get(0);
        String action = (String)errorMap.get("a");
        if ("showErrMsg".equals(action)) {
            FormShowParameter parameter = new FormShowParameter();
            String client = RequestContext.get().getClient();
            boolean isWeb = !("mobile".equals(client) || (formView instanceof IMobileView));
            String formId = isWeb ? KEY_BOS_ERROR : KEY_BOS_ERROR_MOBILE;
            String subFormId = isWeb ? KEY_ERRORINFO : KEY_ERRORINFO_MOBILE;
            ShowType showType = isWeb ? ShowType.Modal : ShowType.Floating;
            parameter.setFormId(formId);

            parameter.setCustomParam(subFormId, errStr);
            parameter.getOpenStyle().setShowType(showType);
            formView.showForm(parameter);
            return formView.getActionResult();
        }
        return errStr;
    }

    private Map<String, Object> createAuditWarnMsg(String audit) {
        Map<String, Object> jo = new HashMap<>();
        String formName;
        String methodName;
        // Reads the thread's OperationContext, which after a batch holds the last call's form name
        // and method; with no context both are "".
        OperationContext oc = OperationContext.get();
        if (oc != null) {
            formName = oc.getFormName();
            methodName = oc.getOpMethod();
        } else {
            formName = "";
            methodName = "";
        }
        jo.put("msg", String.format(ResManager.loadKDString("%1$s性能审计不达标。方法名:%2$s",
                "FormServiceImpl_4", BOS_MSERVICE_FORM, new Object[0]), formName, methodName));
        jo.put("detail", audit);
        jo.put("messageType", MessageTypes.Default);
        return createAction("showMessage", jo);
    }

    /**
     * @param pageId 当前表单pageid
     * @param key 当前方法所属控件
     * @param methodName 当前方法名
     * @param args 传参
     */
    public String invokeAction(String pageId, String key, String methodName, Object[] args,
        List<Map<String, Object>> postData) {
        try(EntityTraceSpan span = EntityTracer.create(TYPE_FORM_SERVICE, "invokeAction")) {
            if (span.isRealtime()) {
                span.addTag(PAGE_ID, pageId);
                span.addTag("key", key);
                span.addTag(METHOD_NAME, methodName);
                span.addTag("args", args == null ? null : SerializationUtils.toJsonString(args));
                span.addTag("postData", postData == null ? null : SerializationUtils.toJsonString(postData));
                span.fireEvent("invokeAction");
            }
            Locale.setDefault(Locale.CHINA);
            IFormView formView = SessionManager.getCurrent().getView(pageId);
            IFormController srv = formView.getService(IFormController.class);
            String formId = formView.getFormShowParameter().getFormId();
            String appId = formView.getFormShowParameter().getFormConfig().getAppId();
            setOperationContext(appId, formId, formView.getFormShowParameter().getFormName(), methodName, key);
            try {
                srv.postData(postData);
                if (StringUtils.isBlank(key)) {
                    invokeMethod(formView, srv, methodName, args);
                } else {
                    Object ctl = formView.getControl(key);
                    invokeMethod(formView, ctl, methodName, args);
                }
                List<Object> actionResult = formView.getActionResult();
                return SerializationUtils.toJsonString(actionResult);
            } finally {
                srv.destory();
            }
        } catch (Exception e) {
            String errStr = SerializationUtils.toJsonString(createJSONObjectException(pageId, methodName, e, key));
            log.error(errStr, e);
            return errStr;
        }
    }

    /**
     * Returns one openUrl action to auth/logout.do with openStyle "0".
     */
    public List<Object> logOff(String pageId, String sessionid) {
        List<Object> acts = new ArrayList<>();
        Map<String, String> mpURL = new HashMap<>();
        mpURL.put("url", "auth/logout.do");
        mpURL.put("openStyle", "0");
        acts.add(createAction("openUrl", mpURL));
        return acts;
    }

    /**
     * Builds the standard client action map, for example createAction("closeWindow", arg) gives
     * {"a":"closeWindow","p":[arg]}.
     */
    private Map<String, Object> createAction(String actionName, Object arg) {
        Map<String, Object> action = new HashMap<>();
        action.put("a", actionName);
        List<Object> paras = new ArrayList<>(1);
        paras.add(arg);
        action.put("p", paras);
        return action;
    }

    /**
     * Wraps a message in one showConfirm action whose id is timeoutType; that id is what
     * handleLoginOut and handleTimeout look for as the first afterConfirm argument.
     */
    private List<Object> showTimeOutMessage(String msg, String timeoutType) {
        List<Object> acts = new ArrayList<>();
        Map<String, Object> jo = new HashMap<>();
        jo.put("msg", msg);
        jo.put("detail", "");
        jo.put("id", timeoutType);
        jo.put("messageType", MessageTypes.Default);
        jo.put("confirmType", ConfirmTypes.Default.getValue());
        jo.put("button_type", MessageBoxOptions.None.getValue());
        acts.add(createAction("showConfirm", jo));
        return acts;
    }

    /**
     * Reads the stream line by line as UTF-8 and joins the lines with "\n", so the text always
     * ends with a newline and CRLF files come back with LF only. Any failure while reading returns
     * "".
     */
    private String getFile(InputStream in) {
        String content;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = null;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            in.close();
            content = sb.toString();
        } catch (Throwable t) {
            try {
                in.close();
            } catch (IOException e) {
                log.error(e);
            }
            return "";
        }
        try {
            in.close();
        } catch (IOException e) {
            log.error(e);
        }
        return content;
    }

    /**
     * Registers the exception on the transaction response, builds one error action from
     * ExceptionHandler and sets a response header error with the exception message. When the
     * method is "close" a closeWindow action for the page follows, so a failing close still shuts
     * the page: [error, {"a":"closeWindow","p":[{"pageId":id}]}].
     */
    private List<Object> createJSONObjectException(String pageId, String method, Throwable ex, String key) {
        TX.setResponseException(ex);
        List<Object> acts = new ArrayList<>();
        Map<String, Object> action = ExceptionHandler.HandlerErr(ex, key);
        acts.add(action);
        if ("close".equals(method)) {
            // 当前关闭操作如果报错，关闭页面
            Map<String, Object> arg = new HashMap<>();
            arg.put(PAGE_ID, pageId);
            action = new HashMap<>();
            action.put("a", "closeWindow");
            List<Object> paras = new ArrayList<>(1);
            paras.add(arg);
            action.put("p", paras);
            acts.add(action);
        }

        ResponseHeader.get().error(new ErrorCode("FormServiceInvoke/", ex.getMessage()));
        return acts;
    }

    public String yzjChatCallbackAction(Map<String, String> map) {
        String groupId = "";
        if (!StringUtils.isBlank(map.get("groupId"))) {
            groupId = map.get("groupId");
        }
        String formid = "";
        if (!StringUtils.isBlank(map.get("formid"))) {
            formid = map.get("formid");
        }
        String pkid = "";
        if (!StringUtils.isBlank(map.get("pkid"))) {
            pkid = map.get("pkid");
        }
        String eid = "";
        if (!StringUtils.isBlank(map.get("eid"))) {
            eid = map.get("eid");
        }
        String rtn = "{\"data\":\"id=3dsfj7322jfnbg20s3d2\",\"error\": null,\"errorCode\":0,\"success\":true}";
        return rtn;
    }

    /**
     * 获取轻分析的数据
     *
     * @param pageId 当前表单pageid
     * @param key 当前方法所属控件
     */
    public Object getQingDataOfObject(String pageId, String key, int startRow, int limit) {
        String formId = "";
        String appId = "";
        try {
            IFormView formView = SessionManager.getCurrent().getView(pageId);
            formId = formView.getFormShowParameter().getFormId();
            appId = formView.getFormShowParameter().getFormConfig().getAppId();
            setOperationContext(appId, formId, formView.getFormShowParameter().getFormName(), GET_QING_DATA, key);
            if (StringUtils.isBlank(key)) {
                IFormController srv = formView.getService(IFormController.class);
                try {
                    return invokeMethod(formView, srv, GET_QING_DATA, new Object[] { startRow, limit });
                } finally {
                    srv.destory();
                }
            } else {
                Control ctrl = formView.getControl(key);
                if (ctrl instanceof IQingAnalysis) {
                    QingData data = ((IQingAnalysis)ctrl).getQingData(pageId, startRow, limit);
                    return data != null ? data : new QingData();
                } else {
                    return SerializationUtils.toJsonString(CONTROL_WITH_KEY + key + IS_NOT_INSTANCEOF_IQING_ANALYSIS);
                }
            }
        } catch (Exception e) {
            String debugInfo = String.format(ResManager.loadKDString("轻分析取数异常,pageId:%1$s,key:%2$s,startRow:%3$s,limit:%4$s",
                                "FormServiceImpl_5", BOS_MSERVICE_FORM, new Object[0]),
                    pageId, key, startRow, limit);
            log.error(debugInfo, e);
            return SerializationUtils.toJsonString(createJSONObjectException(pageId, GET_QING_DATA, e, ""));
        }
    }

    @Override
    public String getQingCtrlPlugin(String pageId, String ctrKey) {
        if (ctrKey == null || ctrKey.isEmpty()) {
            return "UNKOWN_PLUGIN";
        }
        IFormView formView = SessionManager.getCurrent().getView(pageId);
        Control ctrl = formView.getControl(ctrKey);
        String plugin = null;
        if (ctrl instanceof IQingAnalysis) {
            IQingAnalysis analysis = (IQingAnalysis)ctrl;
            plugin = analysis.getQingDatasourcePlugin();
        }
        if (null == plugin) {
            plugin = "UNKOWN_PLUGIN";
        }
        return plugin;
    }

    @Override
    public Object newQingAnalysisTemplate(String pageId, String ctrlKey) {
        try {
            IFormView formView = SessionManager.getCurrent().getView(pageId);
            String formId = formView.getFormShowParameter().getFormId();
            String appId = formView.getFormShowParameter().getFormConfig().getAppId();
            setOperationContext(appId, formId, formView.getFormShowParameter().getFormName(), "getQingAnalysisTemplate",
                ctrlKey);
            Control ctrl = formView.getControl(ctrlKey);

            if (!(ctrl instanceof IQingAnalysis)) {
                return null;
            }
            return ((IQingAnalysis)ctrl).newTemplate(pageId);

        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Same dispatch as getQingDataOfObject but for column metadata: the controller's
     * getQingColumns when key is blank, otherwise the control's columns, with a JSON text message
     * when the control gives null or is of the wrong type.
     */
    public Object getQingColumnsOfObject(String pageId, String key) {
        try {
            IFormView formView = SessionManager.getCurrent().getView(pageId);
            String formId = formView.getFormShowParameter().getFormId();
            String appId = formView.getFormShowParameter().getFormConfig().getAppId();
            setOperationContext(appId, formId, formView.getFormShowParameter().getFormName(), "getQingColumnsOfObject",
                key);
            if (StringUtils.isBlank(key)) {
                IFormController srv = formView.getService(IFormController.class);
                try {
                    return invokeMethod(formView, srv, "getQingColumns", new Object[0]);
                } finally {
                    srv.destory();
                }
            } else {
                Control ctrl = formView.getControl(key);

                if (ctrl instanceof IQingAnalysis) {
                    QingMeta meta = ((IQingAnalysis)ctrl).getQingColumns(pageId);
                    return meta != null ? meta : SerializationUtils.toJsonString("QingMeta is null at Control " + key);
                } else {
                    return SerializationUtils.toJsonString(CONTROL_WITH_KEY + key + IS_NOT_INSTANCEOF_IQING_ANALYSIS);
                }
            }
        } catch (Exception e) {
            String errStr =
                SerializationUtils.toJsonString(createJSONObjectException(pageId, "getQingColumns", e, ""));
            log.error(e);
            return errStr;
        }
    }

    public String getQingData(String pageId, String key, int startRow, int limit) {
        // Serializes whatever getQingDataOfObject returned, whether data, a message or an error
        // list.
        return SerializationUtils.toJsonString(getQingDataOfObject(pageId, key, startRow, limit));
    }

    @Override
    public String getQingColumns(String pageId, String key) {
        return SerializationUtils.toJsonString(getQingColumnsOfObject(pageId, key));
    }

    @Override
    public String isFilterChanged(String pageId) {
        String formId = "";
        String appId = "";
        try {
            IFormView formView = SessionManager.getCurrent().getView(pageId);
            IFormController srv = formView.getService(IFormController.class);
            formId = formView.getFormShowParameter().getFormId();
            appId = formView.getFormShowParameter().getFormConfig().getAppId();
            setOperationContext(appId, formId, formView.getFormShowParameter().getFormName(), IS_FILTER_CHANGED, "");
            try {
                return SerializationUtils.toJsonString(invokeMethod(formView, srv, IS_FILTER_CHANGED, new Object[0]));
            } finally {
                srv.destory();
            }
        } catch (Exception e) {
            String errStr =
                SerializationUtils.toJsonString(createJSONObjectException(pageId, IS_FILTER_CHANGED, e, ""));
            log.error(errStr, e);
            return errStr;
        }
    }

    @Override
    public void pushAICommand(String aitoken, String userId, String command) {
        if (StringUtils.isBlank(userId)) {
            userId = RequestContext.get().getUserId();
        }
        RequestContext newRc = RequestContext.copyAndSet(RequestContext.get());
        newRc.setGlobalSessionId(aitoken);
        if (StringUtils.isBlank(newRc.getUserId()) && StringUtils.isNotBlank(userId)) {
            newRc.setUserId(userId);
        }
        Map<String, Object> cmd = (Map<String, Object>)SerializationUtils.fromJsonString(command, Map.class);
        Map<String, Object> cmdData = new HashMap<>();
        Map<String, Object> param = cmd.get("para") != null ? (Map<String, Object>)cmd.get("para") : new HashMap<>();
        param.put("userId", userId);
        cmdData.put("actionName", cmd.get("type"));
        cmdData.put("parameter", param);
        AsynMessage asynFormMessage = new AsynMessage();
        asynFormMessage.setBody(SerializationUtils.toJsonString(cmdData));
        asynFormMessage.setMessageType("ai");
        logInfo(String.format(ResManager.loadKDString("将AI命令 推入异步消息-队列    消息体：%s",
                "FormServiceImpl_28", BOS_MSERVICE_FORM, new Object[0]),
            SerializationUtils.toJsonString(asynFormMessage)), "pushAICommand()");
        AsynMessageConsumer asynMessageConsumer = new AsynMessageConsumer();
        asynMessageConsumer.process(asynFormMessage);
    }

    /**
     * Delayed cleanup of one root page scheduled by releaseRootPage; it keeps the caller's
     * RequestContext because it runs later on the timer thread.
     */
    class ReleaseTask extends TimerTask {
        private String rootPageId;

        private RequestContext context;

        public ReleaseTask(RequestContext context, String rootPageId) {
            this.rootPageId = rootPageId;
            this.context = context;
        }

        @Override
        public void run() {
            // The managed-thread wrapper is started before the context is installed and ended in
            // finally, so it is closed even when cleanup fails; failures are only logged.
            ManagedThreadFeature mt = new ManagedThreadFeature();
            try {
                mt.start();
                RequestContext.copyAndSet(this.context);
                // 设置释放操作的上下文
                setReleaseOpContextByPageId(rootPageId);
                // The root is cleared only if it is still marked: getConfigByPageId removes the
                // mark when the page is reopened within the delay, so a reopened page keeps its
                // cache.
                if (RootPageCache.isExistDelayClearPageId(rootPageId)) {
                    // 从集合中删除该pageid，如果该页面在30s内做了刷新操作，则会收到新的pageid，这里清除就只会清除旧的缓存(之前rootpage的延时任务中已将数据清空)，新的缓存不会清除，因为已经删除队列元素了，这样就不会把前端正常页面的缓存清空了.
                    RootPageCache.removeDelayClearPageId(rootPageId);
                    RootPageCache.clearRootCahe(rootPageId);
                }
            } catch (Throwable e) {
                log.error(e);
            } finally {
                mt.end();
            }
        }

    }

    /**
     * 根据pageid设置opcontext上下文对象
     *
     * @param pageId 页面唯一标识
     */
    private void setReleaseOpContextByPageId(String pageId) {
        // Without a cached show parameter the context carries only the op key "release".
        FormShowParameter fs = SessionManager.getCurrent().getFormShowParameter(pageId);
        OperationContext oc = new OperationContext();
        if (fs != null) {
            oc.setAppId(fs.getAppId());
            oc.setFormId(fs.getFormId());
            oc.setFormName(fs.getFormName());
        }
        oc.setOpKey(RELEASE);
        OperationContext.set(oc);
    }

    @Override
    public void releaseRootPage(String rootPageId, boolean byPage) {
        try(EntityTraceSpan span = EntityTracer.create(TYPE_FORM_SERVICE, "releaseRootPage")) {
            span.addTag("rootPageId", rootPageId);
            span.addTag("byPage", String.valueOf(byPage));

            if (Boolean.getBoolean("bos.formaction.releasecheck.enable") && !checkPageSessionOwner(rootPageId)) {//验证页面归属
                return;
            }

            logInfo(String.format("releaseRootPage, rootPageId: %s, byPage: %s", rootPageId, byPage), "releaseRootPage()");
            if (byPage) {
                // 主动点击关闭：立即清除子页面，rootPage自身延时清除
                RootPageCache.clearRootChildrenCahe(rootPageId);
                RootPageCache.addDelayClearPageId(rootPageId);
                releaseRootPageTimer.schedule(new ReleaseTask(RequestContext.get(), rootPageId), 30 * 1000);
            } else {
                // 被动关闭，清除该root及所有子页面
                RootPageCache.clearRootCahe(rootPageId);
            }
        }
    }

    @Override
    public void releaseRootChildrenPage(String pageId) {

        try {
            try(EntityTraceSpan span = EntityTracer.create(TYPE_FORM_SERVICE, "releaseRootChildrenPage")) {
                span.addTag(PAGE_ID, pageId);
                logInfo(String.format("releaseRootChildrenPage, pageId: %s", pageId), "releaseRootChildrenPage()");
                setReleaseOpContextByPageId(pageId);
                RootPageCache.clearPageCache(pageId);
            }
        } catch (Exception e) {
            LogPrintUtil.printExceptionMessage(e,
                    String.format(ResManager.loadKDString("清除子页面失败,pageId: %s .",
                            "FormServiceImpl_20", BOS_MSERVICE_FORM, new Object[0]), pageId));
        }
    }

    public String getThemeCSS(String themeNum) {
        return UserServiceHelper.getThemeCSS(themeNum);
    }

    /**
     * Calls the named public method by reflection inside an audit scope named after the target
     * class, method and form, for example "<class>.loadData@bos_list". The audit scope is closed
     * even when the call throws; exceptions thrown by the called method arrive wrapped in
     * InvocationTargetException.
     */
    private static Object invokeMethod(IFormView formView, Object object, String methodName, Object[] args) throws Exception {
        String serviceName = object.getClass().getName() + '.' + methodName + '@' + formView.getFormShowParameter().getFormId();
        try(Auditable audit = Audit.audit(FUNCTION_AUDIT_NAME + ',' + SERVICE_AUDIT_PREFIX_NAME + serviceName, serviceName, args)) {
            return MethodUtils.invokeMethod(object, methodName, args);
        }
    }

    /**
     * 创建轻量表单和重量表单的通用配置信息，委托调用表单创建的配置
     */
    @Override
    public Map<String, Object> createConfig(FormShowParameter formParameter) {
        // Adds to the base config the saas flag, user ids, appImageUrl and, only when enabled for
        // the account, yzjUrl.
        Map<String, Object> ret = FormConfigFactory.createConfigInCurrentAppService(formParameter);
        Boolean saas = SystemParamServiceImpl.checkIsPrivateCloud(RequestContext.get().getAccountId());
        ret.put("saas", saas);
        ret.put("userId", RequestContext.get().getUserId());
        ret.put("cloudUserId", RequestContext.get().getUid());
        if (SystemParamServiceImpl.isEnableKdWeiBo(RequestContext.get().getAccountId())) {
            ret.put("yzjUrl", SystemParamServiceImpl.getYzjUrl(RequestContext.get().getAccountId()));
        }
        ret.put("appImageUrl", formParameter.getCustomParam("appImageUrl"));
        Object formId = ret.get("formId");
        // 业务对象设计器设置，取自应用参数中的fieldcreateway
        if ("bos_devpn_businessobj".equals(formId) || "ide_formdesigner".equals(formId)) {
            AppParam param = new AppParam();
            param.setAppId("83bfebc800003dac");
            IParameterHelperService paraService =
                ServiceSvcFactory.getService(IParameterHelperService.class);
            long rootOrgId = paraService.getParamRootOrgId();
            param.setOrgId(rootOrgId);
            param.setViewType("15");
            Map<String, Object> devParam = SystemParamServiceHelper.loadAppParameterFromCache(param);
            ret.put("kdesignerRefType", devParam.get("fieldcreateway"));
        }
        if ("bos_modelasset_designer".equals(formId)) {
            ret.put("showTrayMenu", false);
        }
        return ret;
    }

    /**
     * 通知子表单更新父子状态
     */
    @Override
    public List<Object> postChildFormStates(String pageId, List<Map<String, Object>> postDatas) {
        // Posts the parent's state into the child view, updates its model cache and returns its
        // actions; an unknown page gives an empty list.
        IFormView childForm = SessionManager.getCurrent().getView(pageId);
        if (childForm != null) {
            IFormController controller = childForm.getService(IFormController.class);
            controller.postData(postDatas);
            childForm.getModel().updateCache();
            return childForm.getActionResult();
        }
        return new ArrayList<>(0);
    }

    /**
     * @deprecated 调用方建议直接使用OperationResult来获取结果，避免反序列化，提供另外方法invokeOperationFromService作为替代方式
     * @see kd.bos.mservice.form.FormService#invokeResultOperation(java.lang.String, java.lang.String)
     */
    @Deprecated
    public String invokeResultOperation(String pageId, String operation) {
        // Returns the operation result serialized with complex properties included; a missing view
        // throws.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view != null) {
            OperationResult operationResult = view.invokeOperation(operation);
            DataEntitySerializerOption option = new DataEntitySerializerOption();
            option.setIncludeComplexProperty(true);
            return DataEntitySerializer.serializerToString(operationResult, option);
        }
        throw new RuntimeException(pageId + FORM_VIEW_NOT_FIND);
    }

    @Override
    public List<Object> invokeOperation(String pageId, String operation) {
        // Runs the operation and returns only the view's actions; the OperationResult itself is
        // not returned.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view != null) {
            view.invokeOperation(operation);
            return view.getActionResult();
        }
        throw new RuntimeException(pageId + FORM_VIEW_NOT_FIND);
    }

    @Override
    public Map<String, Object> invokeOperationFromService(String pageId, String operation) {
        return invokeOperationFromService(pageId, operation, null);
    }

    @Override
    public Map<String, Object> invokeOperationFromService(String pageId, String operation,
        Map<String, String> variables) {
        // Each variable is copied into a fresh OperateOption before the operation runs.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view != null) {
            OperateOption operationOption = OperateOption.create();
            if (variables != null && variables.size() > 0) {
                Set<Map.Entry<String, String>> entrySet = variables.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    operationOption.setVariableValue(entry.getKey(), entry.getValue());
                }
            }
            // 判断视图是否尚未加载完成
            if (StringUtils.isBlank(view.getPageCache().get("bos_open_done"))) {
                if (!"close".equals(operation)) {
                    String msg = ResManager.loadKDString("页面未加载完成，请等待。",
                        "FormServiceImpl_15", BOS_MSERVICE_FORM, new Object[0]);
                    OperationResult operationResult = new OperationResult();
                    operationResult.setSuccess(false);
                    operationResult.setMessage(msg);
                    logInfo(
                        String.format("Concurrent requests: The page has not completed loading.%s,%s", operation,
                            operationOption),
                        "invokeOperationFromService()");
                    return getOperationResultMap(view, operationResult);
                }
            }
            OperationResult operationResult = view.invokeOperation(operation, operationOption);
            return getOperationResultMap(view, operationResult);
        }
        throw new RuntimeException(pageId + FORM_VIEW_NOT_FIND);
    }

    @NotNull
    private static Map<String, Object> getOperationResultMap(IFormView view, OperationResult operationResult) {
        Map<String, Object> ret = new HashMap<>();
        String resultStr = "";
        if (operationResult != null) {
            DataEntitySerializerOption option = new DataEntitySerializerOption();
            option.setIncludeComplexProperty(true);
            resultStr = DataEntitySerializer.serializerToString(operationResult, option);
        }
        if (view != null) {
            ret.put("actionResult", view.getActionResult());
        } else {
            ret.put("actionResult", "[]");
        }
        ret.put("operationResult", resultStr);
        return ret;
    }

    /**
     * Opens an analysis page from a serialized parameter and returns its page id. A thread read
     * context is opened first and ended on every path: when config creation throws, when it is
     * refused, and in the final finally. A blank control key restores the filter through the
     * controller; otherwise the filter string goes to the analysis control. Either way loadData
     * runs, and any failure is wrapped in a KDException.
     */
    public String createPage(String qingShowParameterString) {
        QingCachedFormParameter qingCachedFormParameter = QingCachedFormParameter.deSerialize(qingShowParameterString);

        // 1.初始化读事务上下文
        DB.beginThreadRead("qing");
        FormShowParameter listShowParameter = qingCachedFormParameter.createFormShowParameter();
        Map<String, Object> items;
        try {
            items = FormConfigFactory.createConfig(listShowParameter);
        } catch (RuntimeException e) {
            DB.endThreadReadWrite();
            throw e;
        }
        if (items.get(CANCEL) != null) {
            log.warn(items.toString());
            DB.endThreadReadWrite();
            throw new KDException(BosErrorCode.methodInvocation, items.get(CANCEL_MESSAGE));
        }
        // The page id comes from the created config, and the view for it is looked up in the
        // current session.
        String pageId = (String)items.get(PAGE_ID);
        IFormView formView = SessionManager.getCurrent().getView(pageId);
        IFormController srv = formView.getService(IFormController.class);
        try {
            if (StringUtils.isBlank(qingCachedFormParameter.getControlKey())) {
                this.invokeMethod(formView, srv, "restoreQingQueryFilterParameter",
                    new Object[] { qingCachedFormParameter });// 恢复过滤参数
                srv.loadData();
            } else {
                Control ctrl = formView.getControl(qingCachedFormParameter.getControlKey());
                if (ctrl instanceof IQingAnalysis) {
                    ((IQingAnalysis)ctrl).setFilterParameter(qingCachedFormParameter.getSerializedFilterString());// 恢复筛选条件
                    srv.loadData();
                } else {
                    throw new KDException(BosErrorCode.beanNotOfRequiredType, SerializationUtils.toJsonString(
                        CONTROL_WITH_KEY + qingCachedFormParameter.getControlKey() + IS_NOT_INSTANCEOF_IQING_ANALYSIS));
                }
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDException(e, BosErrorCode.methodInvocation, e);
        } finally {
            srv.destory();
            // 3.释放线程的DB读写上下文
            DB.endThreadReadWrite();
        }
        return pageId;
    }

    /**
     * Produces the text that createPage reads back: a blank control key returns the controller's
     * filter parameter as text, or "" for null; otherwise a serialized QingCachedFormParameter
     * holding the control's filter and the control key. Errors are logged with the control key and
     * rethrown as KDException.
     */
    public String getQingQueryFilterParameter(String pageId, String controlKey) {
        IFormView formView = SessionManager.getCurrent().getView(pageId);
        IFormController srv = formView.getService(IFormController.class);
        try {
            if (StringUtils.isBlank(controlKey)) {
                Object returnValue = this.invokeMethod(formView, srv, "getQingQueryFilterParameter", new Object[0]);
                return (returnValue == null ? "" : returnValue.toString());
            } else {
                Control ctrl = formView.getControl(controlKey);
                if (ctrl instanceof IQingAnalysis) {
                    QingCachedFormParameter qingCachedFormParameter =
                        formView.getFormShowParameter().createQingCachedFormParameter();
                    qingCachedFormParameter.setSerializedFilterString(((IQingAnalysis)ctrl).getFilterParameter());
                    qingCachedFormParameter.setControlKey(controlKey);
                    return qingCachedFormParameter.serialize();
                } else {
                    return SerializationUtils
                        .toJsonString(CONTROL_WITH_KEY + controlKey + IS_NOT_INSTANCEOF_IQING_ANALYSIS);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage() + ",controlKey:" + controlKey, e);
            throw new KDException(e, BosErrorCode.methodInvocation, e);
        } finally {
            srv.destory();
        }
    }

    public Object getListViewFilterParameter(String pageId) {
        IFormView formView = SessionManager.getCurrent().getView(pageId);
        IFormController srv = formView.getService(IFormController.class);
        try {
            // A null return becomes ""; errors are rethrown as KDException and the controller is
            // always destroyed.
            Object returnValue = this.invokeMethod(formView, srv, "getListViewFilterParameter", new Object[0]);
            return (returnValue == null ? "" : returnValue);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.methodInvocation, e);
        } finally {
            srv.destory();
        }
    }

    @Override
    public Object getQingQueryContext(String pageId) {
        IFormView formView = SessionManager.getCurrent().getView(pageId);
        IFormController srv = formView.getService(IFormController.class);
        try {
            // Same pattern as getListViewFilterParameter for the query context.
            Object returnValue = this.invokeMethod(formView, srv, "getQingQueryContext", new Object[0]);
            return (returnValue == null ? "" : returnValue);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.methodInvocation, e);
        } finally {
            srv.destory();
        }
    }

    /**
     * 根据控制器Id获得控制器版本
     * 
     * @param schemaId 控制器Id
     * @return 控制器版本，找不到时为空串
     */
    @Override
    public String getCustomCtlVersion(String schemaId) {
    	// Reads only the version field from cache for the matching schema id; no match gives "".
    	QFilter filter = new QFilter("schemaid", "=", schemaId);
    	DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache("ide_controlschema",
    			"version",
                new QFilter[] { filter });
    	if (data != null) {
    		return data.getString("version");
    	}

    	return "";
    }

    /**
	 * 自定义控件获取附件文件链接
	 * @param pkId  单据ID
	 * @return 附件信息列表
	 */
    @Override
    public List<Map<String, Object>> getAttachmentUrlsByPkId(String pkId) {
        // A blank id gives an empty list without calling the attachment service; otherwise
        // attachments of the attachmentpanelap panel on ide_controlschema are returned.
        if (StringUtils.isEmpty(pkId)) {
            return Collections.EMPTY_LIST;
        }
        IAttachmentModelProxy attachmentProxyService =
                ServiceFactory.getService(IAttachmentModelProxy.class);
        return attachmentProxyService.getAttachments("ide_controlschema",pkId,"attachmentpanelap");
    }

    @Override
    public boolean checkGuestAccess(String formId) {
        //guest会携带"-1"的userid访问
        if ("-1".equalsIgnoreCase(RequestContext.get().getUserId())) {
            // For a guest, whitelisted forms pass first; otherwise the form's entity must allow
            // anonymous users. Any lookup failure denies access, and every non-guest user gets
            // false.
            if (isGuestWhiteList(formId)) {
                return true;
            }
            try {
                FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
                String entityTypeId = formConfig.getEntityTypeId();
                PermissionControlType permControlType = EntityMetadataCache.getPermissionControlType(entityTypeId);
                if (permControlType != null && permControlType.isAnonymousUserControl()) {
                    return true;
                } else {
                    return false;
                }
            } catch (KDBizException e) {
                log.info(e.getMessage(), e);
                return false;
            } catch (Exception e) {
                log.error(e);
                return false;
            }
        }
        return false;
    }

    /**
     * 判断formid是否在guest访问白名单中
     * @param formId formid
     * @return 是否在白名单中
     */
    private boolean isGuestWhiteList(String formId) {
        // Checks the fixed list, then the tenant property security.meta.guestwhitelist split on
        // commas. Entries are compared exactly, without trimming, so "a, b" lets through "a" and "
        // b" but not "b".
        try (EntityTraceSpan span = EntityTracer.create(TYPE_FORM_SERVICE, "isGuestWhiteList")) {
            if (span.isRealtime()) {
                span.addTag("formId", formId);
            }
            for (String form : guestFormWhiteList) {
                if (form.equals(formId)) {
                    return true;
                }
            }
            String tenantId = RequestContext.get().getTenantId();
            String guestForms = SystemPropertyUtils
                    .getProptyByTenant("security.meta.guestwhitelist", tenantId);
            if (span.isRealtime()) {
                span.addTag("tenantId", tenantId);
                span.addTag("guestForms", guestForms);
            }
            if (StringUtils.isNotBlank(guestForms)) {
                String[] guestFormArray = guestForms.split(",");
                for (String form : guestFormArray) {
                    if (form.equals(formId)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * 校验页面的sessionid和当前会话的sessionid是不是一样
     *
     * @param pageId 表单ID
     * @return true 相等  false 不等
     */
    private boolean checkPageSessionOwner(String pageId) {
        // Looks the view up without plugins; a page with no view counts as owned and returns true.
        SessionManager sm = SessionManager.getCurrent();
        IFormView formView = sm.getViewNoPlugin(pageId);
        if (formView != null) {
            String sessionId = formView.getFormShowParameter().getSessionId();
            if (!RequestContext.get().getGlobalSessionId().equals(sessionId)) {
                return false;
            }
        }
        return true;
    }

    private String showConfigErrMsg(String errorType, String msg) {

        // One showErrMsg action of type 1 with a localized title, the message and the error type,
        // serialized as a list.
        Map<String, Object> clientPageAction = new HashMap<>();
        Map<String, Object> clientActionParas = new HashMap<>();
        List<Object> paras = new ArrayList<>();
        clientPageAction.put("p", paras);
        clientPageAction.put("a", "showErrMsg");
        clientActionParas.put("type", 1);
        clientActionParas.put("errorTitle",
            ResManager.loadKDString("加载失败", "FormServiceImpl_9", BOS_MSERVICE_FORM, new Object[0]));
        clientActionParas.put("errorInfo", msg);
        clientActionParas.put("errorType", errorType);
        paras.add(clientActionParas);
        List<Object> acts = new ArrayList<>();
        acts.add(clientPageAction);

        return SerializationUtils.toJsonString(acts);
    }

    private void addCsrfTokenAction(String csrfToken, List<Object> actionResult) {
        // A blank token adds nothing; otherwise setCsrf is inserted at index 0, ahead of every
        // other action.
        if (StringUtils.isNotBlank(csrfToken)) {
            Map<String, Object> csrfMap = new HashMap<>();
            csrfMap.put("p", csrfToken);
            csrfMap.put("a", "setCsrf");
            actionResult.add(0, csrfMap);
        }
    }

    private boolean isWebAction(Map<String, Object> actionParams) {
        // The "web" value must be a Boolean when present; absent or null means false.
        Object isWeb = actionParams.get("web");
        return isWeb != null && (boolean)isWeb;
    }

    /**
     * 根据parentPageId设置校验权限应用id，主要用于基础资料获取宿主应用来校验字段级权限
     *
     * @param params 传入的参数集合
     */
    private void setCheckRightAppIdByParentPageId(Map<String, Object> params) {
        // Fills checkRightAppId from the parent page only when none of appId, appid, app or
        // checkRightAppId was given and parentPageId is set. Example: parentPageId "p1" whose view
        // has app id "a1" adds checkRightAppId "a1"; a parent with a blank app id adds nothing.
        String parentPageId = params.get("parentPageId") == null ? "" : (String)params.get("parentPageId");
        if (StringUtils.isBlank(params.get("appId"))
                && StringUtils.isBlank(params.get("appid"))
                && StringUtils.isBlank(params.get("app"))
                && StringUtils.isBlank(params.get("checkRightAppId"))
                && StringUtils.isNotBlank(parentPageId)) {
            IFormView parentView = SessionManager.getCurrent().getView(parentPageId);
            if (parentView != null && parentView.getFormShowParameter() != null
                    && StringUtils.isNotBlank(parentView.getFormShowParameter().getAppId())) {
                params.put("checkRightAppId", parentView.getFormShowParameter().getAppId());
            }
        }
    }

    /**
     * 封装的信息日志
     *
     * @param content 内容
     * @param method 方法名称
     */
    private void logInfo(String content, String method) {
        // Prefixes the method name, for example "method getAppId(): formid:..".
        log.info(String.format("method %s: %s", method, content));
    }

    /**
     * 封装的警告日志
     *
     * @param content 内容
     * @param method 方法名称
     */
    private void logWarn(String content, String method) {
        log.warn(String.format("method %s: %s", method, content));
    }

    @Override
    public String getListSelectedRows(String pageId) {
        // Only list views with at least one selected row return their rows as JSON; any other case
        // returns "[]".
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view instanceof AbstractListView) {
            ListSelectedRowCollection selectedRows = ((AbstractListView) view).getSelectedRows();
            if (!selectedRows.isEmpty()) {
                return SerializationUtils.toJsonString(selectedRows);
            }
        }
        return "[]";
    }
}
