// Stand-in for the platform's IBOTPMetadataReaderProxy: reads convert and write-back rules.
package kd.bos.service.botp.metadata;

import java.util.List;

public interface IBOTPMetadataReaderProxy {
    String loadConvertRule(String ruleId);

    List<String> loadConvertRules(String sourceEntityNumber, String targetEntityNumber);

    List<String> loadConvertRuleIds(String sourceEntityNumber, String targetEntityNumber);

    String loadWriteBackRule(String ruleId);

    List<String> loadWriteBackRules(String targetEntityNumber);

    List<String> loadWriteBackRuleIds(String targetEntityNumber);

    String loadWriteBackRuleVersion(long verId);
}
