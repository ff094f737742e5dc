/*
 * Deploys an application's upgrade package content and runs the gray (canary) release lifecycle
 * for an app group. deployByAppId reads a category bitmask and runs the script, preset-data XML,
 * metadata and hot-swap jar steps in that order. The script and XML steps share one list of
 * already executed file names. When an app group is set on the model the deploy counts as gray:
 * .card and .sch files are skipped, super metadata and gray records are written, and rebuilds
 * target that group. releaseGray and stopGray later finish or abandon that gray deploy by walking
 * a stored status code, then save a DeployInfo record and, on success, stop the scheduler's gray
 * config.
 */
package kd.bos.service.upgrade.deploy;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.gray.GrayAppInfo;
import kd.bos.entity.gray.GrayInfo;
import kd.bos.entity.gray.MetaGrayInfo;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.BuildFormDesignMeta;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.dao.MetaRebuilder;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployParameter;
import kd.bos.metadata.deploy.MetaDeploy;
import kd.bos.metadata.deploy.gray.GrayDeployMetadataWriter;
import kd.bos.metadata.devportal.AppDesignMetaReader;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metagray.MetaGrayService;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.mservice.print.param.PrintDeployFile;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessFile;
import kd.bos.schedule.deploy.IScheduleDeployService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataServiceImpl;
import kd.bos.service.upgrade.AbsractVersion;
import kd.bos.service.upgrade.DeployPackageInfo;
import kd.bos.service.upgrade.after.DeployPackageApp;
import kd.bos.service.upgrade.deploy.extplugin.DefDeployMetaSubPlugin;
import kd.bos.service.upgrade.deploy.extplugin.DeployBeforeArgs;
import kd.bos.service.upgrade.deploy.extplugin.IDeployMetaSubPlugin;
import kd.bos.service.upgrade.deploy.extplugin.IPluginProxyUtil;
import kd.bos.service.upgrade.deploy.extplugin.PluginProxyImpl;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.DeployScriptInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.sqlscript.PreInsDataScriptWriter;
import kd.bos.upgrade.ExtJarApi;
import kd.bos.util.ExceptionUtils;

/**
 * Holds only the plugin proxy factory as its own state. The app group, locale id, progress and
 * rebuildFailErrorLevel come from DeplayDataModelBase, through getAppGroup, setAppGroup,
 * getLocaleId, setProgress and that field.
 */
public class DeployDataModel extends DeplayDataModelBase {

	private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

	private static final String ERROR = "error";

	private static final String FAILED = "failed";

	/**
	 * RESULT and MESSAGE are the keys of the map that releaseGray and stopGray return. RESULT
	 * holds "1" for success, "0" for failure and "5" for a refused call or a partly finished
	 * release. MESSAGE holds the text of the last stage reached.
	 */
	private static final String RESULT = "result";

	private static final String ERROR_INFO = "errorInfo";

	private static final String MESSAGE = "message";
	/**
	 * Like a blank locale, this locale id makes deployDym read stored versions from the base
	 * metadata table rather than the localized one.
	 */
	private static final String ZH_CN = "zh_CN";

	/**
	 * Builds the PluginProxy that deployDym uses to run beforeDeploy on extension plugins, with
	 * DefDeployMetaSubPlugin as the default implementation.
	 */
	private IPluginProxyUtil pluginProxyUtil = new PluginProxyImpl();

	@Override
	public boolean checkVer(AbsractVersion deployingVer) {
		// The && short-circuits, so checkRely is only evaluated when checkVer passes.
		if (deployingVer.checkVer() && deployingVer.checkRely()) {
			return true;
		}
		return false;
	}

