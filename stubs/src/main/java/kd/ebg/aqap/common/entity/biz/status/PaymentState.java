/* Stands in for the host platform: the state of a payment. */
package kd.ebg.aqap.common.entity.biz.status;

public enum PaymentState {
    UNKNOWN, SUBMITED, SUCCESS, FAIL
}
