package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.RuntimeMetaType;

/**
 * Reads every app's runtime info the rebuilder wrote (for the app group this process serves, else the default group's) and
 * the clouds.
 */
public class AppMetadataServiceReader {

	/**
	 * Cloud number -> its info: its design content, else its id, number and name.
	 */
	public Map<String, String> loadAllCloudInfo() {
		// Keyed by number, so of two clouds with one number the later row wins.
		return DB.query(DBRoute.meta, "SELECT FID, FNUMBER, FNAME, FDATA FROM T_META_BIZCLOUD", rs -> {
			Map<String, String> clouds = new HashMap<>();
			while (rs.next()) {
				String info = rs.getString("FDATA");
				// A cloud without design content is described instead by its id, number and name
				// as JSON.
				if (StringUtils.isBlank(info)) {
					Map<String, String> cloud = new HashMap<>(3);
					cloud.put("id", rs.getString("FID"));
					cloud.put("number", rs.getString("FNUMBER"));
					cloud.put("name", rs.getString("FNAME"));
					info = SerializationUtils.toJsonString(cloud);
				}
				clouds.put(rs.getString("FNUMBER"), info);
			}
			return clouds;
		});
	}

	/**
	 * App number -> app info.
	 */
	public Map<String, String> loadAllAppInfo() {
		String group = MetadataServiceReader.currentGroup();
		// The group's rows sort last, so their put overwrites the default group's row of the same
		// app number.
		return DB.query(DBRoute.meta, "SELECT FNUMBER, FDATA FROM T_META_RUNTIME WHERE FTYPE = ? AND FAPPGROUP IN (?, ?) "
				+ "ORDER BY CASE WHEN FAPPGROUP = ? THEN 1 ELSE 0 END", new Object[] { RuntimeMetaType.App.getValue(), group,
				"defaultGroup", group }, rs -> {
			Map<String, String> apps = new HashMap<>();
			while (rs.next()) {
				apps.put(rs.getString(1), rs.getString(2));
			}
			return apps;
		});
	}

	/**
	 * App number -> its menus.
	 */
	public Map<String, String> loadAllAppMenusInfo() {
		Map<String, String> menus = new HashMap<>();
		for (Map.Entry<String, String> app : loadAllAppInfo().entrySet()) {
			// An app without menus gets "[]". One with blank info gets null.
			menus.put(app.getKey(), menus(app.getValue()));
		}
		return menus;
	}

	/**
	 * App id -> app number.
	 */
	public Map<String, String> getAppNumbers() {
		Map<String, String> numbers = new HashMap<>();
		for (Map.Entry<String, String> app : loadAllAppInfo().entrySet()) {
			// Each app info must be JSON holding an "id". Two apps with one id leave only one of
			// their numbers.
			numbers.put((String) SerializationUtils.fromJsonString(app.getValue(), Map.class).get("id"), app.getKey());
		}
		return numbers;
	}

	/**
	 * The menus of an app info as JSON, null without app info.
	 */
	static String menus(String appInfo) {
		if (StringUtils.isBlank(appInfo)) {
			return null;
		}
		// A missing "menus" key gives an empty array, not null.
		List<?> menus = (List<?>) SerializationUtils.fromJsonString(appInfo, Map.class).get("menus");
		return SerializationUtils.toJsonString(menus == null ? new ArrayList<>() : menus);
	}
}
