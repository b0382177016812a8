/* Stands in for the host platform: makes the HTTP connection to the bank (bank parameters ip, port)
 * and the socket connection to the signing server (ip, signPort). */
package kd.ebg.egf.common.framework.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.ebg.egf.common.context.RequestContextUtils;

public class ConnectionFactory {
    private String uri = "";
    private final Map<String, String> httpHeaders = new LinkedHashMap<>();

    public static ConnectionFactory getInstanceAutoInit() {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
        return factory;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setHttpHeader(String name, String value) {
        httpHeaders.put(name, value);
    }

    public IConnection createExchangeConnection() {
        return new IConnection() {
            private HttpURLConnection conn;

            public void openConnection() throws IOException {
                URL url = new URL("http://" + RequestContextUtils.getBankParameterValue("ip") + ":"
                        + RequestContextUtils.getBankParameterValue("port") + uri);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                httpHeaders.forEach(conn::setRequestProperty);
            }

            public OutputStream getOutputStream() throws IOException {
                return conn.getOutputStream();
            }

            public InputStream getInputStream() throws IOException {
                return conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            }
        };
    }

    public IConnection createSignConnection() {
        return new IConnection() {
            private Socket socket;

            public void openConnection() throws IOException {
                socket = new Socket(RequestContextUtils.getBankParameterValue("ip"),
                        Integer.parseInt(RequestContextUtils.getBankParameterValue("signPort")));
            }

            public OutputStream getOutputStream() throws IOException {
                return socket.getOutputStream();
            }

            public InputStream getInputStream() throws IOException {
                return socket.getInputStream();
            }
        };
    }
}
