/* Stands in for the host platform: a payment's system fields. */
package kd.ebg.aqap.business.payment.utils;

import kd.ebg.aqap.common.model.PaymentInfo;

public class PaymentInfoSysFiled {
    public static void set(PaymentInfo info, String key, String value) {
        info.getSysFields().put(key, value);
    }

    public static String get(PaymentInfo info, String key) {
        return info.getSysFields().get(key);
    }
}
