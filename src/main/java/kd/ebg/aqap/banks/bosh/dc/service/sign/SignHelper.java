/*
 * Produces a signature for an outgoing bank message through one of two signing services, chosen by
 * the bank parameter "bankFront_choose". With "CFCA", the message is posted over HTTP to the
 * configured ip and signPort, and the signature is read from the sign element under the reply's
 * body; a reply without it fails. Any other value wraps the message in a msg_head/msg_body
 * request, sends it over the framework's sign connection and takes signed_data from the reply.
 * Both paths read bank parameters from the current request context, so calls need an established
 * EBContext, and failures surface as EBServiceException.
 */
package kd.ebg.aqap.banks.bosh.dc.service.sign;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bosh.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.bosh.dc.utils.CommumicationHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;

public class SignHelper {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SignHelper.class);

    /**
     * When isXml is true, orgMsg is flattened as GBK with no indentation or line separators before
     * either path signs it, so both services receive the same compact text.
     */
    public static String sign(String orgMsg, boolean isXml) throws EBServiceException {
        String bankFrontChoose = EBContext.getContext().getParameter().getBankParameter("bankFront_choose");
        if ("CFCA".equals(bankFrontChoose)) {
            logger.info("cfca请求报文：" + orgMsg);
            if (isXml) {
                orgMsg = JDomUtils.xml2XmlWithOutIndentLineSeparator(orgMsg, "GBK");
            }
            String responseStr = doCFCASign(orgMsg);
            logger.info("cfca返回报文：" + responseStr);
            Document doc = JDomUtils.str2Doc(responseStr, "GBK");
            Element root = doc.getRootElement();
            Element body = root.getChild("body");
            // A reply with no body, or a body without a sign child or with an empty one, is a
            // failure, so no message goes out unsigned.
            String sign = body != null ? body.getChildTextTrim("sign") : "";
            if (StringUtils.isEmpty(sign)) {
                String msg = ResManager.loadKDString("获得sign数据失败。", "SignHelper_3", "ebg-aqap-banks-bosh-dc");
                logger.info(msg);
                throw EBExceiptionUtil.serviceException(msg);
            }
            return sign;
        }
        String signMsg = createSignRequest(orgMsg, isXml);
        String signRspMsg = doSign(signMsg);
        logger.infoFilerLog("签名返回内容:" + signRspMsg);
        // A reply without an XML declaration is taken to be missing both the declaration and the
        // opening msg tag, and both are prepended so getSignedData can parse it as one document.
        if (!signRspMsg.startsWith("<?xml")) {
            signRspMsg = "<?xml version=\"1.0\" encoding=\"gb2312\"?><msg>" + signRspMsg;
        }
        String signedData = getSignedData(signRspMsg);
        logger.info("签名成功.");
        return signedData;
    }


    /**
     * The head always carries msg_type 0, msg_id 1005, msg_sn 0 and version 1, and only the body
     * depends on orgMsg.
     */
    public static String createSignRequest(String orgMsg, boolean isXml) throws EBServiceException {
        Element msg_head = new Element("msg_head");
        JDomUtils.addChild(msg_head, "msg_type", "0");
        JDomUtils.addChild(msg_head, "msg_id", "1005");
        JDomUtils.addChild(msg_head, "msg_sn", "0");
        JDomUtils.addChild(msg_head, "version", "1");

        Element msg_body = new Element("msg_body");

        if (isXml) {
            orgMsg = JDomUtils.xml2XmlWithOutIndentLineSeparator(orgMsg, "GBK");
        }
        // The length is a byte count in the communication encoding, not a character count, so in
        // GBK two Chinese characters give 4.
        JDomUtils.addChild(msg_body, "origin_data_len", "" +
                CommumicationHelper.getByte(orgMsg, CommumicationHelper.getEncoding4Comm()).length);
        // The same flag decides two things: whether origin_data is wrapped in CDATA here, and
        // whether escaped angle brackets are restored after serialising.
        if (BankBusinessConfig.isSignHasCDATA()) {
            Element originData = JDomUtils.addChild(msg_body, "origin_data");
            originData.addContent(new CDATA(orgMsg));
        } else {
            JDomUtils.addChild(msg_body, "origin_data", orgMsg);
        }
        Element msg = new Element("msg");

        JDomUtils.addChild(msg, msg_head);
        JDomUtils.addChild(msg, msg_body);
        String result = "";
        if (BankBusinessConfig.isSignHasCDATA()) {
            result = JDomUtils.root2StringNoIndentLineNoSeparator(msg, "GBK");
        } else {
            result = JDomUtils.root2StringNoIndentLineNoSeparator(msg, "GBK");
            // Without CDATA, the serialiser escapes the markup inside origin_data. Turning &lt;
            // and &gt; back sends the original tags as raw XML, so "<a>" goes out as <a> and not
            // as &lt;a&gt;.
            result = result.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
        }
        return result;
    }

    /**
     * Same as sign(orgMsg, true), so the input is always flattened as XML first.
     */
    public static String sign(String orgMsg) throws EBServiceException {
        return sign(orgMsg, true);
    }


    /**
     * The connection comes from the framework's auto-initialised factory, and CommumicationHelper
     * both writes the request and reads the reply. The output stream is closed only after the
     * reply is returned, and any Throwable, including runtime errors, is rethrown as a service
     * exception.
     */
    public static String doSign(String signMsg) throws EBServiceException {
        try {
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            IConnection conn = factory.createSignConnection();
            conn.openConnection();
            try (OutputStream outputStream = conn.getOutputStream()) {
                return CommumicationHelper.sendAndRecvMessage(conn, outputStream, signMsg);
            }
        } catch (Throwable t) {
            throw EBExceiptionUtil.serviceException(t);
        }
    }

    public static String doCFCASign(String signMsg) throws EBServiceException {
        try {
            String ip = RequestContextUtils.getBankParameterValue("ip");
            String port = RequestContextUtils.getBankParameterValue("signPort");
            String timeOut = RequestContextUtils.getBankParameterValue("timeout");
            // Only ip and signPort form the URL, so the request always goes to the root path over
            // plain HTTP.
            URL url = new URL("http://" + ip + ":" + port);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Accept-Language", "zh-cn");
            conn.setRequestProperty("Content-Type-CFCA", "CFCA_SIGN/1.0");
            conn.setRequestProperty("Sign-Type", "P7_ATTACH");
            conn.setRequestProperty("Proxy-Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/xml");
            conn.setDoInput(true);
            conn.setConnectTimeout(2000);
            // The connect timeout is fixed at 2000 ms, while the timeout parameter is read in
            // minutes, so "3" gives 3 * 60 * 1000 = 180000 ms. A non-numeric value throws
            // NumberFormatException, which the catch below wraps.
            conn.setReadTimeout(Integer.parseInt(timeOut) * 60 * 1000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.connect();
            try (OutputStream outputStream = conn.getOutputStream()) {
                try (OutputStreamWriter out = new OutputStreamWriter(outputStream, RequestContextUtils.getCharset())) {
                    out.write(signMsg);
                    out.flush();

                    String rspStr;
                    StringBuilder builder = new StringBuilder();
                    // Reading the status code completes the request and waits for the server's
                    // reply.
                    int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {
                        try (InputStream inputStream = conn.getInputStream()) {
                            try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream, RequestContextUtils.getCharset())) {
                                try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                                    String line;
                                    // readLine drops line breaks, so a multi-line reply is joined
                                    // without separators.
                                    while ((line = bufferedReader.readLine()) != null) {
                                        builder.append(line);
                                    }
                                }
                            }
                        }
                        rspStr = builder.toString();
                    } else {
                        try (InputStream inputStream = conn.getErrorStream()) {
                            try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream, RequestContextUtils.getCharset())) {
                                try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                                    String line;
                                    while ((line = bufferedReader.readLine()) != null) {
                                        builder.append(line);
                                    }
                                }
                            }
                            // A non-200 body is logged and the call fails, so the caller never
                            // parses an error page as a signature reply.
                            rspStr = builder.toString();
                            logger.error("返回非200响应码,响应码{},响应报文:{}", responseCode, rspStr);
                            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("签名服务返回非200响应码：%s。", "SignHelper_4", "ebg-aqap-banks-bosh-dc"), responseCode));
                        }
                    }
                    return rspStr;
                }
            }
        } catch (Throwable t) {
            throw EBExceiptionUtil.serviceException(t);
        }
    }

    /**
     * The reply is parsed as GBK. An error_no element, even an empty one, counts as failure before
     * signed_data is checked. signed_data is returned trimmed, and a reply with neither element
     * ends in an exception.
     */
    public static String getSignedData(String retSignMsg) throws EBServiceException {
        Element root = JDomUtils.string2Root(retSignMsg, "GBK");
        Element msg_body = root.getChild("msg_body");
        String error_no = msg_body.getChildTextTrim("error_no");
        if (null != error_no) {
            String msg = String.format(ResManager.loadKDString("签名失败， error_no：%s。", "SignHelper_2", "ebg-aqap-banks-bosh-dc"), error_no);
            logger.info(msg);
            throw EBExceiptionUtil.serviceException(msg);
        }
        String signed_data = msg_body.getChildTextTrim("signed_data");
        if (signed_data != null) {
            return signed_data;
        }

        String msg = ResManager.loadKDString("获得signed_data数据失败。", "SignHelper_1", "ebg-aqap-banks-bosh-dc");
        logger.info(msg);
        throw EBExceiptionUtil.serviceException(msg);
    }
}
