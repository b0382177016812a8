/* Stands in for the host platform: account settings; bank parameter account.<no>.fixed=true marks a term-deposit account. */
package kd.ebg.aqap.common.framework.properties;

import kd.ebg.egf.common.context.RequestContextUtils;

public class BankPropertyConfig {
    public static boolean isFixedAcnt(String accNo) {
        return "true".equalsIgnoreCase(RequestContextUtils.getBankParameterValue("account." + accNo + ".fixed"));
    }
}
