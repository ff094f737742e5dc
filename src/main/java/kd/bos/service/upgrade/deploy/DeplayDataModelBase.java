package kd.bos.service.upgrade.deploy;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.AbsractVersion;
import kd.bos.service.upgrade.DeployPackageInfo;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.DeployScriptInfo;

/**
 * The base of an app-package deployer: the app group it deploys into (blank for the default group), the locale whose
 * metadata versions are compared, whether the package is a big-table patch, and the SQL scripts of an app.
 */
public abstract class DeplayDataModelBase {

	private String appGroup;

	private String localeId;

	private boolean bigTablePack;

	/**
	 * Zero until a deployer reports progress through the protected setter.
	 */
	private BigDecimal progress = BigDecimal.ZERO;

	/**
	 * A failed metadata rebuild is an error of the deploy when set, otherwise a warning.
	 */
	protected boolean rebuildFailErrorLevel;

	public abstract boolean checkVer(AbsractVersion deployingVer);

	public abstract void deployByAppId(DeployAppInfo appInfo, DeployResult result, int category) throws IOException;

	public String getAppGroup() {
		return appGroup;
	}

	public void setAppGroup(String appGroup) {
		this.appGroup = appGroup;
	}

	public String getLocaleId() {
		return localeId;
	}

	public void setLocaleId(String localeId) {
		this.localeId = localeId;
	}

	public void setRebuildFailErrorLevel(boolean rebuildFailErrorLevel) {
		this.rebuildFailErrorLevel = rebuildFailErrorLevel;
	}

	public boolean isBigTablePack() {
		return bigTablePack;
	}

	public void setBigTablePack(boolean bigTablePack) {
		this.bigTablePack = bigTablePack;
	}

	/**
	 * The progress of the package being deployed, as last reported.
	 */
	public BigDecimal getProgress() {
		return progress;
	}

	protected void setProgress(BigDecimal progress) {
		this.progress = progress;
	}

	/**
	 * Runs the SQL files of the app's script folders whose kind (category bit 2, 8 or 16) is in the mask, 0 being every
	 * kind, folder by folder in file-name order; a statement ends with a ';' that ends a line or the file. A file in
	 * existSqlFile is skipped, and each file run is recorded. The first failing file marks the app and its deploy info
	 * failed and ends the scripts, since later scripts may rely on it.
	 */
	protected void deployScript(DeployAppInfo appInfo, int category, DeployResult result, List<String> existSqlFile) {
		String fullVer = appInfo.getDeployInfo().getFullVer();
		for (DeployScriptInfo script : appInfo.getScriptInfoList()) {
			String[] files = new File(script.getPath()).list();
			// A zero category runs every folder. Otherwise the folder's type bit must be in the
			// mask, e.g. 10 runs types 2 and 8. A null list means the path is not a readable
			// directory.
			if ((category != 0 && (category & script.getType()) == 0) || files == null) {
				continue;
			}
			// File.list gives no order, so sorting makes run order follow file names, e.g. 001.sql
			// before 002.sql.
			Arrays.sort(files);
			for (String fileName : files) {
				// Matched by bare file name, so a same-named file in another folder is skipped as
				// well.
				if (existSqlFile.contains(fileName)) {
					String msg = String.format("sql:%s already run, skipped.", fileName);
					result.addInfo(msg);
					DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, msg);
					continue;
				}
				// Only a file that is actually run turns a result of 2 into 1; skipped files leave
				// it.
				if (appInfo.getResult() == 2) {
					appInfo.setResult(1);
				}
				try {
					String sqls = new String(Files.readAllBytes(Paths.get(script.getPath(), fileName)), StandardCharsets.UTF_8);
					// Splits at a ';' followed only by spaces or tabs and then a line end or the
					// file end. "a;\r\nb; \nc;" gives a, b and c, while a ';' inside a line stays
					// in its statement.
					for (String sql : sqls.split(";[ \\t]*(\\r?\\n|$)")) {
						// Skips blank pieces, such as text after the last statement.
						if (StringUtils.isNotBlank(sql)) {
							DB.execute(DBRoute.basedata, sql);
						}
					}
				} catch (Exception e) {
					// Statements of this file before the failing one have already run. Result 0
					// and deploy info '0' mark the failure.
					appInfo.setResult(0);
					appInfo.getDeployInfo().setResult('0');
					String msg = "deploy error sql file :" + fileName + DeployLog.getExceptionStackTraceMessage(e);
					DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Script, msg, e);
					result.addError(msg);
					// Stops every later file and folder, not just this one.
					return;
				}
				// Recorded only after all statements of the file ran, so a failed file is not
				// recorded.
				DeployScriptInfo scriptInfo = new DeployScriptInfo();
				scriptInfo.setId(DB.genGlobalLongId());
				scriptInfo.setAppId(appInfo.getName());
				scriptInfo.setEntryId(appInfo.getId());
				scriptInfo.setVer(appInfo.getVer());
				scriptInfo.setFileName(fileName);
				scriptInfo.setExecTime(new Date());
				DeployPackageInfo.saveDeployInfo(scriptInfo, DeployScriptInfo.class);
				String msg = String.format("sql file : %s finish! ", fileName);
				result.addInfo(msg);
				DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, msg);
			}
		}
	}
}
