// Stand-in for the platform's BosErrorCode: the codes the project raises.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode methodInvocation = new ErrorCode("bos.methodInvocation", "%s");
    public static final ErrorCode beanNotOfRequiredType = new ErrorCode("bos.beanNotOfRequiredType", "%s");
}
