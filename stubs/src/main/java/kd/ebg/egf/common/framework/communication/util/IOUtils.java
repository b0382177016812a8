/* Stands in for the host platform: writes and reads whole messages in the context charset. */
package kd.ebg.egf.common.framework.communication.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import kd.ebg.egf.common.context.EBContext;

public class IOUtils {
    public static void sendFully(OutputStream outputStream, String msg) {
        try {
            outputStream.write(msg.getBytes(EBContext.getContext().getCharsetName()));
            outputStream.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String readFully(InputStream inputStream) {
        try {
            return new String(inputStream.readAllBytes(), EBContext.getContext().getCharsetName());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
