/*
 * Extracts the logon session id. After logging the raw reply, it rejects a reply that is empty,
 * shorter than 40 characters or starts with '<'. Otherwise it returns the reply's first 40
 * characters.
 */
package kd.ebg.aqap.banks.bosh.dc.service.login;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

public class LoginAndOutParser {
	private static final EBGLogger logger = EBGLogger.getInstance().getLogger(LoginAndOutParser.class);
	public static String parseLogonSessionID(String msgs) {
		logger.info("登录返回报文{}", msgs);
		if (StringUtils.isEmpty(msgs) || msgs.length() < 40 || msgs.startsWith("<")) {
			throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取登录交易 dst_sessionId失败，请检查响应报文。", "LoginAndOutParser_0", "ebg-aqap-banks-bosh-dc", new Object[0]));
		}
		return msgs.substring(0, 40);
	}
}
