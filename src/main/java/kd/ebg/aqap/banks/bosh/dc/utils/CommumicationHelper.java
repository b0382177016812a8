/*
 * Sends one message over a bank connection and reads the whole reply, and turns text into bytes
 * using the charset from the current EBContext. For both sending and reading, a proxy type in the
 * context selects the SSLConnection methods; otherwise plain IOUtils stream calls are used.
 */
package kd.ebg.aqap.banks.bosh.dc.utils;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.communication.SSLConnection;
import kd.ebg.egf.common.framework.communication.util.IOUtils;

public class CommumicationHelper {

    public static byte[] getByte(String msg, String encoding) {
        try {
            return msg.getBytes(encoding);
        } catch (Exception e) {
            // An unsupported charset name becomes a service exception that names the charset.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("字符集转换异常  --> %s。",
                    "CommumicationHelper_1", "ebg-aqap-banks-bosh-dc",
                    new Object[0]), encoding), e);
        }
    }

    public static String sendAndRecvMessage(IConnection conn,
                                            OutputStream outputStream, String sendMsg) {
        // With a proxy type set, conn must be an SSLConnection or this cast throws.
        if (EBContext.getContext().getProxyType() != null) {
            SSLConnection connection = (SSLConnection) conn;
            connection.sendMsg(outputStream, sendMsg);
        } else {
            IOUtils.sendFully(outputStream, sendMsg);
        }
        String response;
        // Reading starts only after the full message is written; any read or cast failure becomes
        // a service exception.
        try (InputStream inputStream = conn.getInputStream()) {
            if (EBContext.getContext().getProxyType() != null) {
                SSLConnection connection = (SSLConnection) conn;
                response = connection.getResponse(inputStream);
            } else {
                response = IOUtils.readFully(inputStream);
            }
        } catch (Throwable t) {
            throw EBExceiptionUtil.serviceException(t);
        }
        return response;
    }

    public static String getEncoding4Comm() {
        return EBContext.getContext().getCharsetName();
    }
}
