/* Stands in for the host platform: a payment-result query service. */
package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;

public interface IQueryPay {
    EBBankPayResponse query(BankPayRequest request);
}
