/* Stands in for the host platform: the KD flag id (the bank detail sequence id) and the booked-payment flag. */
package kd.ebg.aqap.business.payment.utils;

import kd.ebg.aqap.common.model.PaymentInfo;

public class PaymentUtil {
    public static void setKdFlagIDByBankDetailSeqID(PaymentInfo info) {
        info.setKdFlagID(info.getBankDetailSeqID());
    }

    public static void setBookPayFlag(PaymentInfo info) {
        PaymentInfoSysFiled.set(info, "bookPay", "true");
    }
}
