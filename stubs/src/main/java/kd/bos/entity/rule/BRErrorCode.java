// Stand-in for the platform's BRErrorCode: the rule-engine error codes.
package kd.bos.entity.rule;

import kd.bos.exception.ErrorCode;

public class BRErrorCode {
    public static final ErrorCode ruleExecuteError = new ErrorCode("bos.br.ruleExecuteError", "%s");
    public static final ErrorCode ruleConditionError = new ErrorCode("bos.br.ruleConditionError", "%s");

    public static boolean isBRErrorCode(ErrorCode errorCode) {
        return ruleExecuteError.equals(errorCode) || ruleConditionError.equals(errorCode);
    }
}
