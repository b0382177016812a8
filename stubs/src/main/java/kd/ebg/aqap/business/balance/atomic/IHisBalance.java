/* Stands in for the host platform: a history-balance service. */
package kd.ebg.aqap.business.balance.atomic;

import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;

public interface IHisBalance {
    EBBankBalanceResponse hisBalance(BankBalanceRequest request);
}
