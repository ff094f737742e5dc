// Stand-in for the platform's ICtBOTPMetadataReaderProxy: reads cross-tenant convert rules.
package kd.bos.service.botp.metadata;

import java.util.List;

public interface ICtBOTPMetadataReaderProxy {
    String loadCtConvertRule(String ruleId);

    String loadCtConvertRuleByVerId(String ruleId, String verId, String extVerId);

    List<String> loadCtConvertRules(String sourceTenant, String sourceDataCenter, String sourceEntityNumber,
            String targetTenant, String targetDataCenter, String targetEntityNumber);

    List<String> loadCtConvertRuleIds(String sourceTenant, String sourceDataCenter, String sourceEntityNumber,
            String targetTenant, String targetDataCenter, String targetEntityNumber);
}
