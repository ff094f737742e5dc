// Stand-in for the platform's ORMArgInvalidException: an entity argument that does not fit the property or type.
package kd.bos.dataentity.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ORMArgInvalidException extends KDException {
    public ORMArgInvalidException(String code, String message) {
        super(new ErrorCode(code, message));
    }
}