	@Override
	public void deployByAppId(DeployAppInfo appInfo, DeployResult result, int category) throws IOException {
		// Version label used in the logs, for example ver 1.2 and iteration 3 give "1.2.3".
		String fullVer = String.format("%s.%s", appInfo.getVer(), appInfo.getDeployInfo().getIteration());
		DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Package,
				String.format("begin deploy app %s  ...", appInfo.getName()));
		List<String> existSqlFile = new ArrayList<>(10);
		// The executed-script lookup only runs when there are script or XML files, because
		// deployScript and deployXml are the only readers of existSqlFile. Its elapsed time in
		// milliseconds is logged.
		if (!appInfo.getScriptInfoList().isEmpty() || !appInfo.getXmlFileList().isEmpty()) {
			long start = new Date().getTime();
			existSqlFile.addAll(DeployScriptInfo.existScript(appInfo));
			long end = new Date().getTime();
			long cost = end - start;
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym,
					String.format(ResManager.loadKDString("查询应用%1$s下脚本执行记录耗时:%2$s.", "DeployDataModel_0", BOS_MSERVICE_FORM),
							appInfo.getName(), cost));
		}

		// A big table package runs the script step alone, whatever bits category carries.
		if (isBigTablePack()) {// 大表补丁之外的都忽略
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym,
					String.format(ResManager.loadKDString("执行应用%s大表补丁.", "DeployDataModel_1", BOS_MSERVICE_FORM),
					appInfo.getName()));
			deployScript(appInfo, category, result, existSqlFile);
		} else {

			// category is a bitmask where 0 selects every step. Bits 2, 8 and 16 select scripts, 4
			// selects XML data, 1 selects metadata and 32 selects jars. For example, category 5
			// (1|4) runs deployXml and then deployDym. Steps always run in this fixed order.
			if (category == 0 || ((category & 2) == 2) || ((category & 8) == 8) || ((category & 16) == 16)) {
				deployScript(appInfo, category, result, existSqlFile);
			}

			if (category == 0 || ((category & 4) == 4)) {
				deployXml(appInfo, result, existSqlFile);
			}

			if (category == 0 || ((category & 1) == 1)) {
				deployDym(appInfo, result);
			}

			if (category == 0 || ((category & 32) == 32)) {
				deployJar(appInfo, result);
			}
		}
		// Progress is set to complete even when steps recorded errors, because failures are
		// reported through result and the deploy info instead.
		appInfo.setProgVal(new BigDecimal(1));
		DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Package,
				String.format("end deploy app %s.", appInfo.getName()));
	}

	/**
	 * 启用指定appGroup灰度
	 *
	 * @param deployParam
	 */
	public Map<String, Object> releaseGray(final DeployParam deployParam) {
		String appGroup = deployParam.getAppGroup();
		// The group must be stored on the shared model first, because executeReleaseGray reads it
		// back with getAppGroup.
		setAppGroup(appGroup);
		DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
				String.format("Release Gray %s begin...", appGroup));
		Map<String, Object> retMap = executeReleaseGray(deployParam);
		DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
				String.format("Release Gray %s end.", appGroup));

		DeployInfo deployInfo = createDeployInfo(deployParam);
		deployInfo.setDescription("release gray");
		// Maps the outcome to the deploy record. "1" stores '1' and "0" stores '0'. Anything else,
		// including "5" from a refused repeat call or a releaseGrayInfo failure, stores '5'.
		String result = (String) retMap.get(RESULT);

		boolean clearSchGrayConfig = false;
		if ("1".equals(result)) {
			// 成功
			deployInfo.setResult('1');
			clearSchGrayConfig = true;
		} else if ("0".equals(result)) {
			// 失败
			deployInfo.setResult('0');
		} else {
			// 错误
			deployInfo.setResult('5');
		}

		// The scheduler's gray config for the group is stopped only on a full "1" result and is
		// left untouched after a partial or refused release.
		if (clearSchGrayConfig) {
			Map<String, Object> params = new HashMap<String, Object>(3);
			params.put("group", appGroup);
			ScheduleServiceHelper.stopGray(params);
		}

		// The record is saved for every outcome, with the task id as its id and the app group in
		// its name.
		DeployPackageInfo.saveDeployInfo(deployInfo, DeployInfo.class);

		return retMap;
	}

	private Map<String, Object> executeReleaseGray(final DeployParam deployParam) {

		Map<String, Object> map = new HashMap<String, Object>();
		// Starts as success. Every failing stage overwrites RESULT and returns at once.
		map.put(RESULT, "1");

		String appGroup = getAppGroup();
		MetaGrayService mgs = new MetaGrayService();
		GrayInfo currentGrayInfo = mgs.getGrayInfo(appGroup);
		String grayInfoStatus = "0"; // 灰度未初始化时，默认为状态0
		if (currentGrayInfo != null) {
			grayInfoStatus = currentGrayInfo.getReleaseStatus();
		}

		DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
				"status:" + grayInfoStatus);
		// Status "1" is terminal, and "9" (stopped) has nothing left to release. A repeat call is
		// reported as result "5", not as a failure.
		if ("1".equals(grayInfoStatus) || "9".equals(grayInfoStatus)) {
			// 灰度已结束，不能重复结束
			map.put(RESULT, "5");
			map.put(MESSAGE, ResManager.loadKDString("灰度已结束，不能重复结束。", "DeployDataModel_2", BOS_MSERVICE_FORM));
			DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
					ResManager.loadKDString("灰度已结束，不能重复结束.", "DeployDataModel_3", BOS_MSERVICE_FORM));
			return map;
		}

		// 0 未启用
		// 1 结束
		// 2 元数据更新完成
		// 3 清理缓存完成
		// 4 删表完成
		GrayDeployMetadataWriter writer = new GrayDeployMetadataWriter(appGroup);
		// Stages run as a chain 0→2→3→4→1 within one call. Each stage records its new status
		// through updateGrayInfoStatus before the next stage starts, so a call after a failure
		// begins at the stage after the last recorded status. Stage 0 writes the gray metadata
		// back through GrayDeployMetadataWriter.releaseGray.
		if ("0".equals(grayInfoStatus)) {
			try {
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
						"releaseGray begin ...");
				writer.releaseGray();
				grayInfoStatus = "2";
				mgs.updateGrayInfoStatus(appGroup, "2");
				map.put(MESSAGE, "releaseGray finish");
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
						"releaseGray finish, status:STATUS_METAUPDATED.");
			} catch (Exception e) {
				map.put(RESULT, "0");
				String err = String.format("releaseGray failed, error: %s", getErrorMsg(e));
				map.put(MESSAGE, err);
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, err);
				return map;
			}
		}

		// Stage 2 clears caches. The gray group's form metas are read first. Then the native
		// defaultGroup subforms of the master gray forms are rebuilt.
		if ("2".equals(grayInfoStatus)) {
			try {
				MetaRebuilder mr = new MetaRebuilder(appGroup);
				List<BuildFormDesignMeta> metas = mr.getAllRebuildFormDesignMeta();

				// 重建灰度主表单的子表单
				MetaRebuilder nativeMr = new MetaRebuilder("defaultGroup");
				List<String> rebuildMetaIds = new ArrayList<>(mgs.getMasterMetaGrayInfoByGroup(appGroup).size());
				for (MetaGrayInfo meta : mgs.getMasterMetaGrayInfoByGroup(appGroup)) {
					rebuildMetaIds.add(meta.getId());
				}
				// The native rebuilder returns the masters together with their dependent forms.
				// The loop below drops the master ids so that only subforms are rebuilt.
				List<BuildFormDesignMeta> nativeMetas = nativeMr.getRebuildFormDesignMeta(rebuildMetaIds);
				List<String> graySubMetaIds = new ArrayList<>(nativeMetas.size());
				for (BuildFormDesignMeta meta : nativeMetas) {
					// 排除灰度主表单本身
					if (!rebuildMetaIds.contains(meta.getId())) {
						graySubMetaIds.add(meta.getId());
					}
				}
				// A failed child rebuild is only logged. The stage still clears caches and moves
				// on to status 3.
				try {
					MetadataServiceImpl metaImpl = new MetadataServiceImpl();
					Map<String, Object> rebuildResult = metaImpl.rebuildRunTimeFormMetas(graySubMetaIds);
					DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
							"rebuild child meta success, result:" + JSON.toJSONString(rebuildResult, true));
				} catch (Exception e) {
					DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
							"rebuild child meta failed,:" + getErrorMsg(e));
				}

				List<GrayAppInfo> appInfos = mgs.getGrayAppInfo(getAppGroup());
				// Caches are cleared under defaultGroup using the gray group's form list and app
				// list. A null list skips its step.
				if (metas != null) {
					clearMetaCache("defaultGroup", metas);
					DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
							"clear metaCache:" + metas.size());
				}
				if (appInfos != null) {
					clearAppCache("defaultGroup", appInfos);
					DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
							"clear appCache:" + appInfos.size());
				}

				// Permission caches are cleared in full, not per form.
				clearPermCache();
				grayInfoStatus = "3";
				mgs.updateGrayInfoStatus(appGroup, "3");
				map.put(MESSAGE, "clearCache finish");
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
						"clearCache finish");
			} catch (Exception e) {
				map.put(RESULT, "0");
				String err = String.format("releaseGray finish,clearcache failed, error: %s", getErrorMsg(e));
				map.put(MESSAGE, err);
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, err);
				return map;
			}
		}

		// Stage 3 drops the gray tables. Status 4 is written before removeGrayMeta, so a retry
		// after a failure in removeGrayMeta goes straight to releaseGrayInfo.
		if ("3".equals(grayInfoStatus)) {
			try {
				writer.dropGrayTable();
				grayInfoStatus = "4";
				mgs.updateGrayInfoStatus(appGroup, "4");

				mgs.removeGrayMeta(appGroup);
				map.put(MESSAGE, "dropTable finish");
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
						"dropTable finish");
			} catch (Exception e) {
				map.put(RESULT, "0");
				String err = String.format("dropTable failed, error: %s", getErrorMsg(e));
				map.put(MESSAGE, err);
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, err);
				return map;
			}
		}

		// A status other than 0, 2, 3 or 4 that gets past the early exit skips every stage and
		// still ends here with RESULT "1".
		try {
			if ("4".equals(grayInfoStatus)) {
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
						"release grayinfo. status:" + grayInfoStatus);
				mgs.releaseGrayInfo(appGroup);
				grayInfoStatus = "1";
			}
			map.put(MESSAGE, "release grayinfo finish");
			DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
					"release grayinfo finish");
		} catch (Exception e) {
			// A failure here returns "5" rather than "0", because the metadata update and the
			// table drop have already finished.
			map.put(RESULT, "5");
			String err = String.format("releaseGray and dropTable finish, releaseGrayInfo failed, error: %s",
					getErrorMsg(e));
			map.put(MESSAGE, err);
			DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, err);
			return map;
		}
		return map;
	}

	/**
	 * 结束指定appGroup灰度
	 * 
	 * @param deployParam
	 */
	public Map<String, Object> stopGray(DeployParam deployParam) {
		String appGroup = deployParam.getAppGroup();
		// As in releaseGray, the group is set on the shared model first, because executeStopGray
		// reads it with getAppGroup.
		setAppGroup(appGroup);
		DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
				String.format("stop Gray %s begin...", appGroup));
		Map<String, Object> retMap = executeStopGray(deployParam);
		DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
				String.format("stop Gray %s end.", appGroup));

		DeployInfo deployInfo = createDeployInfo(deployParam);
		deployInfo.setDescription("stop gray");
		String result = (String) retMap.get(RESULT);

		// Uses the same result mapping as releaseGray. Only "1" stops the scheduler's gray config,
		// and the record is saved either way.
		boolean clearSchGrayConfig = false;
		if ("1".equals(result)) {
			// 成功
			deployInfo.setResult('1');
			clearSchGrayConfig = true;
		} else if ("0".equals(result)) {
			// 失败
			deployInfo.setResult('0');
		} else {
			// 错误
			deployInfo.setResult('5');
		}

		if (clearSchGrayConfig) {
			Map<String, Object> params = new HashMap<String, Object>(3);
			params.put("group", appGroup);
			ScheduleServiceHelper.stopGray(params);
		}

		DeployPackageInfo.saveDeployInfo(deployInfo, DeployInfo.class);

		return retMap;
	}

	public void dropGrayBackTable(Map<String, Object> param) {
		// The group comes from getAppGroup, so it is whichever group was last set on this model.
		GrayDeployMetadataWriter writer = new GrayDeployMetadataWriter(getAppGroup());
		writer.dropGrayBackTable();
	}

	private Map<String, Object> executeStopGray(DeployParam deployParam) {
		Map<String, Object> map = new HashMap<String, Object>();
		String appGroup = getAppGroup();

		MetaGrayService mgs = new MetaGrayService();
		GrayInfo currentGrayInfo = mgs.getGrayInfo(appGroup);

		String grayInfoStatus = "0"; // 灰度未初始化时，默认为状态0
		if (currentGrayInfo != null) {
			grayInfoStatus = currentGrayInfo.getReleaseStatus();
		}

		// Stopping is allowed only from status 0, which saveGrayMetaInfo writes after a gray
		// deploy, or from status 9, so a repeated stop runs again. Status 1 and the mid-release
		// statuses 2 to 4 are refused with "5".
		if ("1".equals(grayInfoStatus)) {
			// 灰度已结束，不能终止
			map.put(RESULT, "5");
			map.put(MESSAGE, ResManager.loadKDString("灰度已结束，不能终止。", "DeployDataModel_4", BOS_MSERVICE_FORM));
			DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
					ResManager.loadKDString("灰度已结束，不能终止。", "DeployDataModel_4", BOS_MSERVICE_FORM));
			return map;
		}
		if (!"0".equals(grayInfoStatus) && !"9".equals(grayInfoStatus)) {
			// 灰度数据已更新，不能终止灰度。
			map.put(RESULT, "5");
			map.put(MESSAGE, ResManager.loadKDString("灰度数据已更新，不能终止灰度。", "DeployDataModel_5", BOS_MSERVICE_FORM));
			DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
					ResManager.loadKDString("灰度数据已更新，不能终止灰度。", "DeployDataModel_5", BOS_MSERVICE_FORM));
			return map;
		}

		DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
				"status:" + grayInfoStatus);
		GrayDeployMetadataWriter writer = new GrayDeployMetadataWriter(appGroup);
		try {
			MetaRebuilder mr = new MetaRebuilder(appGroup);
			List<BuildFormDesignMeta> metas = null;

			// Form metas are read only when the group's T_META_FORM_<appGroup> table exists.
			// Otherwise metas stays null and the form cache step is skipped.
			if (DB.exitsTable(DBRoute.meta, "T_META_FORM_" + appGroup)) {
				metas = mr.getAllRebuildFormDesignMeta();
			}

			List<GrayAppInfo> appInfos = mgs.getGrayAppInfo(getAppGroup());
			if (metas != null) {
				clearMetaCache("defaultGroup", metas);
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
						"clear metaCache:" + metas.size());
			}
			if (appInfos != null) {
				clearAppCache("defaultGroup", appInfos);
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
						"clear appCache:" + appInfos.size());
			}

			// Gray metadata records are removed before the table drop, so they are already gone if
			// the drop then fails.
			mgs.removeGrayMeta(appGroup);
			try {
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
						"removeGrayMeta finish");
				writer.dropGrayTable();
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
						"dropGrayTable finish");
			} catch (Exception e) {
				// A failed drop is swallowed only when the tenant property
				// deploy.stopgray.ignoreerror parses as true (for example "true" or "TRUE"). A
				// blank or any other value rethrows to the outer catch, which returns "0" without
				// writing status 9.
				String tenantId = RequestContext.get().getTenantId();
				String ignoreError = SystemPropertyUtils.getProptyByTenant("deploy.stopgray.ignoreerror", tenantId);
				if (StringUtils.isBlank(ignoreError) || !Boolean.parseBoolean(ignoreError)) {
					throw e;
				}
			}

			// 结束成功
			mgs.updateGrayInfoStatus(appGroup, "9");
			DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
					"update grayinfo status finish");
		} catch (Exception e) {
			map.put(RESULT, "0");
			String err = String.format("stop gray failed, error: %s", getErrorMsg(e));
			map.put(MESSAGE, err);
			DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, err);
			return map;
		}
		map.put(RESULT, "1");
		map.put(MESSAGE, "stop gray finish");
		DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, "stop gray finish");
		return map;
	}

	private void deployJar(DeployAppInfo appInfo, DeployResult result) {

		try {
			// Jars are taken from a hotswap directory beside the deployment file. For a deployment
			// file /pkg/x that directory is /pkg/hotswap.
			String dmFilePath = appInfo.getDeployInfo().getFileName();
			File file = new File(dmFilePath);
			File rootPath = file.getParentFile();
			// A bare file name has no parent directory, so no hotswap path can be resolved. This
			// is reported as an error in result, not thrown.
			if (null == rootPath) {
				String msg = String.format(
						ResManager.loadKDString("部署文件%s没有根目录，无法执行Jar包更新。", "DeployDataModel_6", BOS_MSERVICE_FORM),
						dmFilePath);
				DeployLog.warn(appInfo.getPkgId(), appInfo.getDeployInfo().getFullVer(), DeployCategory.Jar, msg);
				result.addError(msg);
				return;
			}

			Path jarPath = Paths.get(rootPath.getPath(), "hotswap");
			DeployLog.info(appInfo.getPkgId(), appInfo.getDeployInfo().getFullVer(), DeployCategory.Jar,
					String.format("jar path : %s begin ... ", jarPath));

			File path = jarPath.toFile();
			if (path.isDirectory()) {
				// Every entry in the directory is read whole into memory and sent in one batch.
				// app is fixed to "mdl" and isv comes from the package's deploy info.
				String[] files = path.list();
				if (files != null) {
					List<Map<String, Object>> list = new ArrayList<>(files.length);
					for (String fileName : files) {
						Map<String, Object> map = new HashMap<>(4);

						byte[] jarByte;
						try (InputStream inputStream = Files.newInputStream(new File(path + File.separator + fileName).toPath())) {
							jarByte = getJarData(inputStream);
						}
						map.put("name", fileName);
						map.put("desc", String.format(ResManager.loadKDString("部署%s", "DeployDataModel_8", BOS_MSERVICE_FORM), fileName));
						map.put("jar", jarByte);
						map.put("app", "mdl");// 应用
						map.put("isv", appInfo.getDeployInfo().getIsv());// 提供方

						list.add(map);

						DeployLog.info(appInfo.getPkgId(), appInfo.getDeployInfo().getFullVer(), DeployCategory.Jar,
								String.format("read jar path : %s ,size: %s", fileName, jarByte.length));
					}

					// save receives all jars at once, and reset is then called once with the
					// current account id.
					ExtJarApi.save(list);
					ExtJarApi.reset(RequestContext.get().getAccountId());
				}
			} else {
				// A missing hotswap directory only adds an info message. It is not an error.
				String msg = String.format("no jar path : %s ", jarPath);
				DeployLog.info(appInfo.getPkgId(), appInfo.getDeployInfo().getFullVer(), DeployCategory.Jar, msg);
				result.addInfo(msg);
			}

		} catch (Throwable e) {
			// Throwable is caught, not just Exception. Any jar failure marks the deploy info '0'
			// and is reported through result instead of escaping deployByAppId.
			appInfo.getDeployInfo().setResult('0');
			String msg = DeployLog.getExceptionStackTraceMessage(e);
			DeployLog.error(appInfo.getPkgId(), appInfo.getDeployInfo().getFullVer(), DeployCategory.Jar, msg, e);
			result.addError(msg);
		}
	}

	private byte[] getJarData(InputStream zipIn) throws IOException {
		// Copies the stream into a byte array in 1 KB chunks until read returns -1. Closing the
		// stream is left to the caller's try-with-resources.
		byte[] buf = new byte[1024];
		int readLength;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while ((readLength = zipIn.read(buf, 0, 1024)) != -1) {
			bos.write(buf, 0, readLength);
		}
		bos.flush();
		bos.close();

		return bos.toByteArray();
	}

	/**
	 * Processes each metadata directory in getMetaFileList and dispatches its files by extension.
	 * Failures are caught per file, so the remaining files still run, with appInfo set to 0 and
	 * its deploy info set to '0'.
	 */
	private void deployDym(DeployAppInfo appInfo, DeployResult result) {
		String fullVer = appInfo.getDeployInfo().getFullVer();
		List<String> metaFileList = appInfo.getMetaFileList();
		if (metaFileList.isEmpty()) {
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym,
					String.format(ResManager.loadKDString("应用 %s下无元数据文件，退出部署元数据.", "DeployDataModel_9", BOS_MSERVICE_FORM),
					appInfo.getName()));
			return;
		}
		List<String> rebuildMetaIds = new ArrayList<>();
		Set<String> rebuildAppMetaIds = new HashSet<>();
		List<DeployMetadata> deployMetaList = new ArrayList<>();

		int i = 0;
		long start = new Date().getTime();
		Map<String, Long> map = new HashMap<>(1);
		// Stored versions are read once per app, keyed by metadata id. A blank or zh_CN locale
		// reads the base table and any other locale reads the localized one. The map is used below
		// to skip unchanged files.
		if (StringUtils.isBlank(getLocaleId()) || ZH_CN.equalsIgnoreCase(getLocaleId())) {
			map = MetadataDao.getMetaVersion(appInfo.getName());
		} else {
			map = MetadataDao.getMetaLVersion(appInfo.getName(), getLocaleId());
		}

		long end = new Date().getTime();
		long cost = end - start;
		DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym,
				String.format(ResManager.loadKDString("查询应用%1$s下元数据版本耗时:%2$s.", "DeployDataModel_10", BOS_MSERVICE_FORM),
						appInfo.getName(), cost));

		DeployParameter param = new DeployParameter();
		param.setAppGroup(getAppGroup());
		DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym,
				String.format(ResManager.loadKDString("开始部署dym, appgroup：%s.", "DeployDataModel_11", BOS_MSERVICE_FORM),
						getAppGroup()));

		// One MetaDeploy, bound to the current app group, serves every file in every directory.
		MetaDeploy metaDeploy = new MetaDeploy(param);
		List<String> numChangedList = new ArrayList<>(10);
		for (String dymPath : metaFileList) {
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym,
					String.format("dym path : %s begin ... ", dymPath));

			File path = new File(dymPath);
			if (path.isDirectory()) {
				String[] files = path.list();
				// Files are handled in the order File.list returns them, and that order is not
				// guaranteed to be sorted.
				for (String fileName : files) {
					// An app result of 2 becomes 1 as soon as any file in a listed directory is
					// reached.
					if (appInfo.getResult() == 2) {
						appInfo.setResult(1);
					}
					String fullPath = dymPath + File.separatorChar + fileName;
					try {
						String content = readerDym(fullPath);
						String msg = String.format("dym file : %s finish! ", fileName);
						// Extension checks run in this order and the first match wins. A file that
						// matches none of them is deserialized as DeployMetadata.
						if (fileName.endsWith(".ks")
								|| fileName.endsWith(".ts")) {
							metaDeploy.deployScript(content);
						} else if (fileName.endsWith(".card")) {
							// In a gray deploy .card and .sch files are skipped, but their finish
							// message is still logged and added to result.
							if (!isGray()) {
								metaDeploy.deployCard(content);
							}
						} else if (fileName.endsWith(".sch")) {
							if (!isGray()) {
								metaDeploy.deploySchema(content);
							}
						} else if (fileName.endsWith(".schdata")) {
							// .schdata files go to the schedule service with the app name as path,
							// the file name, and deployMode "upgrade".
							IScheduleDeployService service = (IScheduleDeployService) ServiceFactory
									.getService("IScheduleDeployService");
							Map<String, Object> params = new HashMap<>(4);
							params.put("path", appInfo.getName());
							params.put("filename", fileName);
							params.put("deployMode", "upgrade");// 升级部署模式
							service.deployXml(params, content);
						} else if (fileName.endsWith(".prt")
								|| fileName.endsWith(".prtx")) {
							// Each print file is sent on its own, wrapped in a single-item list.
							BosPrintBusinessService printBusinessService = ServiceFactory
									.getService(BosPrintBusinessService.class);
							PrintDeployFile printDeployFile = new PrintDeployFile();
							printDeployFile.setFileName(fileName);
							printDeployFile.setContent(content);
							List<PrintDeployFile> prtList = new ArrayList<>(1);
							prtList.add(printDeployFile);
							printBusinessService.deployPrintFile(prtList);
						} else if (fileName.endsWith(".perm")) {
							// Each permission file is likewise sent on its own to
							// upgradePreProcess.
							PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
							PermUpgradePreProcessFile permUpgradePreProcessFile = new PermUpgradePreProcessFile();
							permUpgradePreProcessFile.setFileName(fileName);
							permUpgradePreProcessFile.setContent(content);
							List<PermUpgradePreProcessFile> fileList = new ArrayList<>(1);
							fileList.add(permUpgradePreProcessFile);
							permissionService.upgradePreProcess(fileList);
						} else if (fileName.endsWith(".cld")
								|| fileName.endsWith(".cldx")) {
							metaDeploy.deployCloud(content);
						} else if (fileName.endsWith(".app")
								|| fileName.endsWith(".appx")) {
							// Ids returned for .app and .appx files are collected for the app
							// rebuild and, in gray mode, for deploySuperAppMetas.
							rebuildAppMetaIds.addAll(metaDeploy.deployAppMetadata(content));
						} else if (fileName.endsWith(".dynplug")
								|| fileName.endsWith(".dynplugbind")) {
							metaDeploy.deployDynPlugin(fileName, content);
						} else {
							
							DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
							// 默认忽略集合中的ID
							serializer.setColloctionIgnorePKValue(true);
							DeployMetadata deployNew =(DeployMetadata) serializer.deserializeFromString(content, null);

							// Version check. If the stored version for this id is 5 and the file's
							// version is 5, the file is skipped with a message. A file at version
							// 6, or an id with no stored version, is deployed.
							Long oldVer = map.get(deployNew.getId());
							if (oldVer != null && deployNew.getVersion() == oldVer.longValue()) {
								msg = String.format(
										ResManager.loadKDString("dym file : %s 元数据版本与数据中心一致，不重复执行 ", "DeployDataModel_12", BOS_MSERVICE_FORM),
										fileName);
							} else {
								// 元数据解析后构造前置事件参数
								DeployBeforeArgs beforeArgs = new DeployBeforeArgs(deployNew);
								// 构造默认类
								IDeployMetaSubPlugin defDeployMetaSubPlugin = new DefDeployMetaSubPlugin();
								// 封装实体插件
								PluginProxy<IDeployMetaSubPlugin> pluginProxy = this.pluginProxyUtil.create(
										defDeployMetaSubPlugin, IDeployMetaSubPlugin.class);
								// 实体插件前置事件
								pluginProxy.callBefore(p -> {
									p.beforeDeploy(beforeArgs);
									return null;
								});
								// A cancel from beforeDeploy skips only this file. The continue
								// also skips the finish message and result.addInfo below, so the
								// file appears only in this log line.
								if (beforeArgs.isCancel()) {
									// 前置事件检查不通过时中断本次元数据发布，不中断流程
									DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym,
											String.format(ResManager.loadKDString("元数据:%1$s检查不通过取消执行，原因：%2$s",
													"DeployDataModel_20", BOS_MSERVICE_FORM), fileName, beforeArgs.getMessage()));
									continue;
								} else if (StringUtils.isNotBlank(beforeArgs.getMessage())) {
									DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym,
											String.format(ResManager.loadKDString("%1$s元数据检查:%2$s",
											"DeployDataModel_21", BOS_MSERVICE_FORM), fileName, beforeArgs.getMessage()));
								}

								// Number changes are captured before deployMetadata writes the new
								// metadata, because addNumberChangeList reads the number still
								// stored under this id.
								addNumberChangeList(deployNew, numChangedList);
								// Each deployed file adds the id returned by deployMetadata to the
								// form rebuild list. It also adds the parsed object to the list
								// used by the gray super meta and gray info steps.
								rebuildMetaIds.add(metaDeploy.deployMetadata(deployNew));
								deployMetaList.add(deployNew);
							}

						}

						DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym, msg);
						result.addInfo(msg);
					} catch (Throwable e) {
						// Errors mark both results failed but do not stop the loop, so the rest of
						// the directory and the package still run.
						appInfo.setResult(0);
						appInfo.getDeployInfo().setResult('0');
						String msg = "deploy error dym file :" + fileName + DeployLog.getExceptionStackTraceMessage(e);

						DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Dym, msg, e);
						result.addError(msg);
					}
				}
			}

			i += 1;
			// Progress counts directories, not files. After the first of three directories
			// metaProgVal is 1/3 = 0.3333333333 (10 decimals, HALF_EVEN). A path that is not a
			// directory still advances the count.
			appInfo.setMetaProgVal(new BigDecimal(i).divide(new BigDecimal(metaFileList.size()), 10, RoundingMode.HALF_EVEN));
			setProgress(appInfo.getDeployInfo().getProgVal());
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym,
					String.format("dym path : %s finish! ", dymPath));

		}
		// Gray-only work runs after all files. Super app and super form metadata are written to
		// the group, then MetaGrayInfo rows and a GrayInfo with status 0 are saved.
		if (isGray()) {
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym, "gray deploy dym super meta...");
			deploySuperAppMetas(rebuildAppMetaIds);
			deploySuperMetas(deployMetaList);
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym,
					String.format("appgroup:%s gray deploy dym super meta finish!", getAppGroup()));
			saveGrayMetaInfo(appInfo, deployMetaList, result);
		}
		// The rebuild step is always called, even when every file failed or was skipped.
		// rebuildMetas checks whether any ids were collected.
		rebuildMetas(appInfo, result, fullVer, rebuildMetaIds, rebuildAppMetaIds);

		if (!numChangedList.isEmpty()) {
			recordAfterRebuildApp(numChangedList);
		}
	}

	/**
	 * Builds one MetaGrayInfo per non-entity DesignMeta across all deployed files. It also builds
	 * a GrayInfo for the group with status "0", the status that executeReleaseGray and
	 * executeStopGray start from.
	 */
	private void saveGrayMetaInfo(DeployAppInfo appInfo, List<DeployMetadata> deployMetaList, DeployResult result) {
		MetaGrayService mgs = new MetaGrayService();
		List<MetaGrayInfo> grayInfoList = new ArrayList<>();
		Set<String> ids = new HashSet<>(deployMetaList.size());
		Set<String> numbers = new HashSet<>(deployMetaList.size());
		Map<String, String> metaNames = new HashMap<>();// 元数据名称
		// 构建metalId与名称映射关系，页面元数据需要用到
		for (DeployMetadata deployNew : deployMetaList) {
			for (AbstractDesignMeta designMeta : deployNew.getDesignMetas()) {
				if (designMeta instanceof DesignMetaL && !(designMeta instanceof DesignEntityMetaL)) {
					metaNames.put(designMeta.getId(), ((DesignMetaL) designMeta).getName());
				}
			}
		}
		for (DeployMetadata deployNew : deployMetaList) {
			for (AbstractDesignMeta designMeta : deployNew.getDesignMetas()) {
				if (designMeta instanceof DesignMeta && !(designMeta instanceof DesignEntityMeta)) {
					// Duplicates are dropped with a warning and the first occurrence wins. The id
					// is checked before the number, so a repeated id never marks its number as
					// seen.
					if (ids.contains(designMeta.getId())) {
						result.addWarn(String.format(" Duplicate metadata Id:%s", designMeta.getId()));
						continue;// 忽略重复的元数据Id
					}
					ids.add(designMeta.getId());

					if (numbers.contains(designMeta.getNumber())) {
						result.addWarn(String.format(" Duplicate metadata number:%s", designMeta.getNumber()));
						continue;// 忽略重复的元数据number
					}
					numbers.add(designMeta.getNumber());

					MetaGrayInfo grayInfo = new MetaGrayInfo();
					grayInfo.setId(designMeta.getId());
					// 转换规则以元数据Id作为编码
					String number = designMeta.getNumber();
					String modelType = ((DesignMeta) designMeta).getModelType();
					// A ConvertRuleModel record uses its id as its number, but the duplicate check
					// above has already run on the original number.
					if (modelType.equals("ConvertRuleModel")) {
						number = designMeta.getId();
					}
					grayInfo.setNumber(number);
					String metaName = metaNames.get(designMeta.getId());
					// A missing or blank name is stored as a single space.
					if (StringUtils.isBlank(metaName)) {
						metaName = " ";
					}
					grayInfo.setName(metaName);
					grayInfo.setModelType(((DesignMeta) designMeta).getModelType());
					grayInfo.setAppId(appInfo.getName());
					grayInfo.setAppGroup(getAppGroup());
					grayInfoList.add(grayInfo);
				}
			}
		}

		mgs.saveMetaGrayInfo(grayInfoList);
		GrayInfo grayInfo = new GrayInfo();
		grayInfo.setAppGroup(getAppGroup());
		grayInfo.setVer(appInfo.getDeployInfo().getFullVer());
		grayInfo.setCreateTime(appInfo.getDeployInfo().getExecTime());
		// The group's GrayInfo takes the package's full version and exec time and starts at status
		// "0".
		grayInfo.setReleaseStatus("0");
		mgs.saveGrayInfo(grayInfo);
	}

	/**
	 * Loads preset data files from each XML directory and skips any file name found in
	 * existSqlFile. Successful file names are recorded as DeployScriptInfo rows, the same type
	 * whose existScript lookup fills existSqlFile in deployByAppId.
	 */
	private void deployXml(DeployAppInfo appInfo, DeployResult result, List<String> existSqlFile) {
		List<String> xmlFileList = appInfo.getXmlFileList();
		String fullVer = appInfo.getDeployInfo().getFullVer();
		int i = 0;
		boolean success = true;
		List<String> xmlFileNames = new ArrayList<>();
		for (String xmlDataPath : xmlFileList) {
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml,
					String.format("xml path : %s begin ... ", xmlDataPath));
			File path = new File(xmlDataPath);
			if (path.isDirectory()) {
				String[] files = path.list();
				for (String fileName : files) {
					// Matching is by bare file name only, not by directory.
					if (existSqlFile.contains(fileName)) {
						String msg = String.format(ResManager.loadKDString("xml:%s已执行，不再重复执行！", "DeployDataModel_13", BOS_MSERVICE_FORM),
								fileName);
						result.addInfo(msg);
						DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml, msg);
					} else {
						if (appInfo.getResult() == 2) {
							appInfo.setResult(1);
						}
						DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml,
								String.format("begin deploy xml file : %s", fileName));
						String fullPath = xmlDataPath + File.separatorChar + fileName;

						try (InputStream inputStream = new FileInputStream(fullPath);) {
							PreInsDataScriptWriter wr = new PreInsDataScriptWriter();
							// The input stream is closed by try-with-resources whether or not
							// insertPreInsData throws.
							wr.insertPreInsData(inputStream);
							String msg = String.format("xml file : %s finish! ", fileName);
							DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml, msg);
							result.addInfo(msg);
							xmlFileNames.add(fileName);
						} catch (Exception e) {
							success = false;
							appInfo.getDeployInfo().setResult('0');
							String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
							DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Xml, msg, e);
							result.addError(msg);
						}
					}
				}
			}

			i += 1;
			// Progress is counted by directory. The second of four directories gives 2/4 =
			// 0.5000000000.
			appInfo.setXmlProgVal(new BigDecimal(i).divide(new BigDecimal(xmlFileList.size()), 10, RoundingMode.HALF_EVEN));
			setProgress(appInfo.getDeployInfo().getProgVal());

			// Files are recorded only while no failure has occurred in this call. Recorded names
			// are then cleared, so the next directory writes only its own files.
			if (success) {
				for (String filename : xmlFileNames) {
					// 记录脚本执行记录
					DeployScriptInfo scriptInfo = new DeployScriptInfo();
					// Each record gets a new global id, the app's name, entry id and version, and
					// the current time.
					scriptInfo.setId(DB.genGlobalLongId());
					scriptInfo.setAppId(appInfo.getName());
					scriptInfo.setEntryId(appInfo.getId());
					scriptInfo.setVer(appInfo.getVer());
					scriptInfo.setFileName(filename);
					scriptInfo.setExecTime(new Date());
					DeployPackageInfo.saveDeployInfo(scriptInfo, scriptInfo.getClass());
				}
				// 已记录的文件不再重复记录
				xmlFileNames.clear();
				DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml,
						String.format("xml path : %s finish! ", xmlDataPath));
			} else {
				// After a failure the app result is set to 0 for this directory and for every
				// later one in the same call.
				appInfo.setResult(0);
				DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml,
						String.format("xml path : %s finish! ", xmlDataPath));
			}
		}
	}

	/**
	 * Reads the whole file first and then decodes it as UTF-8 in one step. A multi-byte character
	 * split across two 4096-byte reads is therefore still decoded correctly.
	 */
	private String readerDym(String fileName) throws IOException {
		int count;
		byte[] data = new byte[4096];
		try (InputStream inputStream = new FileInputStream(fileName);) {
			try (ByteArrayOutputStream outStream = new ByteArrayOutputStream()) {
				while ((count = inputStream.read(data, 0, 4096)) != -1) {
					outStream.write(data, 0, count);
				}
				String content = new String(outStream.toByteArray(), "UTF-8");
				outStream.close();
				inputStream.close();
				return content;
			}
		}
	}

	/**
	 * 元数据重建
	 */
	private void rebuildMetas(DeployAppInfo appInfo, DeployResult result, String fullVer, List<String> rebuildMetaIds,
			Set<String> rebuildAppMetaIds) {
		// The service is given the current app group before either branch runs.
		MetadataServiceImpl metaImpl = new MetadataServiceImpl();
		metaImpl.setAppGroup(getAppGroup());
		// rebuildResult maps an app name to a per-app map of message lists. Only the FAILED entry
		// of each per-app map is inspected below.
		Map<String, Object> rebuildResult = new ConcurrentHashMap<>();
		if (isGray()) {
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym, "gray deploy rebuild meta...");
			// rebuildResult is still empty at this point, so this always creates the single
			// per-app entry.
			Map<String, Object> appResult = (Map<String, Object>) rebuildResult.get(appInfo.getName());
			if (appResult == null) {
				appResult = new HashMap<>();
				rebuildResult.put(appInfo.getName(), appResult);
			}

			// Gray mode rebuilds forms and apps in separate calls and merges both outputs into the
			// one app entry. A failing call puts its message under FAILED, replacing any FAILED
			// list merged before.
			if (!rebuildMetaIds.isEmpty()) {
				try {
					Map<String, Object> map = metaImpl.rebuildRunTimeFormMetas(rebuildMetaIds);
					mergeRebuildResult(appResult, map);
				} catch (Exception e) {
					List<String> failedResult = new ArrayList<>();
					failedResult.add(String.format(ResManager.loadKDString("重建元数据失败！taskId %1$s " + BOS_MSERVICE_FORM + " %2$s ERR:%3$s",
							"DeployDataModel_14", BOS_MSERVICE_FORM), appInfo.getPkgId(), appInfo.getName(), getErrorMsg(e)));
					appResult.put(FAILED, failedResult);
				}
			}

			if (!rebuildAppMetaIds.isEmpty()) {
				try {
					Map<String, Object> map = metaImpl.rebuildRunTimeAppMetas(rebuildAppMetaIds);
					mergeRebuildResult(appResult, map);
				} catch (Exception e) {
					List<String> failedResult = new ArrayList<>();
					failedResult.add(String.format(ResManager.loadKDString("构建应用包【%1$s】表单元数据失败：%2$s", "DeployDataModel_15", BOS_MSERVICE_FORM),
							appInfo.getName(), getErrorMsg(e)));
					appResult.put(FAILED, failedResult);
				}
			}

		} else {
			// Outside gray mode a single call rebuilds both kinds, and only when there is
			// something to rebuild. Otherwise rebuildResult stays empty and counts as success.
			if (rebuildMetaIds.size() > 0 || rebuildAppMetaIds.size() > 0) {
				rebuildResult = metaImpl.rebuildRunTimeMetas(appInfo.getName(), rebuildAppMetaIds, rebuildMetaIds);
			}
		}
		// User app caches are cleared whenever any id was submitted, even if the rebuild reported
		// failures.
		if (!rebuildMetaIds.isEmpty() || !rebuildAppMetaIds.isEmpty()) {
			PermissionServiceHelper.clearAllUserAppCache();
		}

		// Any app entry with a non-empty FAILED list marks the whole rebuild as failed.
		boolean rebuildSuccess = true;
		for (Map.Entry<String, Object> entry : rebuildResult.entrySet()) {
			Map<String, Object> appResult = (Map<String, Object>) entry.getValue();
			if (appResult.get(FAILED) != null && ((List<String>) appResult.get(FAILED)).size() > 0) {
				rebuildSuccess = false;
			}
		}
		String rebuildMsg = String.format(
				ResManager.loadKDString("本次重建元数据%1$s, 应用：%2$s, appgroup:%3$s, 重建结果：%4$s",
						"DeployDataModel_17", BOS_MSERVICE_FORM),
				rebuildSuccess ? ResManager.loadKDString("成功", "DeployDataModel_18", BOS_MSERVICE_FORM)
						: ResManager.loadKDString("失败", "DeployDataModel_19", BOS_MSERVICE_FORM),
				appInfo.getName(), getAppGroup(), JSON.toJSONString(rebuildResult, true));
		if (!rebuildSuccess) {
			// The inherited rebuildFailErrorLevel flag decides whether a failed rebuild becomes an
			// error or a warning in result.
			if (rebuildFailErrorLevel) {
				result.addError(rebuildMsg);
				DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Dym, rebuildMsg,
						new KDException("rebuild fail"));
			} else {
				result.addWarn(rebuildMsg);
				DeployLog.warn(appInfo.getPkgId(), fullVer, DeployCategory.Dym, rebuildMsg);
			}

		} else {
			result.addInfo(rebuildMsg);
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym, rebuildMsg);
		}
	}

	/**
	 * Appends each entry of map to the list under the same key in appResult, flattening list
	 * values. For example, {failed:[a]} merged with {failed:[b], success:"x"} gives {failed:[a,b],
	 * success:["x"]}. Existing values in appResult must be lists.
	 */
	private void mergeRebuildResult(Map<String, Object> appResult, Map<String, Object> map) {
		for (Map.Entry<String, Object> ret : map.entrySet()) {
			List<Object> msgList = (List<Object>) appResult.get(ret.getKey());
			if (msgList == null) {
				msgList = new ArrayList<>();
				appResult.put(ret.getKey(), msgList);
			}
			Object srcMsgList = map.get(ret.getKey());
			if (srcMsgList instanceof List) {
				msgList.addAll((List) srcMsgList);
			} else {
				msgList.add(srcMsgList);
			}
		}
	}

	/**
	 * Takes the app ids from this deploy that getExistAppMetas does not report for the group. It
	 * passes them to deploySuperMetas for both T_META_BIZAPP and T_META_BIZAPP_L.
	 */
	@SuppressWarnings("unchecked")
	private void deploySuperAppMetas(Set<String> rebuildAppMetaIds) {
		AppDesignMetaReader admr = new AppDesignMetaReader();
		admr.setAppGroup(getAppGroup());
		Set<String> ids = admr.getExistAppMetas(rebuildAppMetaIds);
		Set<String> superAppMetas = new HashSet<>(16);
		superAppMetas.addAll(rebuildAppMetaIds);
		superAppMetas.removeAll(ids); // 去除已经存在的应用包
		DeployParameter param = new DeployParameter();
		param.setAppGroup(getAppGroup());
		MetaDeploy metaDeploy = new MetaDeploy(param);
		metaDeploy.deploySuperMetas("T_META_BIZAPP", superAppMetas.toArray());
		metaDeploy.deploySuperMetas("T_META_BIZAPP_L", superAppMetas.toArray());
	}

	/**
	 * Groups the ids from each DesignMeta's comma-separated inheritPath by the meta's concrete
	 * class. deploySuperMetas is then called once per class, using the table alias that OrmUtils
	 * gives for that class.
	 */
	@SuppressWarnings("unchecked")
	private void deploySuperMetas(List<DeployMetadata> deployMetaList) {
		Map<Class<?>, Set<String>> classIds = new HashMap<>();
		for (DeployMetadata deployNew : deployMetaList) {
			for (AbstractDesignMeta designMeta : deployNew.getDesignMetas()) {
				if (designMeta instanceof DesignMeta) {
					Set<String> ids = classIds.get(designMeta.getClass());
					if (ids == null) {
						ids = new HashSet<>();
						classIds.put(designMeta.getClass(), ids);
					}
					// For example, an inheritPath of "a, b" adds "a" and "b" after trimming. A
					// class whose metas have no inheritPath still gets an entry, with an empty
					// set.
					String inheritPath = ((DesignMeta) designMeta).getInheritPath();
					if (StringUtils.isNotBlank(inheritPath)) {
						String[] superMetas = inheritPath.split(",");
						for (String meta : superMetas) {
							ids.add(meta.trim());
						}
					}
				}
			}
		}

		DeployParameter param = new DeployParameter();
		param.setAppGroup(getAppGroup());
		MetaDeploy metaDeploy = new MetaDeploy(param);
		for (Map.Entry<Class<?>, Set<String>> entry : classIds.entrySet()) {
			String tableName = OrmUtils.getDataEntityType(entry.getKey()).getAlias();
			metaDeploy.deploySuperMetas(tableName, entry.getValue().toArray());
		}
	}

	private void clearMetaCache(String appGroup, List<BuildFormDesignMeta> metas) {
		MetaRebuilder mr = new MetaRebuilder(appGroup);
		mr.clearCache(metas);
	}

	/**
	 * For each gray app whose number resolves to an id in appGroup, its number-to-id and app
	 * metadata caches are removed. After that, the t_meta_bizapp entity cache, all app metadata
	 * caches for appGroup and for defaultGroup, and the portal app cache are cleared.
	 */
	private void clearAppCache(String appGroup, List<GrayAppInfo> appInfos) {
		AppDesignMetaReader appMetaReader = new AppDesignMetaReader();
		appMetaReader.setAppGroup(appGroup);
		for (GrayAppInfo grayAppInfo : appInfos) {
			String appNumber = grayAppInfo.getAppId();
			String appId = appMetaReader.getAppIdByNumber(appNumber);
			// A number with no id in this group is skipped for the per-app step but is still
			// covered by the full clears below.
			if (StringUtils.isNotBlank(appId)) {
				appMetaReader.removeAppNumberAndIdCache(appId, appNumber);
				MetaCacheUtils.removeAppmetaDistributeCache(appNumber);
				// 同时清理该分组下的应用元数据缓存
				MetaCacheUtils.removeAppmetaDistributeCache(appGroup, appNumber);
			}
		}
		// 清除应用包实体缓存和应用元数据缓存
		DataEntityCacheManager appCacheManager = new DataEntityCacheManager("t_meta_bizapp");
		appCacheManager.removeByDt();
		MetaRebuilder mr = new MetaRebuilder(appGroup);
		mr.cleanAllAppMetadataCache();

		// 除了清理灰度appgroup的缓存，还需要将default的应用元数据缓存也清除
		mr = new MetaRebuilder("defaultGroup");
		mr.cleanAllAppMetadataCache();

		MetadataDao.cleanAllPortalAppCache();
	}

	private void clearPermCache() {
		// 清理权限缓存
		PermissionServiceHelper.clearAllCache();
	}

	/**
	 * Builds the deploy record from the task. fullVer "1.2.3" gives ver "1.2" and iteration "3",
	 * and "1.2" gives iteration "0". A non-blank fullVer needs at least two dot-separated parts. A
	 * blank one leaves ver and iteration unset.
	 */
	private DeployInfo createDeployInfo(DeployParam deployParam) {
		DeployInfo deployInfo = new DeployInfo();
		deployInfo.setId(deployParam.getTaskId());
		deployInfo.setName(deployParam.getAppGroup()); // 借用name存放appGroup
		deployInfo.setExecTime(new Date());
		String fullVer = deployParam.getFullVer();
		if (StringUtils.isNotBlank(fullVer)) {
			String[] verStrs = deployParam.getFullVer().split("\\.");
			if (verStrs.length > 2) {
				deployInfo.setIteration(verStrs[2]);
			} else {
				deployInfo.setIteration("0");
			}
			String ver = String.format("%s.%s", verStrs[0], verStrs[1]);
			deployInfo.setVer(ver);
		}
		deployInfo.setIsv(deployParam.getIsv());
		return deployInfo;
	}

	/**
	 * A non-blank app group on the model is what makes every deploy step in this class run as
	 * gray.
	 */
	private boolean isGray() {
		return StringUtils.isNotBlank(getAppGroup());
	}

	/**
	 * Renders the exception's full stack trace, not just its message, as text for the logs and
	 * result maps.
	 */
	private String getErrorMsg(Exception e) {
		try (StringWriter sw = new StringWriter(); PrintWriter writer = new PrintWriter(sw)) {
			e.printStackTrace(writer);
			writer.flush();
			return sw.toString();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	// 记录元数据编号变更前后的编号
	private void addNumberChangeList(DeployMetadata deployNew, List<String> numChangedList) {
		// The stored number is looked up once by the file's metadata id. It is compared, ignoring
		// case, with the number of each non-entity DesignMeta. For example, stored "bd_a" and new
		// "bd_b" add "bd_a" and then "bd_b". A blank number on either side, or a change in case
		// only, adds nothing.
		String oldNumber = MetadataDao.getNumberById(deployNew.getId());
		for (AbstractDesignMeta designMeta : deployNew.getDesignMetas()) {
			if (designMeta instanceof DesignMeta && !(designMeta instanceof DesignEntityMeta)) {
				String newNumber = designMeta.getNumber();
				if (StringUtils.isNotBlank(oldNumber) && StringUtils.isNotBlank(newNumber)
						&& !newNumber.equalsIgnoreCase(oldNumber)) {
					numChangedList.add(oldNumber);
					numChangedList.add(newNumber);
				}
			}
		}
	}

	/**
	 * Finds menu runtime rows whose FFormId is any old or new number and passes their distinct
	 * FAppId values to DeployPackageApp.addAfterRebuildApps. The only caller passes a non-empty
	 * list, so the IN clause always has values.
	 */
	private void recordAfterRebuildApp(List<String> numChangedList) {
		SqlBuilder sql = new SqlBuilder();
		sql.append("select FId, FAppId, FFormId from T_META_MENURUNTIME where", new Object[0]).appendIn("FFormId",
				numChangedList.toArray());

		ResultSetHandler<Set<String>> action = new ResultSetHandler<Set<String>>() {

			@Override
			public Set<String> handle(ResultSet rs) throws Exception {
				// Collecting into a set means each app id is passed on once, however many menu
				// rows match it.
				Set<String> appIds = new HashSet<>(10);
				while (rs.next()) {
					String appId = rs.getString("FAppId");
					appIds.add(appId);
				}
				return appIds;
			}
		};
		Set<String> appIds = DB.query(DBRoute.meta, sql, action);

		if (!appIds.isEmpty()) {
			DeployPackageApp.addAfterRebuildApps(appIds);
		}
	}

	/**
	 * Factory for a MetaRebuilder bound to the given group. Each call returns a new instance.
	 */
	protected MetaRebuilder getMetaRebuilder(String appGroup) {
		return new MetaRebuilder(appGroup);
	}

	/**
	 * Factory for a GrayDeployMetadataWriter bound to the given group. Each call returns a new
	 * instance.
	 */
	protected GrayDeployMetadataWriter getGrayDeployMetadataWriter(String appGroup) {
		return new GrayDeployMetadataWriter(appGroup);
	}

	/**
	 * Factory for a MetaGrayService. Each call returns a new instance.
	 */
	protected MetaGrayService getMetaGrayService() {
		return new MetaGrayService();
	}
}
