/*
 * Queries historical balances one day per page. The current page, held by the base class, is an
 * offset in days from the request's start date. pack builds a request for the account and that day
 * under queryHistoryCurrentBalance1_1Op. parse reads the single opResult into one BalanceInfo
 * dated at midnight of that day, then either advances the page or marks the last page once the day
 * equals the end date. pack and parse both recompute the day from the same current page, so the
 * page must not change between them.
 */
package kd.ebg.aqap.banks.bosh.dc.service.balance;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bosh.dc.service.login.LoginAndOut;
import kd.ebg.aqap.banks.bosh.dc.utils.CommonUtil;
import kd.ebg.aqap.banks.bosh.dc.utils.CommumicationHelper;
import kd.ebg.aqap.banks.bosh.dc.utils.Packer;
import kd.ebg.aqap.banks.bosh.dc.utils.Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankHeader;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 历史余额查询，每页查询一天
 *
 */
public class HistoryBalanceImpl extends AbstractBalanceImpl implements IHisBalance {
    @Override
    public boolean isSupportPage(BankBalanceRequest request) {
        return true;
    }
    @Override
    public String pack(BankBalanceRequest request) {
        BankHeader header = request.getHeader();
        BankAcnt acnt = header.getAcnt();
        String sequence = Sequence.genSequence();
        String currentPage = this.getCurrentPage();
        // The page number is a day offset: page "2" queries the start date plus two days.
        // Long.parseLong throws if the page is not numeric.
        LocalDate searchDate = request.getStartDate().plusDays(Long.parseLong(currentPage));
        Element reqParam = new Element("ReqParam");
        JDomUtils.addChild(reqParam, "ACNO", acnt.getAccNo());
        // Only ACNO and DATE are sent, without the SUMU count or opReqSet wrapper used for the
        // current-day balance.
        JDomUtils.addChild(reqParam, "DATE", LocalDateUtil.formatDate(searchDate));
        String packAll = Packer.packAllInOne(sequence, reqParam);
        packAll = JDomUtils.xml2XmlWithOutIndentLineSeparator(packAll, CommumicationHelper.getEncoding4Comm());
        // A session is obtained in every pack call, so each day's request carries the session
        // returned at that moment.
        String session = LoginAndOut.login4GetSession();
        return Packer.getCommonBizReqData(session, "queryHistoryCurrentBalance1_1Op", packAll);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String responseStr) {
        List<BalanceInfo> balances = new ArrayList<>(1);
        //每页只返回一天的报文；先按最后一页处理，需要翻页时再清除
        setLastPage(true);
        BalanceInfo info = new BalanceInfo();
        BankAcnt acnt = bankBalanceRequest.getHeader().getAcnt();
        // A code other than "0" throws for the whole page instead of being stored as a record
        // error.
        BankResponse rsp = Parser.parseResponse(responseStr);
        if (!"0".equals(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(
                    ShowTipUtil.getResponseErrorTips(rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        try {
            Element root = JDomUtils.string2Root(responseStr, "GBK");
            Element opRep = root.getChild("opRep");
            Element opResult = opRep.getChild("opResult");
            String acno = opResult.getChildTextTrim("ACNO");
            setBankAcnt(info, bankBalanceRequest.getBankAcntList(), acno);
            // AVLB is stored as the current balance, and no separate available balance is set from
            // this reply.
            String avlb = opResult.getChildTextTrim("AVLB");
            setCurrentBalance(info, avlb);
            String currentPage = this.getCurrentPage();
            // The day is recomputed from the same page that pack used, so the balance is dated to
            // the day actually requested.
            LocalDate searchDate = bankBalanceRequest.getStartDate().plusDays(Long.parseLong(currentPage));
            String date = LocalDateUtil.formatDate(searchDate);
            // The pattern needs formatDate to produce yyyyMMdd. With "000000" appended, the time
            // becomes midnight of the queried day, and any mismatch throws into the catch below.
            info.setBalanceDateTime(LocalDateTime.parse(date + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            String currency = opResult.getChildTextTrim("ZHLX");
            // ZHLX is used as the currency when present. An empty or missing value falls back to
            // the account's configured currency.
            if (StringUtils.isNotEmpty(currency)) {
                info.setBankCurrency(currency);
            } else {
                info.setBankCurrency(acnt.getCurrency());
            }
            // Paging ends when the queried day equals the end date. Otherwise the last-page mark is
            // cleared and the page is advanced by one, so the next pack targets the following day.
            if (searchDate.isEqual(bankBalanceRequest.getEndDate())) {
                this.setLastPage(true);
            } else{
                this.setLastPage(false);
                this.setCurrentPage(Integer.parseInt(currentPage) + 1);
            }
        } catch (Exception e) {
            info.setError(e.getMessage());
        }
        balances.add(info);
        return new EBBankBalanceResponse(balances);
    }

    @Override
    public LocalDate limitDate() {
        return null;
    }

    /**
     * 开发者
     *
     * @return 开发者
     */
    @Override
    public String getDeveloper() {
        return "dev beta";
    }

    /**
     * 交易码
     *
     * @return 交易码
     */
    @Override
    public String getBizCode() {
        return "queryHistoryCurrentBalance1_1Op";
    }

    /**
     * 逻辑描述
     *
     * @return 接口描述
     */
    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史余额查询", "HistoryBalanceImpl_0", "ebg-aqap-banks-bosh-dc", new Object[0]);
    }

    @Override
    public int queryDays() {
        // One day per query, matching the one-day pages that pack builds from the page offset.
        return 1;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setUri("/CM/APIReqServlet");
        factory.setHttpHeader("User-Agent", "MSIE");
        // When CommonUtil.isCFCA() is true, an extra Content-Type-CFCA header is added with its
        // fixed value. Otherwise only the User-Agent header is set.
        if (CommonUtil.isCFCA()) {
            factory.setHttpHeader("Content-Type-CFCA", "123456");
        }
    }

    @Override
    public boolean match(BankBalanceRequest request) {
        // Same routing rule as BalanceImpl: accounts configured as fixed are excluded here.
        return !BankPropertyConfig.isFixedAcnt(request.getAcnt().getAccNo());
    }
}
