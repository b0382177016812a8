/* Stands in for the host platform: its base runtime exception. */
package kd.ebg.egf.common.exception;

public class EBBaseException extends RuntimeException {
    public EBBaseException(String message) {
        super(message);
    }

    public EBBaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
