/*
 * Queries the result of a payment request by its batch sequence id (the serialNo it was sent
 * with). The bank replies with one opResult per detail: DETAILNO is "1" for a single payment, or
 * the line number written into the salary file (bosh_serialNo). STATUS 0 is success, 1 is failure
 * and anything else is still in process. A reply code other than 0 leaves the payments UNKNOWN.
 */
package kd.ebg.aqap.banks.bosh.dc.service.payment;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bosh.dc.utils.CommonUtil;
import kd.ebg.aqap.banks.bosh.dc.utils.Packer;
import kd.ebg.aqap.banks.bosh.dc.utils.Parser;
import kd.ebg.aqap.banks.bosh.dc.service.login.LoginAndOut;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Asks the bank for the outcome of an already sent payment batch and writes each payment's state
 * back onto its own PaymentInfo. pack puts only the batch sequence id into a new opReq with a
 * fresh serialNo and sends it with a newly obtained logon session. parse first checks the overall
 * reply code through Parser, then matches each payment to an opResult by its detail number. The
 * response wraps the same PaymentInfo list that came in, so callers read the states from the
 * objects they passed.
 */
public class QueryPaymentImpl extends AbstractPayImpl implements IQueryPay {
	@Override
	public String getDeveloper() {
		return "";
	}

	@Override
	public String getBizCode() {
		// pack sends this value as opName in the form body, so it must name the bank's query
		// operation.
		return "queryTransferResult1_1Op";
	}

	@Override
	public String getBizDesc() {
		return ResManager.loadKDString("支付结果查询", "QueryPaymentImpl_0", "ebg-aqap-banks-bosh-dc", new Object[0]);
	}

	@Override
	public EBBankPayResponse query(BankPayRequest request) {
		return doBiz(request);
	}

	@Override
	public String pack(BankPayRequest request) {
		Element reqParam = new Element("ReqParam");
		// Only the first payment's batch id is sent, so all payments of one request are expected
		// to share it, as salary lines do. An empty payment list fails here on get(0).
		JDomUtils.addChild(reqParam, "SERIALNO", request.getPaymentInfos().get(0).getBankBatchSeqID());
		// The query gets its own new serialNo; the payment's batch id travels only inside ReqParam
		// as SERIALNO.
		String packAll = Packer.packAllInOne(Sequence.genSequence(), reqParam);
		// A logon is made every time pack runs, and the session it returns goes into the form
		// body.
		return Packer.getCommonBizReqData(LoginAndOut.login4GetSession(), getBizCode(), packAll);
	}

	@Override
	public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
		List<PaymentInfo> paymentInfos = request.getPaymentInfos();
		BankResponse rsp = Parser.parseResponse(responseStr);
		// Any code other than "0", including a missing retCode that Parser returns as null, marks
		// every payment UNKNOWN rather than FAIL, keeping the bank's code and message on each one.
		if (!"0".equals(rsp.getResponseCode())) {
			EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "PayParser_0", "ebg-aqap-banks-bosh-dc", new Object[0]),
					rsp.getResponseCode(), rsp.getResponseMessage());
			return new EBBankPayResponse(paymentInfos);
		}
		// The reply is parsed a second time as GBK to reach the opResult list, which Parser does
		// not read.
		Element opResultSet = JDomUtils.string2Root(responseStr, "GBK").getChild("opRep").getChild("opResultSet");
		for (PaymentInfo info : paymentInfos) {
			// A payment without bosh_serialNo is taken as a single payment and matched against
			// DETAILNO "1"; salary lines are matched by the line number stored there. A payment
			// that no opResult matches keeps the state it already had.
			String detailNo = PaymentInfoSysFiled.get(info, "bosh_serialNo");
			for (Element opResult : opResultSet.getChildren()) {
				if (opResult.getChildTextTrim("DETAILNO").equals(detailNo == null ? "1" : detailNo)) {
					String status = opResult.getChildTextTrim("STATUS");
					// For example STATUS "0" gives SUCCESS, "1" gives FAIL, and "2" or an empty
					// value gives SUBMITED.
					PaymentState state = "0".equals(status) ? PaymentState.SUCCESS : "1".equals(status) ? PaymentState.FAIL : PaymentState.SUBMITED;
					EBGBusinessUtils.setPaymentState(List.of(info), state, ResManager.loadKDString("银行处理状态：", "QueryPaymentImpl_1", "ebg-aqap-banks-bosh-dc", new Object[0]) + status,
							opResult.getChildTextTrim("ERRCODE"), opResult.getChildTextTrim("ERRMSG"));
				}
			}
		}
		return new EBBankPayResponse(paymentInfos);
	}

	@Override
	public int getBatchSize() {
		return 1000;
	}

	@Override
	public void configFactory(ConnectionFactory factory) {
		super.configFactory(factory);
		// Queries are posted to this servlet path with a User-Agent header; the extra
		// Content-Type-CFCA header is added only when bankFront_choose is CFCA.
		factory.setUri("/CM/APIReqServlet");
		factory.setHttpHeader("User-Agent", "MSIE");
		if (CommonUtil.isCFCA())
			factory.setHttpHeader("Content-Type-CFCA", "123456");
	}
}
