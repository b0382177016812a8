/* Stands in for the host platform: one balance record. */
package kd.ebg.aqap.business.balance.bank;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.ebg.egf.common.model.bank.BankAcnt;

/**
 * A plain holder for one balance record; toString prints the account number, currency, both
 * balances and time, and adds the error only when one is set.
 */
public class BalanceInfo {
    private BankAcnt bankAcnt;
    private String bankCurrency;
    private BigDecimal availableBalance;
    private BigDecimal currentBalance;
    private LocalDateTime balanceDateTime;
    private String error;

    public BankAcnt getBankAcnt() {
        return bankAcnt;
    }

    public void setBankAcnt(BankAcnt bankAcnt) {
        this.bankAcnt = bankAcnt;
    }

    public String getBankCurrency() {
        return bankCurrency;
    }

    public void setBankCurrency(String bankCurrency) {
        this.bankCurrency = bankCurrency;
    }

    public BigDecimal getAvailableBalance() {
        return availableBalance;
    }

    public void setAvailableBalance(BigDecimal availableBalance) {
        this.availableBalance = availableBalance;
    }

    public BigDecimal getCurrentBalance() {
        return currentBalance;
    }

    public void setCurrentBalance(BigDecimal currentBalance) {
        this.currentBalance = currentBalance;
    }

    public LocalDateTime getBalanceDateTime() {
        return balanceDateTime;
    }

    public void setBalanceDateTime(LocalDateTime balanceDateTime) {
        this.balanceDateTime = balanceDateTime;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return (bankAcnt == null ? null : bankAcnt.getAccNo()) + " " + bankCurrency + " current=" + currentBalance
                + " available=" + availableBalance + " at " + balanceDateTime + (error == null ? "" : " error=" + error);
    }
}
