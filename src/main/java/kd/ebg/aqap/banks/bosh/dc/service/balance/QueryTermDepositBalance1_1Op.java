/*
 * Queries the balance of accounts configured as fixed, since match is true only for them, through
 * queryTermDepositBalance1_1Op. pack sends just the account number with a fresh sequence and
 * session. parse maps the single opResult to one BalanceInfo timestamped at parse time. History
 * queries are refused because hisBalance always throws, so pack and parse here serve only the
 * current balance.
 */
package kd.ebg.aqap.banks.bosh.dc.service.balance;

import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bosh.dc.service.login.LoginAndOut;
import kd.ebg.aqap.banks.bosh.dc.utils.CommumicationHelper;
import kd.ebg.aqap.banks.bosh.dc.utils.Packer;
import kd.ebg.aqap.banks.bosh.dc.utils.Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 定期账户余额查询，不支持历史余额
 */
public class QueryTermDepositBalance1_1Op extends AbstractBalanceImpl implements IBalance, IHisBalance {
    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "queryTermDepositBalance1_1Op";
    }

    @Override
    public EBBankBalanceResponse hisBalance(BankBalanceRequest request) {
        // Overrides the inherited history flow completely: pack and parse are never reached for a
        // history request, and the caller gets a service exception instead.
        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持查询定期户历史余额。", "QueryTermDepositBalance1_1Op_0", "ebg-aqap-banks-bosh-dc", new Object[0]));
    }

    @Override
    public String getBizDesc() {
        return "";
    }

    @Override
    public String pack(BankBalanceRequest request) {
        String sequence = Sequence.genSequence();
        Element reqParam = new Element("ReqParam");
        JDomUtils.addChild(reqParam, "ACNO", request.getHeader().getAcnt().getAccNo());
        String packAll = Packer.packAllInOne(sequence, reqParam);
        packAll = JDomUtils.xml2XmlWithOutIndentLineSeparator(packAll, CommumicationHelper.getEncoding4Comm());
        String session = LoginAndOut.login4GetSession();
        // The transaction code is taken from getBizCode, so the request always uses the code this
        // class declares.
        return Packer.getCommonBizReqData(session, getBizCode(), packAll);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        BankResponse rsp = Parser.parseResponse(responseStr);
        // Any code other than "0" fails the whole query with the bank's code and message.
        if (!"0".equals(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(
                    ShowTipUtil.getResponseErrorTips(rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        Element root = JDomUtils.string2Root(responseStr, "GBK");
        Element opRep = root.getChild("opRep");
        // Exactly one opResult is read. Unlike BalanceImpl there is no per-record try/catch, so a
        // missing element or a failing setter propagates out of parse instead of being stored as a
        // record error.
        Element opResult = opRep.getChild("opResult");
        BalanceInfo balance = new BalanceInfo();
        String acno = JDomUtils.getChildTextTrim(opResult, "ACNO");
        String curr = JDomUtils.getChildTextTrim(opResult, "CURR");
        // AVLB is mapped only to the current balance, and the currency comes from CURR rather than
        // from the account settings.
        String avlb = JDomUtils.getChildTextTrim(opResult, "AVLB");
        setBankAcnt(balance, request.getBankAcntList(), acno);
        setBankCurrency(balance, curr);
        setCurrentBalance(balance, avlb);
        // No time is read from the reply, so the time of parsing is used.
        balance.setBalanceDateTime(LocalDateTime.now());
        return new EBBankBalanceResponse(Lists.newArrayList(balance));
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setUri("/CM/APIReqServlet");
        factory.setHttpHeader("User-Agent", "MSIE");
    }

    @Override
    public boolean async() {
        // Declares this query as not asynchronous.
        return false;
    }

    @Override
    public boolean match(BankBalanceRequest request) {
        // The inverse of the match in BalanceImpl, so for a current balance each account matches
        // either this class or BalanceImpl, never both.
        return BankPropertyConfig.isFixedAcnt(request.getAcnt().getAccNo());
    }

    @Override
    public LocalDate limitDate() {
        return null;
    }

}
