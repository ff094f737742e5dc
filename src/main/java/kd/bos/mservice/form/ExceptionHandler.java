/*
 * Turns an exception raised while serving a form request into a client action map for the front
 * end, and reports each handled error through AuditReports. HandlerErr hands off to loadData,
 * which strips reflection wrappers and causes that repeat the same message, then builds a map
 * whose "a" entry names the client action and whose "p" entry is a list holding one parameter map.
 * For KD exceptions, setErrorShowNotiMsgOrErrMes picks a notification or an error dialog from the
 * error code. SetExceptionErrorInfo adds the title and detail text, and reportException reads
 * those two entries back for the audit report.
 */
package kd.bos.mservice.form;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.audit.exception.report.AuditReports;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.privacy.PrivacyDataConstant;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.rule.BRErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.exception.XDBErrorCode;
import kd.bos.form.MessageTypes;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logging.logback.report.ReportObject;
import kd.bos.param.ParameterReader;

/** 
* 异常处理
*/
public class ExceptionHandler {

	private static final Log log = LogFactory.getLog(ExceptionHandler.class);

	public static Map<String, Object> HandlerErr(Throwable ex, String key)  {
		return loadData(ex, key);
	}

	private static ThreadLocal<String> formName = new ThreadLocal<>();

	public static void setFormName(String name) {
		formName.set(name);
	}

	public static void LoggerErr(RuntimeException Ex) {

	}

	/**
	 * Each branch below gives ClientPageAction the same shape, {"a": action, "p":
	 * [ClientActionParas]}, and reportException always runs last on ClientActionParas.
	 */
	private static Map<String, Object> loadData(Throwable Ex, String key){
		Map<String, Object> ClientPageAction = null;
		Map<String, Object> ClientActionParas = null;

		// unwrap reflection wrappers, then causes that only repeat the same message
		for(; Ex instanceof InvocationTargetException; Ex = ((InvocationTargetException) Ex).getTargetException());
		// Walks down the cause chain while the message is null or equal to the cause's message.
		// For example, RuntimeException("x") caused by KDException("x") ends on the KDException,
		// while RuntimeException("y") caused by KDException("x") stays on the outer exception.
		while (Ex.getCause() != null) {
			String msg = Ex.getMessage();
			if (msg == null) {
				Ex = Ex.getCause();
				continue;
			}
			String superMsg = Ex.getCause().getMessage();
			if (!msg.equals(superMsg)) {
				break;
			}
			Ex = Ex.getCause();
		}
		// Business exceptions become a type 1 notification showing their own message.
		// SetExceptionErrorInfo is never called here, so errorTitle and errorInfo stay unset and
		// reach the report as null.
		if (Ex instanceof KDBizException) {
			KDException KDEx = ((KDException) Ex);
			ClientPageAction = new HashMap<String, Object>();
			List<Object> paras = new ArrayList<Object>();
			ClientPageAction.put("p", paras);
			ClientActionParas = new HashMap<String, Object>();
			ClientPageAction.put("a", "ShowNotificationMsg");
			ClientActionParas.put("type", 1);
			ClientActionParas.put("content", KDEx.getMessage());
			paras.add(ClientActionParas);
			
			
			// Rule error codes switch the action to showMessage with a localized title and the
			// exception text as detail. The earlier type and content entries stay in the map.
			if (BRErrorCode.isBRErrorCode(KDEx.getErrorCode())) {
				ClientPageAction.put("a", "showMessage");
				ClientActionParas.put("msg", ResManager.loadKDString("规则执行出错","ExceptionHandler_04","bos-mservice-form",new Object[0]));
				ClientActionParas.put("detail", KDEx.getMessage());
				ClientActionParas.put("messageType", MessageTypes.Business);
			}
		} else if (Ex instanceof KDException) {
			KDException KDEx = ((KDException) Ex);
			ClientPageAction = new HashMap<String, Object>();
			List<Object> paras = new ArrayList<Object>();
			ClientPageAction.put("p", paras);
			ClientActionParas = new HashMap<String, Object>();
			
			setErrorShowNotiMsgOrErrMes(KDEx, ClientPageAction, ClientActionParas, log);
			SetExceptionErrorInfo(Ex, key, ClientActionParas);
			paras.add(ClientActionParas);
		} else if ((Ex instanceof RuntimeException || Ex instanceof SQLException) && (Ex.getCause() instanceof KDException)) {
			KDException KDEx = (KDException) Ex.getCause();
			ClientPageAction = new HashMap<>();
			List<Object> paras = new ArrayList<>();
			ClientPageAction.put("p", paras);
			ClientActionParas = new HashMap<>();
			
			setErrorShowNotiMsgOrErrMes(KDEx, ClientPageAction, ClientActionParas, log);
			SetExceptionErrorInfo(Ex, key, ClientActionParas);
			paras.add(ClientActionParas);
		} else if (Ex instanceof SQLException && (Ex.getCause() instanceof SQLException)
				&& (Ex.getCause().getCause() instanceof KDException)) {
			// Covers an SQLException wrapping a second SQLException whose cause is the
			// KDException, two levels down.
			KDException KDEx = (KDException) Ex.getCause().getCause();
			ClientPageAction = new HashMap<>();
			List<Object> paras = new ArrayList<>();
			ClientPageAction.put("p", paras);
			ClientActionParas = new HashMap<>();
			
			setErrorShowNotiMsgOrErrMes(KDEx, ClientPageAction, ClientActionParas, log);
			SetExceptionErrorInfo(Ex, key, ClientActionParas);
			paras.add(ClientActionParas);
		} else {
			// Any other exception gets the generic error dialog with full error info.
			ClientPageAction = new HashMap<>();
			List<Object> paras = new ArrayList<>();
			ClientPageAction.put("p", paras);
			ClientActionParas = new HashMap<>();
			ClientPageAction.put("a", "showErrMsg");

			SetExceptionErrorInfo(Ex, key, ClientActionParas);
			paras.add(ClientActionParas);
		}
		reportException(ClientActionParas);

		return ClientPageAction;
	}

