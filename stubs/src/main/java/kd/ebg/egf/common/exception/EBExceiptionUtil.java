/* Stands in for the host platform: builds service exceptions; one already of that type is handed back as it is. */
package kd.ebg.egf.common.exception;

public class EBExceiptionUtil {
    public static EBServiceException serviceException(String message) {
        return new EBServiceException(message);
    }

    public static EBServiceException serviceException(Throwable t) {
        return t instanceof EBServiceException ? (EBServiceException) t : new EBServiceException(t);
    }

    public static EBServiceException serviceException(String message, Throwable t) {
        return new EBServiceException(message, t);
    }
}
