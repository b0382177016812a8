/* Replacement for the signing server. It creates an RSA key and a self-signed certificate at
 * start (the certificate is written to the file named by signCertFile, for the bank replacement)
 * and makes attached PKCS#7 (CMS, SHA256withRSA) signatures, base64 on one line. It listens on
 * 127.0.0.1 at signPort for socket requests (msg_id 1005, origin_data / origin_data_len) and at
 * cfcaPort for CFCA HTTP requests (Sign-Type P7_ATTACH, reply root/body/sign).
 * Start: java standin.SignServer <settings file> [key=value ...] */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.sun.net.httpserver.HttpServer;

/**
 * Each construction makes a new RSA key and a self-signed certificate valid for 365 days, so a
 * signature verifies only against the certificate file written by that run. Two loopback listeners
 * share one synchronized sign method. A daemon thread answers one socket request per connection,
 * and an HttpServer answers the CFCA requests. stop dereferences both listeners, so it needs start
 * to have run.
 */
public class SignServer {
    private final Charset charset;
    private final ContentSigner signer;
    private final X509CertificateHolder cert;
    private ServerSocket socketServer;
    private HttpServer cfcaServer;

    public SignServer(Properties settings) throws Exception {
        charset = Charset.forName(settings.getProperty("charset", "GBK"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        X500Name name = new X500Name("CN=Signing server replacement");
        Date from = new Date();
        cert = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(from.getTime()), from,
                new Date(from.getTime() + 365L * 24 * 3600 * 1000), name, keyPair.getPublic()).build(signer);
        Files.write(Path.of(settings.getProperty("signCertFile")), cert.getEncoded());
    }

    public static void main(String[] args) throws Exception {
        Properties settings = Settings.load(args[0], args);
        new SignServer(settings).start(Integer.parseInt(settings.getProperty("signPort")),
                Integer.parseInt(settings.getProperty("cfcaPort")));
        System.out.println("Signing server replacement listening on 127.0.0.1:" + settings.getProperty("signPort")
                + " (socket) and :" + settings.getProperty("cfcaPort") + " (CFCA)");
    }

    public void start(int signPort, int cfcaPort) throws IOException {
        InetAddress local = InetAddress.getLoopbackAddress();
        socketServer = new ServerSocket(signPort, 50, local);
        Thread acceptor = new Thread(() -> {
            while (!socketServer.isClosed()) {
                try (Socket socket = socketServer.accept()) {
                    socket.getOutputStream().write(answer(readMsg(socket.getInputStream())).getBytes(charset));
                } catch (IOException e) {
                    // a broken client or the closed server socket ends this exchange
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        cfcaServer = HttpServer.create(new InetSocketAddress(local, cfcaPort), 0);
        cfcaServer.createContext("/", exchange -> {
            String reply;
            byte[] data = exchange.getRequestBody().readAllBytes();
            if (!"P7_ATTACH".equals(exchange.getRequestHeaders().getFirst("Sign-Type"))) {
                reply = "<?xml version=\"1.0\" encoding=\"GBK\"?><root><head><error>unsupported Sign-Type</error></head></root>";
            } else if (data.length == 0) {
                reply = "<?xml version=\"1.0\" encoding=\"GBK\"?><root><head><error>no data to sign</error></head></root>";
            } else {
                reply = "<?xml version=\"1.0\" encoding=\"GBK\"?><root><body><sign>" + sign(data) + "</sign></body></root>";
            }
            byte[] body = reply.getBytes(charset);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        cfcaServer.start();
    }

    public void stop() throws IOException {
        socketServer.close();
        cfcaServer.stop(0);
    }

    /** Reads one request: the client keeps its side open, so the end is the closing msg tag. */
    private String readMsg(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            buffer.write(b);
            if (b == '>' && buffer.toString(charset).endsWith("</msg>"))
                break;
        }
        return buffer.toString(charset);
    }

    /** Signs origin_data after checking it against origin_data_len; replies error_no otherwise. */
    String answer(String request) {
        String body;
        String data = between(request, "<origin_data>", "</origin_data>");
        String length = between(request, "<origin_data_len>", "</origin_data_len>");
        if (!request.contains("<msg_id>1005</msg_id>")) {
            body = "<error_no>1001</error_no>";
        } else if (data == null || data.isEmpty() || length == null) {
            body = "<error_no>1002</error_no>";
        } else {
            if (data.startsWith("<![CDATA[") && data.endsWith("]]>")) {
                data = data.substring(9, data.length() - 3);
            } else {
                data = data.replace("&#xD;", "\r").replace("&quot;", "\"").replace("&amp;", "&");
            }
            byte[] bytes = data.getBytes(charset);
            body = bytes.length == Integer.parseInt(length) ? "<signed_data>" + sign(bytes) + "</signed_data>"
                    : "<error_no>1003</error_no>";
        }
        return "<?xml version=\"1.0\" encoding=\"gb2312\"?><msg><msg_head><msg_type>0</msg_type><msg_id>1005</msg_id>"
                + "<msg_sn>0</msg_sn><version>1</version></msg_head><msg_body>" + body + "</msg_body></msg>";
    }

    private static String between(String text, String open, String close) {
        int start = text.indexOf(open);
        int end = text.lastIndexOf(close);
        return start < 0 || end < start ? null : text.substring(start + open.length(), end);
    }

    synchronized String sign(byte[] content) {
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
            generator.addCertificate(cert);
            return Base64.getEncoder().encodeToString(
                    generator.generate(new CMSProcessableByteArray(content), true).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
