/* Stands in for the host platform: the request context of the running thread (bank parameters, charset, proxy type). */
package kd.ebg.egf.common.context;

import java.util.HashMap;
import java.util.Map;

public class EBContext {
    private static final ThreadLocal<EBContext> CURRENT = new ThreadLocal<>();
    private final Parameter parameter = new Parameter();
    private String charsetName;
    private String proxyType;
    private Throwable throwableAfterSend;

    public static EBContext getContext() {
        return CURRENT.get();
    }

    public static void setContext(EBContext context) {
        CURRENT.set(context);
    }

    public Parameter getParameter() {
        return parameter;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public String getProxyType() {
        return proxyType;
    }

    public Throwable getThrowableAfterSend() {
        return throwableAfterSend;
    }

    public void setThrowableAfterSend(Throwable throwableAfterSend) {
        this.throwableAfterSend = throwableAfterSend;
    }

    public static class Parameter {
        private final Map<String, String> bankParameters = new HashMap<>();

        public String getBankParameter(String key) {
            return bankParameters.get(key);
        }

        public void setBankParameter(String key, String value) {
            bankParameters.put(key, value);
        }
    }
}
