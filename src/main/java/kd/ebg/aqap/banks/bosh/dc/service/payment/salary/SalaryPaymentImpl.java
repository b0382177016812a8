/*
 * Sends a salary batch of up to 1000 payments as a multipart file upload, not through the usual
 * packed request. doBiz builds the file with PayPacker and takes a SHA-256 digest of its bytes in
 * the request charset. It signs and URL-encodes that digest and puts it in the upload URL together
 * with a fresh login session and the batch sequence ID. It then streams the file, reads the reply
 * and hands it to parse, which updates the payments. match picks payments whose
 * subBizType is exactly "pay_for_salary", and queries go through QueryPaymentImpl.
 */
package kd.ebg.aqap.banks.bosh.dc.service.payment.salary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bosh.dc.service.login.LoginAndOut;
import kd.ebg.aqap.banks.bosh.dc.service.payment.QueryPaymentImpl;
import kd.ebg.aqap.banks.bosh.dc.service.sign.SignHelper;
import kd.ebg.aqap.banks.bosh.dc.utils.BOSH_URLEncode;
import kd.ebg.aqap.banks.bosh.dc.utils.CommonUtil;
import kd.ebg.aqap.banks.bosh.dc.utils.Parser;
import kd.ebg.aqap.banks.bosh.dc.utils.SHA256;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBBaseException;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StrUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

public class SalaryPaymentImpl extends AbstractPayImpl implements IPay {
    /**
     * Used by the multipart sendMsg to log the uploaded file name and full content.
     */
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(SalaryPaymentImpl.class);

