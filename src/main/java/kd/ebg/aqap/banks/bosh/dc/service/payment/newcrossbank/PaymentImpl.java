/*
 * Builds and sends a single cross-bank transfer to the bank as one signed request. pack puts the
 * payment's fields into a ReqParam XML element, wraps it with the bank batch sequence ID, strips
 * line breaks, signs it and URL-encodes it. It then logs in for a session and combines session,
 * business code and encoded data into the request body. parse maps the bank's response code onto
 * the payment's state. match decides which payments use this path, configFactory sets the
 * endpoint, and queries go through QueryPaymentImpl.
 */
package kd.ebg.aqap.banks.bosh.dc.service.payment.newcrossbank;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bosh.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.bosh.dc.service.login.LoginAndOut;
import kd.ebg.aqap.banks.bosh.dc.service.payment.PayTypeHelper;
import kd.ebg.aqap.banks.bosh.dc.service.payment.QueryPaymentImpl;
import kd.ebg.aqap.banks.bosh.dc.service.sign.SignHelper;
import kd.ebg.aqap.banks.bosh.dc.utils.BOSH_URLEncode;
import kd.ebg.aqap.banks.bosh.dc.utils.CommonUtil;
import kd.ebg.aqap.banks.bosh.dc.utils.Packer;
import kd.ebg.aqap.banks.bosh.dc.utils.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.repository.SettBankKeyWordsRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PaymentImpl extends AbstractPayImpl implements IPay {

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // The same code is passed into Packer.getCommonBizReqData at the end of pack, so it
        // selects the bank operation as well as identifying this implementation.
        return "transferCrossBank1_1Op";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // 上银的跨行没有批量接口，因此直接取第一个就行了
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("上海银行不支持批量支付业务。", "PaymentImpl_0", "ebg-aqap-banks-bosh-dc", new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos.get(0);
        Element reqParam = new Element("ReqParam");
        JDomUtils.addChild(reqParam, "ACNO", paymentInfo.getAccNo());
        // VIRACNO is always sent empty.
        JDomUtils.addChild(reqParam, "VIRACNO", "");
        JDomUtils.addChild(reqParam, "OPAC", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(reqParam, "NAME", paymentInfo.getIncomeAccName());
        // In super mode the PBNO comes from the keyword repository, matched on the payee bank
        // name. An empty match aborts packing with a message naming that bank, so nothing is
        // signed or sent.
        if (BankBusinessConfig.isSuper()) {
            SettBankKeyWordsRepository settBankKeyWordsRepository = SpringContextUtil.getBean(SettBankKeyWordsRepository.class);
            String clearBankNo = settBankKeyWordsRepository.matchBankNoByKey(paymentInfo.getIncomeBankName());
            if (StringUtils.isEmpty(clearBankNo))
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未维护银行%s的接收清算行行号，请在清算行管理页面维护清算行号。", "Codes_5", "ebg-aqap-banks-bosh-dc", new Object[0]), paymentInfo.getIncomeBankName()));
            JDomUtils.addChild(reqParam, "PBNO", clearBankNo);
        } else {
            JDomUtils.addChild(reqParam, "PBNO", PayTypeHelper.getPBNO(paymentInfo));
        }
        // Rounded half-up, so 100.005 becomes "100.01" and 100 becomes "100.00"; the amount
        // always has exactly two decimals.
        JDomUtils.addChild(reqParam, "TRAM", paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        // USAG is either the explanation cut by CommonUtil.getSubString to 20, or the purpose text
        // unchanged.
        if (BankBusinessConfig.isDescToUse()) {
            JDomUtils.addChild(reqParam, "USAG", CommonUtil.getSubString(paymentInfo.getExplanation(), 20));
        } else {
            JDomUtils.addChild(reqParam, "USAG", paymentInfo.getUseCn());
        }
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            // The KD flag ID must be set on the payment before Packer.addKd builds the remark from
            // it.
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
            JDomUtils.addChild(reqParam, "REMK", Packer.addKd(paymentInfo));
        } else {
            String exp = paymentInfo.getExplanation();
            // Without the KD flag the remark is the explanation cut to its first 40 characters; a
            // 55-character explanation keeps characters 0 to 39.
            if (exp.length() > 40)
                exp = exp.substring(0, 40);
            JDomUtils.addChild(reqParam, "REMK", exp);
        }
        // PATH follows the same super-mode switch as PBNO: "02" in super mode, otherwise "01".
        if (BankBusinessConfig.isSuper()) {
            JDomUtils.addChild(reqParam, "PATH", "02");
        } else {
            JDomUtils.addChild(reqParam, "PATH", "01");
        }
        // A reservation is made only when the booking time is strictly after now. The yyyyMMddHH
        // pattern keeps the hour and drops minutes, and the payment is then marked as booked. A
        // null or past time sends an empty PREDATE.
        if (paymentInfo.getBookingTime() != null && paymentInfo
                .getBookingTime().isAfter(LocalDateTime.now())) {
            String bookingTime = paymentInfo.getBookingTime().format(DateTimeFormatter.ofPattern("yyyyMMddHH"));
            JDomUtils.addChild(reqParam, "PREDATE", bookingTime);
            PaymentUtil.setBookPayFlag(paymentInfo);
        } else {
            JDomUtils.addChild(reqParam, "PREDATE", "");
        }
        String packAll = Packer.packAllInOne(paymentInfo.getBankBatchSeqID(), reqParam);
        // Line breaks are removed before signing, so the signature covers exactly the text that is
        // then URL-encoded and sent.
        packAll = packAll.replaceAll("\r", "").replaceAll("\n", "");
        String signedPayMsg = SignHelper.sign(packAll);
        String reqData = BOSH_URLEncode.encode(signedPayMsg);
        // A login runs on every pack call, and its session travels inside the request body rather
        // than in a header.
        String session = LoginAndOut.login4GetSession();
        return Packer.getCommonBizReqData(session, getBizCode(), reqData);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String retMsg) {
        List<PaymentInfo> infos = bankPayRequest.getPaymentInfos();
        BankResponse rsp = Parser.parseResponse(retMsg);
        if ("0".equals(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(infos, PaymentState.SUBMITED, "", "", "");
        } else {
            EBGBusinessUtils.setPaymentState(infos, PaymentState.UNKNOWN, "", rsp.getResponseCode(), rsp.getResponseMessage());
        }
        EBBankPayResponse response = new EBBankPayResponse();
        response.setPaymentInfos(infos);
        return response;
    }

    @Override
    public int getBatchSize() {
        // Matches the check in pack: one payment per request.
        return 1;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The subBizType "pay" is compared case-insensitively. A same-bank payment takes this path
        // only when isCrossUsedBySameBank is on; any other payment takes it exactly when
        // newOrOld() is false.
        if ("pay".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            if (paymentInfo.is2SameBank())
                return BankBusinessConfig.isCrossUsedBySameBank();
            return !BankBusinessConfig.newOrOld();
        }
        return false;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPaymentImpl.class;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The URI and headers are set after the inherited configuration, so they replace any
        // values set there; the CFCA header is added only when CommonUtil.isCFCA() holds.
        super.configFactory(factory);
        factory.setUri("/CM/APIReqServlet");
        factory.setHttpHeader("User-Agent", "MSIE");
        if (CommonUtil.isCFCA())
            factory.setHttpHeader("Content-Type-CFCA", "123456");
    }
}
