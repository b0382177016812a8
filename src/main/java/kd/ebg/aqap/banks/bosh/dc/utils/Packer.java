/*
 * Builds the bank's request texts. packAllInOne wraps ReqParam as
 * BOSEBankData/opReq(serialNo, reqTime, ReqParam). getCommonBizReqData builds the form body with
 * the session, the operation name and the request data as given. addKd appends "KD" and the KD
 * flag id to the explanation, which is cut so that the remark stays within 40 characters.
 */
package kd.ebg.aqap.banks.bosh.dc.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class Packer {
    public static String packAllInOne(String serialNo, Element reqParam) {
        Element root = new Element("BOSEBankData");
        Element opReq = JDomUtils.addChild(root, "opReq");
        JDomUtils.addChild(opReq, "serialNo", serialNo);
        JDomUtils.addChild(opReq, "reqTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        JDomUtils.addChild(opReq, reqParam);
        return JDomUtils.root2StringNoIndentLineNoSeparator(root, "GBK");
    }

    public static String getCommonBizReqData(String session, String opName, String reqData) {
        return "dse_sessionId=" + session + "&opName=" + opName + "&reqData=" + reqData;
    }

    public static String addKd(PaymentInfo info) {
        String flag = "KD" + info.getKdFlagID();
        return CommonUtil.getSubString(info.getExplanation(), 40 - flag.length()) + flag;
    }
}
