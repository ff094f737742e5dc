// Stand-in for the platform's PrivacyDataConstant: the privacy-data warning code.
package kd.bos.db.privacy;

import kd.bos.exception.ErrorCode;

public class PrivacyDataConstant {
    public static final ErrorCode WARNCODE = new ErrorCode("bos.privacy.warn", "%s");
}