	/**
	 * Known XDB and privacy codes become a type 1 notification and are logged at error level with
	 * the exception. Any other code, and a null code, falls back to showErrMsg with nothing logged
	 * here.
	 */
	private static void setErrorShowNotiMsgOrErrMes(KDException kdEx, Map<String, Object> clientPageAction, Map<String, Object> clientActionParas, Log log) {

		ErrorCode errorCode = kdEx.getErrorCode();
		if (errorCode != null) {
			String message = errorCode.getMessage();
			// Shows a fixed localized message saying form reads and writes are locked until
			// horizontal table splitting finishes.
			if (errorCode.equals(XDBErrorCode.xdbSqlRWTimeOut)) {
				clientPageAction.put("a", "ShowNotificationMsg");
				clientActionParas.put("type", 1);
				clientActionParas.put("content", ResManager.loadKDString("正在进行水平分表操作，表单读写已被锁定，请等待水平分表完成。","ExceptionHandler_3","bos-mservice-form",new Object[0]));
				log.error(message, kdEx);
			} else if (XDBErrorCode.xdbMultiDBWrited.equals(errorCode)) {
				clientPageAction.put("a", "ShowNotificationMsg");
				clientActionParas.put("type", 1);
				clientActionParas.put("content", ResManager.loadKDString("操作失败，当前操作在事务中跨库写入数据，详情请查看日志。","ExceptionHandler_4","bos-mservice-form",new Object[0]));
				log.error(message, kdEx);
			} else if(errorCode.equals(XDBErrorCode.xdbDeleteShardingColumn) 
					|| errorCode.equals(XDBErrorCode.xdbUpdateShardingColumn)
					|| errorCode.equals(XDBErrorCode.xdbRenameTable) 
					|| errorCode.equals(XDBErrorCode.xdbDeleteShardingTable) 
					||"bos.orm.read.dataNotExist".equals(errorCode.getCode())) {
				// Sharding-column, rename and sharding-table codes, plus the ORM data-not-exist
				// code (matched by code string), show the error code's own message.
				clientPageAction.put("a", "ShowNotificationMsg");
				clientActionParas.put("type", 1);
				clientActionParas.put("content", message);
				log.error(message, kdEx);
			} else if(PrivacyDataConstant.WARNCODE.equals(errorCode)) {
				// Privacy warnings show the exception's message rather than the code's message.
				clientPageAction.put("a", "ShowNotificationMsg");
				clientActionParas.put("type", 1);
				clientActionParas.put("content", kdEx.getMessage());
				log.error(message, kdEx);
			} else {
				clientPageAction.put("a", "showErrMsg");
			}
		} else {
			clientPageAction.put("a", "showErrMsg");
		}
	}

