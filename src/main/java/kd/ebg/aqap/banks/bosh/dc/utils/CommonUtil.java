/*
 * isCFCA tells whether signing goes through the CFCA service (bank parameter bankFront_choose).
 * getSubString keeps at most the first len characters; null gives "".
 */
package kd.ebg.aqap.banks.bosh.dc.utils;

import kd.ebg.egf.common.context.EBContext;

public class CommonUtil {
    public static boolean isCFCA() {
        return "CFCA".equals(EBContext.getContext().getParameter().getBankParameter("bankFront_choose"));
    }

    public static String getSubString(String str, int len) {
        if (str == null)
            return "";
        return str.length() > len ? str.substring(0, len) : str;
    }
}
