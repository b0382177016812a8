/*
 * The plug-in's business switches, read from the bank parameters of the request context. A switch
 * is on only when its parameter is "true" (any case). The salary unit number is kept per account
 * under account.<accNo>.salaryNo.
 */
package kd.ebg.aqap.banks.bosh.dc;

import kd.ebg.egf.common.context.RequestContextUtils;

public class BankBusinessConfig {
    public static boolean isSameCityToDiff() {
        return isOn("sameCityToDiff");
    }

    public static boolean isAddKDFlagToPay() {
        return isOn("addKDFlagToPay");
    }

    public static boolean isDescToUse() {
        return isOn("descToUse");
    }

    public static boolean isCrossUsedBySameBank() {
        return isOn("crossUsedBySameBank");
    }

    public static boolean newOrOld() {
        return isOn("newOrOld");
    }

    public static boolean isSignHasCDATA() {
        return isOn("signHasCDATA");
    }

    public static boolean isSuper() {
        return isOn("super");
    }

    public static String getPayForSalaryNo(String accNo) {
        return RequestContextUtils.getBankParameterValue("account." + accNo + ".salaryNo");
    }

    private static boolean isOn(String key) {
        return "true".equalsIgnoreCase(RequestContextUtils.getBankParameterValue(key));
    }
}
