// Part of the ICtBOTPMetadataReaderProxy stand-in: keeps the cross-tenant convert rules put in, each with its version and
// route (source tenant, data center and entity, target tenant, data center and entity); null or an empty list for none.
package kd.bos.service.botp.metadata;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CtBOTPMetadataReaderProxy implements ICtBOTPMetadataReaderProxy {
    private static final Map<String, String[]> RULES = new ConcurrentHashMap<>();

    public static void putCtConvertRule(String ruleId, String verId, String rule, String... route) {
        RULES.put(ruleId, new String[] { String.join("|", route), rule, verId });
    }

    @Override
    public String loadCtConvertRule(String ruleId) {
        String[] rule = RULES.get(ruleId);
        return rule == null ? null : rule[1];
    }

    @Override
    public String loadCtConvertRuleByVerId(String ruleId, String verId, String extVerId) {
        String[] rule = RULES.get(ruleId);
        return rule == null || !rule[2].equals(verId) ? null : rule[1];
    }

    @Override
    public List<String> loadCtConvertRules(String sourceTenant, String sourceDataCenter, String sourceEntityNumber,
            String targetTenant, String targetDataCenter, String targetEntityNumber) {
        return BOTPMetadataReaderProxy.find(RULES, 0, String.join("|", sourceTenant, sourceDataCenter, sourceEntityNumber,
                targetTenant, targetDataCenter, targetEntityNumber), false);
    }

    @Override
    public List<String> loadCtConvertRuleIds(String sourceTenant, String sourceDataCenter, String sourceEntityNumber,
            String targetTenant, String targetDataCenter, String targetEntityNumber) {
        return BOTPMetadataReaderProxy.find(RULES, 0, String.join("|", sourceTenant, sourceDataCenter, sourceEntityNumber,
                targetTenant, targetDataCenter, targetEntityNumber), true);
    }
}
