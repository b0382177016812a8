/*
 * Sends single payments. pack picks one of four XML field layouts from the same-bank, same-city
 * and Shanghai-same-city tests and configuration, then adds REMK and COSE and wraps the result
 * with the bank batch sequence id. It then signs and URL-encodes that body and logs on for a fresh
 * session. Last, it builds the request from the session, the operation name and the body. parse
 * maps the bank's acceptance code onto the payment states. configFactory directs the exchange to
 * /CM/APIReqServlet.
 */
package kd.ebg.aqap.banks.bosh.dc.service.payment;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bosh.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.bosh.dc.service.login.LoginAndOut;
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
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PaymentImpl extends AbstractPayImpl implements IPay {
	private static final EBGLogger logger = EBGLogger.getInstance().getLogger(PaymentImpl.class);

	public String getDeveloper() {
		return null;
	}

	public String getBizCode() {
		return ResManager.loadKDString(
				"同行对私 transferPersonal1_1Op" + "，" + "同行对公 transferInner1_1Op" + "，" + "跨行上海同城 transferSHCity1_1Op"
						+ "，" + "跨行同城(非上海) transferSameCity1_1Op" + "，" + "跨行异地 transferDiffCity1_1O",
				"", "ebg-aqap-banks-bosh-dc", new Object[0]);
	}

	public String getBizDesc() {
		return null;
	}

	public String pack(BankPayRequest request) {
		List<PaymentInfo> paymentInfos = request.getPaymentInfos();
		// Only one item is allowed, matching getBatchSize. An empty list reaches get(0) and throws
		// IndexOutOfBoundsException.
		if (paymentInfos.size() > 1) {
			throw EBExceiptionUtil.serviceException(
					ResManager.loadKDString("上海银行不支持批量支付业务。", "PaymentImpl_0", "ebg-aqap-banks-bosh-dc", new Object[0]));
		}
		PaymentInfo paymentInfo = paymentInfos.get(0);
		Element reqParam = new Element("ReqParam");
		logger.info("===是否同行===" + paymentInfo.getSameBank());
		logger.info("===是否同城===" + paymentInfo.getSameCity());
		// Same-bank payments use the simplest layout. Cross-bank payments split into Shanghai
		// same-city, other same-city and different-city layouts.
		if (PayTypeHelper.isSameBank(paymentInfo)) {
			reqParam = pack4SameBank(reqParam, paymentInfo);
		} else {
			logger.info("===跨行支付===");
			if (PayTypeHelper.isSameCity(paymentInfo)) {
				logger.info("同城支付");
				if (PayTypeHelper.isShangHaiSameCity(paymentInfo)) {
					logger.info("同城上海支付");
					logger.info("账户所在===" + paymentInfo.getAccCity());
					logger.info("收款人所在===" + paymentInfo.getIncomeCity());
					reqParam = pack4DiffBankShangHaiSameCity(reqParam, paymentInfo);
				} else {
					logger.info("非同城上海支付");
					// When isSameCityToDiff is on, a non-Shanghai same-city payment gets the
					// different-city fields, and getTransferTypeOP returns transferDiffCity1_1Op.
					if (BankBusinessConfig.isSameCityToDiff()) {
						reqParam = pack4DiffBankDiffCity(reqParam, paymentInfo);
					} else {
						reqParam = pack4DiffBankSameCity(reqParam, paymentInfo);
					}
				}
			} else {
				logger.info("异地支付（非同城）");
				reqParam = pack4DiffBankDiffCity(reqParam, paymentInfo);
			}
		}
		// Uses the same PayTypeHelper tests as the branching above. Same-bank payments are further
		// split by the individual flag.
		String transferTypeOP = getTransferTypeOP(paymentInfo);

		// With the KD flag enabled, REMK holds Packer.addKd's value after the flag id is set from
		// the bank detail sequence id. Otherwise REMK holds the explanation.
		if (BankBusinessConfig.isAddKDFlagToPay()) {
			PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
			JDomUtils.addChild(reqParam, "REMK", Packer.addKd(paymentInfo));
		} else {
			// add explanation
			String exp = paymentInfo.getExplanation();
			// Cuts the explanation to 40 characters. For example, a 55-character explanation keeps
			// characters 0–39.
			if (exp.length() > 40) {
				exp = exp.substring(0, 40);
			}
			JDomUtils.addChild(reqParam, "REMK", exp);
		}

		// COSE is always added as an empty element, after all layout fields and REMK.
		JDomUtils.addChild(reqParam, "COSE", "");
		String packAll = Packer.packAllInOne(paymentInfo.getBankBatchSeqID(), reqParam);
		// Line breaks are removed before signing, so the signed text is the single-line form that
		// gets URL-encoded.
		packAll = packAll.replaceAll("\r", "").replaceAll("\n", "");
		String signedPayMsg = SignHelper.sign(packAll);
		String reqData = BOSH_URLEncode.encode(signedPayMsg);
		// Each pack call logs on again for a new session. A logon failure escapes pack as a
		// service exception, before any payment is sent.
		String session = LoginAndOut.login4GetSession();
		return Packer.getCommonBizReqData(session, transferTypeOP, reqData);
	}

	/**
	 * Records only whether the bank accepted the request. Code 0 marks every item SUBMITED. Any
	 * other code marks them UNKNOWN, not failed, and keeps the bank's code and message.
	 * QueryPaymentImpl, named by defaultQueryClass, handles follow-up queries.
	 */
	public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
		List<PaymentInfo> infos = request.getPaymentInfos();
		BankResponse rsp = Parser.parseResponse(responseStr);
		if (!"0".equals(rsp.getResponseCode())) {// 银行受理失败
			EBGBusinessUtils.setPaymentState(infos, PaymentState.UNKNOWN, "", rsp.getResponseCode(),
					rsp.getResponseMessage());
		} else {
			EBGBusinessUtils.setPaymentState(infos, PaymentState.SUBMITED, "", "", "");
		}
		EBBankPayResponse response = new EBBankPayResponse();
		response.setPaymentInfos(infos);
		return response;
	}

	public EBBankPayResponse pay(BankPayRequest request) {
		return doBiz(request);
	}

	public int getBatchSize() {
		return 1;
	}

	/**
	 * Accepts only sub-business type pay. Same-bank payments are taken unless
	 * isCrossUsedBySameBank is on. Other payments depend on newOrOld.
	 */
	@Override
	public boolean match(PaymentInfo info) {
		if ("pay".equalsIgnoreCase(info.getSubBizType())) {
			if (info.is2SameBank()) {
				return !BankBusinessConfig.isCrossUsedBySameBank();
			}
			return BankBusinessConfig.newOrOld();
		}
		return false;
	}

	@Override
	public Class<? extends IQueryPay> defaultQueryClass() {
		return QueryPaymentImpl.class;
	}

	/**
	 * Different-city layout, in order: ACNO, OPAC, TRAM, EXNM, NAME, PBNO and USAG. PBNO comes
	 * from PayTypeHelper.getPBNO.
	 */
	private Element pack4DiffBankDiffCity(Element reqParam, PaymentInfo paymentInfo) {
		// 付款人账号
		// 收款人账号
		// 金额
		// 商行行名
		// 户名
		// 人民银行联行号
		// 摘要
		JDomUtils.addChild(reqParam, "ACNO", paymentInfo.getAccNo());
		JDomUtils.addChild(reqParam, "OPAC", paymentInfo.getIncomeAccNo());
		// Amounts are rounded half-up to two decimals. For example, 12.345 becomes "12.35" and 100
		// becomes "100.00".
		JDomUtils.addChild(reqParam, "TRAM", paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toString());
		JDomUtils.addChild(reqParam, "EXNM", paymentInfo.getIncomeBankName());
		JDomUtils.addChild(reqParam, "NAME", paymentInfo.getIncomeAccName());
		JDomUtils.addChild(reqParam, "PBNO", PayTypeHelper.getPBNO(paymentInfo));
		// USAG comes from the explanation, passed to CommonUtil.getSubString with limit 20, when
		// isDescToUse is on. Otherwise it comes from the Chinese use text.
		if (BankBusinessConfig.isDescToUse()) {
			JDomUtils.addChild(reqParam, "USAG", CommonUtil.getSubString(paymentInfo.getExplanation(), 20));
		} else {
			JDomUtils.addChild(reqParam, "USAG", paymentInfo.getUseCn());
		}
		return reqParam;
	}

	/**
	 * Same-city layout. It sends EXNO from PayTypeHelper.getEXNO in place of PBNO and places it
	 * before NAME and EXNM.
	 */
	public static Element pack4DiffBankSameCity(Element reqParam, PaymentInfo paymentInfo) {
		// 付款人账号
		// 收款人账号
		// 金额
		// 联行号
		// 户名
		// 商行行名
		// 摘要
		JDomUtils.addChild(reqParam, "ACNO", paymentInfo.getAccNo());
		JDomUtils.addChild(reqParam, "OPAC", paymentInfo.getIncomeAccNo());
		JDomUtils.addChild(reqParam, "TRAM", paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toString());
		JDomUtils.addChild(reqParam, "EXNO", PayTypeHelper.getEXNO(paymentInfo));
		JDomUtils.addChild(reqParam, "NAME", paymentInfo.getIncomeAccName());
		JDomUtils.addChild(reqParam, "EXNM", paymentInfo.getIncomeBankName());
		if (BankBusinessConfig.isDescToUse()) {
			JDomUtils.addChild(reqParam, "USAG", CommonUtil.getSubString(paymentInfo.getExplanation(), 20));
		} else {
			JDomUtils.addChild(reqParam, "USAG", paymentInfo.getUseCn());
		}
		return reqParam;
	}

	/**
	 * Shanghai same-city layout. It sends only ACNO, BCCD, OPAC, NAME and TRAM, in that order,
	 * with no bank name and no USAG.
	 */
	public static Element pack4DiffBankShangHaiSameCity(Element reqParam, PaymentInfo paymentInfo) {
		// 付款人账号
		// 收款人账号
		// 金额
		// 上海同城联行号
		// 户名
		JDomUtils.addChild(reqParam, "ACNO", paymentInfo.getAccNo());
		JDomUtils.addChild(reqParam, "BCCD", PayTypeHelper.getBCCD(paymentInfo));
		JDomUtils.addChild(reqParam, "OPAC", paymentInfo.getIncomeAccNo());
		JDomUtils.addChild(reqParam, "NAME", paymentInfo.getIncomeAccName());
		JDomUtils.addChild(reqParam, "TRAM", paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toString());
		return reqParam;
	}

	/**
	 * Same-bank layout. It carries no bank code or bank name, only accounts, amount, name and
	 * USAG.
	 */
	public static Element pack4SameBank(Element reqParam, PaymentInfo paymentInfo) {
		JDomUtils.addChild(reqParam, "ACNO", paymentInfo.getAccNo());
		JDomUtils.addChild(reqParam, "OPAC", paymentInfo.getIncomeAccNo());
		JDomUtils.addChild(reqParam, "TRAM", paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toString());
		JDomUtils.addChild(reqParam, "NAME", paymentInfo.getIncomeAccName());
		if (BankBusinessConfig.isDescToUse()) {
			JDomUtils.addChild(reqParam, "USAG", CommonUtil.getSubString(paymentInfo.getExplanation(), 20));
		} else {
			JDomUtils.addChild(reqParam, "USAG", paymentInfo.getUseCn());
		}
		return reqParam;
	}

	private String getTransferTypeOP(PaymentInfo paymentInfo) {
		if (PayTypeHelper.isSameBank(paymentInfo)) {
			if (paymentInfo.getIndividual()) {
				return "transferPersonal1_1Op";
			}
			return "transferInner1_1Op";
		}
		if (PayTypeHelper.isSameCity(paymentInfo)) {
			if (PayTypeHelper.isShangHaiSameCity(paymentInfo)) {
				return "transferSHCity1_1Op";
			}
			if (!BankBusinessConfig.isSameCityToDiff()) {
				return "transferSameCity1_1Op";
			}
		}
		return "transferDiffCity1_1Op";
	}

	/**
	 * Sends payments to the business servlet with the same User-Agent as logon. In CFCA mode it
	 * adds the Content-Type-CFCA header with a fixed value.
	 */
	@Override
	public void configFactory(ConnectionFactory factory) {
		super.configFactory(factory);
		factory.setUri("/CM/APIReqServlet");
		factory.setHttpHeader("User-Agent", "MSIE");
		if (CommonUtil.isCFCA()) {
			factory.setHttpHeader("Content-Type-CFCA", "123456");
		}
	}
}
