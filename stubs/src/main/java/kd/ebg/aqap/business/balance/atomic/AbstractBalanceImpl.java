/* Stands in for the host platform: the balance service template
 * (configFactory, pack, send, receive, parse); history queries repeat it page by page until the
 * service marks the last page. */
package kd.ebg.aqap.business.balance.atomic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.model.bank.BankAcnt;

/**
 * In this stub, doBiz sends the packed text over one connection and hands the whole reply to
 * parse. hisBalance resets the page fields and repeats doBiz while isSupportPage is true and no
 * page has called setLastPage(true); isSupportPage is false by default, so only one call is made.
 */
public abstract class AbstractBalanceImpl {
    private int currentPage;
    private boolean lastPage;

    public abstract String getDeveloper();

    public abstract String getBizCode();

    public abstract String getBizDesc();

    public abstract String pack(BankBalanceRequest request);

    public abstract EBBankBalanceResponse parse(BankBalanceRequest request, String response);

    public boolean match(BankBalanceRequest request) {
        return true;
    }

    public void configFactory(ConnectionFactory factory) {
    }

    public boolean isSupportPage(BankBalanceRequest request) {
        return false;
    }

    public LocalDate limitDate() {
        return null;
    }

    public int queryDays() {
        return 0;
    }

    public boolean async() {
        return false;
    }

    public EBBankBalanceResponse doBiz(BankBalanceRequest request) {
        ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
        configFactory(factory);
        String msg = pack(request);
        IConnection conn = factory.createExchangeConnection();
        try {
            conn.openConnection();
            try (OutputStream os = conn.getOutputStream()) {
                IOUtils.sendFully(os, msg);
                try (InputStream is = conn.getInputStream()) {
                    return parse(request, IOUtils.readFully(is));
                }
            }
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public EBBankBalanceResponse balance(BankBalanceRequest request) {
        return doBiz(request);
    }

    public EBBankBalanceResponse hisBalance(BankBalanceRequest request) {
        List<BalanceInfo> balances = new ArrayList<>();
        currentPage = 0;
        lastPage = false;
        do {
            balances.addAll(doBiz(request).getBalances());
        } while (isSupportPage(request) && !lastPage);
        return new EBBankBalanceResponse(balances);
    }

    public String getCurrentPage() {
        return String.valueOf(currentPage);
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    protected void setBankAcnt(BalanceInfo info, List<BankAcnt> acnts, String accNo) {
        for (BankAcnt acnt : acnts) {
            if (acnt.getAccNo().equals(accNo))
                info.setBankAcnt(acnt);
        }
        if (info.getBankAcnt() == null)
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的账号%s不在查询的账号中。", "AbstractBalanceImpl_0", "ebg-aqap-business"), accNo));
    }

    protected void setBankCurrency(BalanceInfo info, String currency) {
        info.setBankCurrency(currency);
    }

    protected void setAvailableBalance(BalanceInfo info, String amount) {
        info.setAvailableBalance(new BigDecimal(amount));
    }

    protected void setCurrentBalance(BalanceInfo info, String amount) {
        info.setCurrentBalance(new BigDecimal(amount));
    }
}
