/* Stands in for the host platform: a connection through the host's SSL proxy (not used while no proxy type is set). */
package kd.ebg.egf.common.framework.communication;

import java.io.InputStream;
import java.io.OutputStream;

import kd.ebg.egf.common.framework.communication.util.IOUtils;

public abstract class SSLConnection implements IConnection {
    public void sendMsg(OutputStream outputStream, String msg) {
        IOUtils.sendFully(outputStream, msg);
    }

    public String getResponse(InputStream inputStream) {
        return IOUtils.readFully(inputStream);
    }
}
