/*
 * Builds the logon request: ReqParam with the customer number (bank parameter USER_ID), wrapped
 * with the sequence.
 */
package kd.ebg.aqap.banks.bosh.dc.service.login;

import kd.ebg.aqap.banks.bosh.dc.utils.Packer;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class LoginAndOutPacker {
	public static String packLoginMsg(String sequence) {
		Element reqParam = new Element("ReqParam");
		JDomUtils.addChild(reqParam, "USERID", RequestContextUtils.getBankParameterValue("USER_ID"));
		return Packer.packAllInOne(sequence, reqParam);
	}
}