	/**
	 * Resolves the account of the current request. Returns "" when no account is found, so the
	 * report tag is never null.
	 */
	private static String getAccountName() {
		Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		if (account != null) {
			return account.getAccountName();
		}
		return "";
	}

	/**
	 * Builds the audit record from the request account, the title and detail written by
	 * SetExceptionErrorInfo, and the runtime version. Operation tags (app, form, op key, method)
	 * are added only when an OperationContext exists on this thread.
	 */
	private static void reportException(Map<String, Object> ClientActionParas) {
		ReportObject reportObject = new ReportObject();
		reportObject.tag("acctname", getAccountName());
		reportObject.tag("errormsg", (String)ClientActionParas.get("errorTitle"));
		reportObject.tag("stack", (String)ClientActionParas.get("errorInfo"));
		reportObject.tag("ver",BOSRuntime.getVersion());
		
		OperationContext oc = OperationContext.get();
		if (oc != null) {
			reportObject.tag("appid", oc.getAppId());
			reportObject.tag("formid", oc.getFormId());
			reportObject.tag("formname", oc.getFormName());
			reportObject.tag("opkey", oc.getOpKey());
			reportObject.tag("methodname", oc.getOpMethod());
		}

		AuditReports.report(false, reportObject);
	}

	/**
	 * Detail text holds key, trace id, instance id and a localized timestamp, with the printed
	 * stack trace appended only when isShowStackTrace allows it. The title joins the app name and
	 * the message, e.g. "app1:Timeout".
	 */
	private static void SetExceptionErrorInfo(Throwable Ex, String key, Map<String, Object> ClientActionParas) {
		StringBuilder oSB = new StringBuilder();

		oSB.append("\r\nKey: ").append(key).append("\r\n");
		oSB.append("TraceId：").append(RequestContext.get().getTraceId()).append("\r\n");
		oSB.append("Instance：").append(Instance.getInstanceId()).append("\r\n");

		oSB.append(ResManager.loadKDString("发生时间：","ExceptionHandler_0","bos-mservice-form",new Object[0])).append(new Date().toString()).append("\r\n");
		if(isShowStackTrace()){
			oSB.append("===================================================\r\n");
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			Ex.printStackTrace(pw);

			oSB.append(ResManager.loadKDString("调用堆栈：","ExceptionHandler_1","bos-mservice-form",new Object[0])).append("\r\n");
			oSB.append(sw.getBuffer().toString()).append("\r\n");
		}

		ClientActionParas.put("errorTitle", Instance.getAppName() + ":" + Ex.getMessage());
		ClientActionParas.put("errorInfo", oSB.toString());
	}

	/**
	 * The system property wins only when it is exactly "true". Otherwise the cached public
	 * parameter "showstacktrace" decides, and the default is false when the cache is null, empty
	 * or lacks that entry.
	 */
	private static boolean isShowStackTrace() {
		String showStackTrace = System.getProperty("exception_showstacktrace");
		if (showStackTrace != null && "true".equals(showStackTrace)) {
			return true;
		}
		Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
		if (cache != null && cache.size() > 0) {
			Object isShowStackTrace = cache.get("showstacktrace");
			if (isShowStackTrace != null) {
				return (Boolean) isShowStackTrace;
			}
		}
		return false;
	}
}
