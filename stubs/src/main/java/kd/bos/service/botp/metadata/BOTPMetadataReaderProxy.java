// Part of the IBOTPMetadataReaderProxy stand-in: keeps the convert rules (by source and target entity) and write-back rules
// (by target entity, with their version id) put in; null or an empty list for none.
package kd.bos.service.botp.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BOTPMetadataReaderProxy implements IBOTPMetadataReaderProxy {
    private static final Map<String, String[]> CONVERT_RULES = new ConcurrentHashMap<>();
    private static final Map<String, String[]> WRITE_BACK_RULES = new ConcurrentHashMap<>();

    public static void putConvertRule(String ruleId, String sourceEntityNumber, String targetEntityNumber, String rule) {
        CONVERT_RULES.put(ruleId, new String[] { sourceEntityNumber + "|" + targetEntityNumber, rule });
    }

    public static void putWriteBackRule(String ruleId, String targetEntityNumber, long verId, String rule) {
        WRITE_BACK_RULES.put(ruleId, new String[] { targetEntityNumber, rule, String.valueOf(verId) });
    }

    static List<String> find(Map<String, String[]> rules, int column, String value, boolean ids) {
        List<String> found = new ArrayList<>();
        for (Map.Entry<String, String[]> rule : rules.entrySet()) {
            if (rule.getValue()[column].equals(value)) {
                found.add(ids ? rule.getKey() : rule.getValue()[1]);
            }
        }
        return found;
    }

    private static String rule(Map<String, String[]> rules, String ruleId) {
        String[] rule = rules.get(ruleId);
        return rule == null ? null : rule[1];
    }

    @Override
    public String loadConvertRule(String ruleId) {
        return rule(CONVERT_RULES, ruleId);
    }

    @Override
    public List<String> loadConvertRules(String sourceEntityNumber, String targetEntityNumber) {
        return find(CONVERT_RULES, 0, sourceEntityNumber + "|" + targetEntityNumber, false);
    }

    @Override
    public List<String> loadConvertRuleIds(String sourceEntityNumber, String targetEntityNumber) {
        return find(CONVERT_RULES, 0, sourceEntityNumber + "|" + targetEntityNumber, true);
    }

    @Override
    public String loadWriteBackRule(String ruleId) {
        return rule(WRITE_BACK_RULES, ruleId);
    }

    @Override
    public List<String> loadWriteBackRules(String targetEntityNumber) {
        return find(WRITE_BACK_RULES, 0, targetEntityNumber, false);
    }

    @Override
    public List<String> loadWriteBackRuleIds(String targetEntityNumber) {
        return find(WRITE_BACK_RULES, 0, targetEntityNumber, true);
    }

    @Override
    public String loadWriteBackRuleVersion(long verId) {
        List<String> found = find(WRITE_BACK_RULES, 2, String.valueOf(verId), false);
        return found.isEmpty() ? null : found.get(0);
    }
}
