/* Stands in for the host platform: a failed bank service. */
package kd.ebg.egf.common.exception;

public class EBServiceException extends EBBaseException {
    public EBServiceException(String message) {
        super(message);
    }

    public EBServiceException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public EBServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