    private static final String BOUNDARY = "----BoshSalaryUploadBoundary";

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        return "APIUploadUNFileServlet";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("工资接口", "PaymentImpl_1", "ebg-aqap-banks-bosh-dc", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return null;
    }


    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String retMsg) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        BankResponse rsp = Parser.parseResponse(retMsg);
        // Any code other than "0" leaves the payments UNKNOWN with a "not confirmed" note plus the
        // bank's code and message. Only "0" gives SUBMITED.
        if (!"0".equals(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "PayParser_0", "ebg-aqap-banks-bosh-dc", new Object[0]), rsp
                    .getResponseCode(), rsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("已提交银行", "PayParser_1", "ebg-aqap-banks-bosh-dc", new Object[0]), "", "");
        }
        EBBankPayResponse response = new EBBankPayResponse();
        response.setPaymentInfos(paymentInfos);
        return response;
    }


    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) throws EBServiceException {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        try {
            // The charset is required because the digest and the bytes actually sent are both
            // encoded with it. If the two differed, the signature would not match the uploaded
            // file.
            String charsetName = RequestContextUtils.getRequestContext().getCharsetName();
            if (StringUtils.isEmpty(charsetName))
                throw new EBServiceException(ResManager.loadKDString("开发错误，未指定字符集。", "PaymentImpl_2", "ebg-aqap-banks-bosh-dc", new Object[0]));
            // packPay must run before anything is sent: it validates the unit number and writes
            // serial numbers and KD flags onto the payments.
            String fileContent = PayPacker.packPay(paymentInfos);
            // Only the SHA-256 digest of the file is signed, with SignHelper's false option. The
            // file itself goes out unsigned in the multipart body.
            String toSignStr = SHA256.signSHA256(fileContent.getBytes(charsetName));
            // The first payment's batch sequence ID serves both as the serialNo URL parameter and
            // as part of the file name.
            String bankBatchSeqId = paymentInfos.get(0).getBankBatchSeqID();
            String session = LoginAndOut.login4GetSession();
            String signedPayMsg = SignHelper.sign(toSignStr, false);
            String sha = BOSH_URLEncode.encode(signedPayMsg);
            StringBuilder sb = new StringBuilder();
            sb.append("/CM/APIUploadUNFileServlet?dse_sessionId=").append(session)
                    .append("&serialNo=").append(bankBatchSeqId).append("&sha=").append(sha);
            ConnectionFactory factory = getConnectionFactory();
            // The boundary in this header must be the same BOUNDARY that sendMsg writes around the
            // file part. The upload URI built above replaces the "/CM/APIReqServlet" URI set in
            // configFactory.
            factory.setHttpHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            factory.setUri(sb.toString());
            IConnection conn = getConnection(factory);
            openConnection(conn);
            try (OutputStream os = getOutputStream(conn)) {
                String customerNo = RequestContextUtils.getBankParameterValue("USER_ID");
                // The file name is USER_ID + "_012_" + batch ID + ".txt"; for example, USER_ID
                // "C01" and batch "B9" give "C01_012_B9.txt".
                sendMsg(os, fileContent, customerNo + "_012_" + bankBatchSeqId + ".txt", "file");
                try (InputStream is = getInputStream(conn)) {
                    String rsp = recv(is);
                    // parse updates the state of the same PaymentInfo objects that doBiz
                    // returns at the end.
                    parse(bankPayRequest, rsp);
                }
            } catch (Throwable ex) {
                // Any error from sending, receiving, parsing or closing is recorded on the request
                // context and not rethrown. doBiz still returns the payments in whatever state
                // they reached.
                RequestContextUtils.getRequestContext().setThrowableAfterSend(ex);
            }
        } catch (Exception ex) {
            // Failures before or during opening the connection are wrapped in EBServiceException
            // and reach the caller: missing charset, packing, digest, login, signing or factory
            // setup.
            throw new EBServiceException(ex);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Writes one multipart part: the opening boundary, a Content-Disposition with field and file
     * name, and a Content-Type looked up from the file name's extension. These are followed by a
     * blank line, the file content, CRLF and the closing boundary, then a flush. Each piece is
     * written through the two-argument sendMsg.
     */
    private void sendMsg(OutputStream outputStream, String rqstStr, String filename, String fieldName) throws IOException {
        String charsetName = RequestContextUtils.getRequestContext().getCharsetName();
        if (StringUtils.isEmpty(charsetName))
            throw new EBBaseException(ResManager.loadKDString("开发错误，未指定字符集。", "PaymentImpl_2", "ebg-aqap-banks-bosh-dc", new Object[0]));
        log.info("上传的文件名为：" + filename);
        log.info("上传的文件内容为");
        log.info(rqstStr);
        String BOUNDARY_END = StrUtil.format("--{}--\r\n", BOUNDARY);
        String CONTENT_DISPOSITION_FILE_TEMPLATE = "Content-Disposition: form-data; name=\"{}\"; filename=\"{}\"\r\n";
        String CONTENT_TYPE_FILE_TEMPLATE = "Content-Type: {}\r\n\r\n";
        StringBuilder builder = StrUtil.builder()
                .append("--").append(BOUNDARY).append("\r\n");
        builder.append(StrUtil.format(CONTENT_DISPOSITION_FILE_TEMPLATE, fieldName, filename));
        builder.append(StrUtil.format(CONTENT_TYPE_FILE_TEMPLATE, URLConnection
                .getFileNameMap().getContentTypeFor(filename)));
        sendMsg(outputStream, builder.toString());
        sendMsg(outputStream, rqstStr);
        sendMsg(outputStream, "\r\n");
        sendMsg(outputStream, BOUNDARY_END);
        outputStream.flush();
    }

    public void sendMsg(OutputStream outputStream, String requestStr) throws IOException {
        // Over an SSL proxy connection the inherited send does the writing; otherwise the text is
        // encoded with the request charset, the same one used for the digest.
        if (isSSLProxyConnection()) {
            send(outputStream, requestStr);
        } else {
            String charsetName = RequestContextUtils.getRequestContext().getCharsetName();
            outputStream.write(requestStr.getBytes(charsetName));
        }
    }

    @Override
    public int getBatchSize() {
        // At most 1000 payments go into one uploaded file.
        return 1000;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The comparison is case-sensitive, unlike the "pay" check in the cross-bank path.
        return "pay_for_salary".equals(paymentInfo.getSubBizType());
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPaymentImpl.class;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // This URI and these headers are the defaults; doBiz later sets the upload URI and the
        // multipart Content-Type on the factory.
        factory.setUri("/CM/APIReqServlet");
        factory.setHttpHeader("User-Agent", "MSIE");
        if (CommonUtil.isCFCA())
            factory.setHttpHeader("Content-Type-CFCA", "123456");
    }
}
