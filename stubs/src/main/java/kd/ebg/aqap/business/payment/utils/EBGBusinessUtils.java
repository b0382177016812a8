/* Stands in for the host platform: sets the state of payments. */
package kd.ebg.aqap.business.payment.utils;

import java.util.List;

import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;

public class EBGBusinessUtils {
    public static void setPaymentState(List<PaymentInfo> infos, PaymentState state, String msg, String bankCode, String bankMsg) {
        for (PaymentInfo info : infos) {
            info.setState(state);
            info.setStateMsg(msg);
            info.setBankCode(bankCode);
            info.setBankMsg(bankMsg);
        }
    }
}
