/*
 * Reads the bank's result code (retCode) and message (errMsg) from BOSEBankData/opRep.
 */
package kd.ebg.aqap.banks.bosh.dc.utils;

import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Parses the whole reply as GBK and copies the trimmed retCode and errMsg into a BankResponse. A
 * missing element gives null, which callers comparing the code with "0" treat as not successful.
 */
public class Parser {
    public static BankResponse parseResponse(String responseStr) {
        Element opRep = JDomUtils.string2Root(responseStr, "GBK").getChild("opRep");
        BankResponse rsp = new BankResponse();
        rsp.setResponseCode(opRep.getChildTextTrim("retCode"));
        rsp.setResponseMessage(opRep.getChildTextTrim("errMsg"));
        return rsp;
    }
}
