/* Stands in for the host platform: shortcuts into the current EBContext. */
package kd.ebg.egf.common.context;

public class RequestContextUtils {
    public static EBContext getRequestContext() {
        return EBContext.getContext();
    }

    public static String getBankParameterValue(String key) {
        return EBContext.getContext().getParameter().getBankParameter(key);
    }

    public static String getCharset() {
        return EBContext.getContext().getCharsetName();
    }
}
