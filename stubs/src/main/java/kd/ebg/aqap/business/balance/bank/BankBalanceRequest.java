/* Stands in for the host platform: a balance query for one account over a date range. */
package kd.ebg.aqap.business.balance.bank;

import java.time.LocalDate;
import java.util.List;

import kd.ebg.egf.common.framework.bank.info.BankHeader;
import kd.ebg.egf.common.model.bank.BankAcnt;

public class BankBalanceRequest {
    private final BankHeader header = new BankHeader();
    private final LocalDate startDate;
    private final LocalDate endDate;

    public BankBalanceRequest(BankAcnt acnt, LocalDate startDate, LocalDate endDate) {
        header.setAcnt(acnt);
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public BankHeader getHeader() {
        return header;
    }

    public BankAcnt getAcnt() {
        return header.getAcnt();
    }

    public List<BankAcnt> getBankAcntList() {
        return List.of(header.getAcnt());
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }
}
