/*
 * Reads runtime balance rules by rule number, source bill or balance table, and rebuilds them for
 * all BalanceRuleModel designs or for one app's. rebuild fetches each design together with the
 * version of any rule row already written. It rebuilds the runtime form, upserts the rule row and
 * collects a message per rule.
 */
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.dao.MetaRebuilder;

/**
 * Balance-table rules. A rule is a form design of model type BalanceRuleModel whose content also holds
 * "BalanceRule": {"SourceBill": source bill number, "BalanceTable": balance table number}. Rebuilding a rule rebuilds its
 * runtime form and writes the runtime rule (T_META_BALRULE) with the design version it was built from.
 */
public class MetadataServiceBalanceReader {

	private static final String RULE_MODEL = "BalanceRuleModel";
	/**
	 * The left join gives FRULEVER null for a design without a runtime rule, and null compares
	 * unequal to any version, so that design is rebuilt.
	 */
	private static final String DESIGNS = "select a.FID, a.FNUMBER, a.FVERSION, a.FDATA, r.FVERSION FRULEVER from T_META_FORMDESIGN a "
			+ "left join T_META_BALRULE r on r.FNUMBER = a.FNUMBER ";

	public static String loadBalanceRule(String ruleNumber) {
		List<String> rules = rules("FNUMBER", ruleNumber);
		// Only the first row is returned; the answer is null when no rule has that number.
		return rules.isEmpty() ? null : rules.get(0);
	}

	public static List<String> loadBalanceRuleByBill(String sourceEntityNumber) {
		return rules("FSOURCEBILL", sourceEntityNumber);
	}

	public static List<String> loadBalanceRuleByBalTable(String balanceTableNumber) {
		return rules("FBALTABLE", balanceTableNumber);
	}

	private static List<String> rules(String column, String value) {
		// column is spliced into the SQL, so only the fixed column names of the three callers go
		// there; the value stays a bound parameter.
		return DB.query(DBRoute.meta, "select FDATA from T_META_BALRULE where " + column + " = ?", new Object[] { value }, rs -> {
			List<String> rules = new ArrayList<>();
			while (rs.next()) {
				rules.add(rs.getString(1));
			}
			return rules;
		});
	}

	public static Map<String, Object> rebuildAllRuntimeRules(boolean force) {
		return rebuild(force, DESIGNS + "where a.FMODELTYPE = ?", RULE_MODEL);
	}

	public static Map<String, Object> rebuildAppRuntimeRules(boolean force, String appNumber) {
		return rebuild(force, DESIGNS + "inner join T_META_BIZAPP b on a.FBIZAPPID = b.FID where a.FMODELTYPE = ? and b.FNUMBER = ?",
				RULE_MODEL, appNumber);
	}

	/**
	 * Without force, a rule already built from its design's version is left as it is.
	 */
	private static Map<String, Object> rebuild(boolean force, String sql, Object... params) {
		List<String> success = new ArrayList<>();
		List<String> failed = new ArrayList<>();
		List<String[]> designs = DB.query(DBRoute.meta, sql, params, rs -> {
			List<String[]> rows = new ArrayList<>();
			while (rs.next()) {
				// Row layout: 0 design id, 1 number, 2 design version, 3 design content, 4 runtime
				// rule version.
				rows.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5) });
			}
			return rows;
		});
		MetaRebuilder rebuilder = new MetaRebuilder(null);
		for (String[] design : designs) {
			// Example: a design at version 3 whose rule row holds 3 is skipped, while one at 4
			// against 3, or with no rule row, is rebuilt.
			if (!force && design[2].equals(design[4])) {
				continue;
			}
			long start = System.currentTimeMillis();
			try {
				// The runtime form is rebuilt before the rule row is written; if the rebuild
				// throws, the old rule version stays, so a later run without force tries again.
				rebuilder.rebuildRuntimeMetaById(design[0]);
				Map<String, Object> rule = (Map<String, Object>) SerializationUtils.fromJsonString(design[3], Map.class).get("BalanceRule");
				rule.put("Number", design[1]);
				// MERGE with KEY (FNUMBER) inserts or replaces this number's row and stores the
				// design version that the skip test compares on the next run.
				DB.execute(DBRoute.meta, "MERGE INTO T_META_BALRULE (FNUMBER, FSOURCEBILL, FBALTABLE, FVERSION, FDATA) KEY (FNUMBER) VALUES (?, ?, ?, ?, ?)",
						design[1], rule.get("SourceBill"), rule.get("BalanceTable"), design[2], SerializationUtils.toJsonString(rule));
				success.add(String.format("%s BUILD SUCCESSFUL! cost: %s ms", design[1], System.currentTimeMillis() - start));
			} catch (Exception e) {
				failed.add(String.format("%s BUILD FAILED!!!, %s", design[1], e.getMessage()));
			}
		}
		Map<String, Object> result = new HashMap<>(2);
		result.put("success", success);
		result.put("failed", failed);
		return result;
	}
}
