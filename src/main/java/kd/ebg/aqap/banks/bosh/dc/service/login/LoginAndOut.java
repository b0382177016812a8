/*
 * Obtains a bank session id by logging on. login4GetSession signs the packed logon message, may
 * escape it in CFCA mode, URL-encodes it into a form body and posts it through
 * sendAndRecvMsg4Login. The reply starts with a 40-character session id, followed by a standard
 * response that must report code 0.
 */
package kd.ebg.aqap.banks.bosh.dc.service.login;

import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.ConfigurationUtil;
import kd.ebg.aqap.banks.bosh.dc.service.sign.SignHelper;
import kd.ebg.aqap.banks.bosh.dc.utils.BOSH_URLEncode;
import kd.ebg.aqap.banks.bosh.dc.utils.CommonUtil;
import kd.ebg.aqap.banks.bosh.dc.utils.CommumicationHelper;
import kd.ebg.aqap.banks.bosh.dc.utils.Parser;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.log.EBGLogger;

public class LoginAndOut {
	private static final EBGLogger logger = EBGLogger.getInstance().getLogger(LoginAndOut.class);

	public static String login4GetSession() {
		String sequence = Sequence.gen18Sequence();
		String loginMsg = LoginAndOutPacker.packLoginMsg(sequence);
		String signedLoginMsg = SignHelper.sign(loginMsg);
		if (CommonUtil.isCFCA()) {
			String bosh_urlencoded = ConfigurationUtil.getString("BOSH_URLENCODED");
			// A missing BOSH_URLENCODED setting also passes this test. So the escaping of +, / and
			// = and the removal of line breaks happen unless the setting is exactly 0.
			if (!"0".equalsIgnoreCase(bosh_urlencoded)) {
				signedLoginMsg = signedLoginMsg.replace("+", "%2B").replace("/", "%2F").replace("=", "%3D")
						.replace("\r", "").replace("\n", "");
			}
		}
		String reqData = BOSH_URLEncode.encode(signedLoginMsg);
		StringBuilder buffer = new StringBuilder();
		buffer.append("opName").append("=").append("CebankUserLogon1_1Op").append("&").append("reqData").append("=")
				.append(reqData);
		String recvMsg = sendAndRecvMsg4Login(buffer.toString());
		String session = LoginAndOutParser.parseLogonSessionID(recvMsg);
		// The first 40 characters are the session id, and the response parsed next starts one
		// character after them, at index 41.
		recvMsg = recvMsg.substring(41);
		BankResponse rsp = Parser.parseResponse(recvMsg);
		// The session is returned only when the bank reports code 0. Any other code becomes a
		// service exception that carries the bank's code and message.
		if (!"0".equals(rsp.getResponseCode())) {// 登录失败
			throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("登录交易失败，银行响应:%1$s，%2$s。",
					"LoginAndOut_1", "ebg-aqap-banks-bosh-dc", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
		}
		return session;
	}

	/**
	 * Posts to the session servlet, not the business servlet used by payments. Any Throwable, I/O
	 * errors included, is wrapped into a service exception.
	 */
	public static String sendAndRecvMsg4Login(String msg) {
		try {
			ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
			factory.setUri("/CM/APISessionReqServlet");
			factory.setHttpHeader("User-Agent", "MSIE");
			IConnection conn = factory.createExchangeConnection();
			conn.openConnection();
			try (OutputStream outputStream = conn.getOutputStream()) {
				return CommumicationHelper.sendAndRecvMessage(conn, outputStream, msg);
			}
		} catch (Throwable t) {
			throw EBExceiptionUtil.serviceException(t);
		}
	}
}
