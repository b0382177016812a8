/*
 * Queries the current-day balance of one account that is not configured as fixed. pack builds an
 * XML body with a fresh sequence and flattens it in the communication encoding. It then logs in
 * for a session and wraps the body under the batchQueryBalanceCurrent1_1Op code. parse turns each
 * entry of the reply's result set into one BalanceInfo. configFactory points the connection at the
 * servlet path, and match routes only non-fixed accounts here.
 */
package kd.ebg.aqap.banks.bosh.dc.service.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bosh.dc.service.login.LoginAndOut;
import kd.ebg.aqap.banks.bosh.dc.utils.CommumicationHelper;
import kd.ebg.aqap.banks.bosh.dc.utils.Packer;
import kd.ebg.aqap.banks.bosh.dc.utils.Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 实时余额
 */
public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String getDeveloper() {
        return "dev alpha";
    }

    @Override
    public String getBizCode() {
        return "batchQueryBalanceCurrent1_1Op";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询当日余额", "BalanceImpl_0", "ebg-aqap-banks-bosh-dc", new Object[0]);
    }

    @Override
    public String pack(BankBalanceRequest request) {
        // A fresh sequence is generated on every pack call and passed to Packer.packAllInOne
        // together with the body.
        String sequence = Sequence.genSequence();
        Element reqParam = new Element("ReqParam");
        // Kept at 1 because only the header account is added below, as a single opRequest.
        JDomUtils.addChild(reqParam, "SUMU", "1"); //查询账户个数
        Element opReqSet = new Element("opReqSet");
        Element opRequest = new Element("opRequest");
        JDomUtils.addChild(opRequest, "ACNO", request.getHeader().getAcnt().getAccNo());
        JDomUtils.addChild(opReqSet, opRequest);
        JDomUtils.addChild(reqParam, opReqSet);
        String packAll = Packer.packAllInOne(sequence, reqParam);
        // The packed XML is serialised again without indentation or line separators, in the
        // communication encoding, before it is wrapped.
        packAll = JDomUtils.xml2XmlWithOutIndentLineSeparator(packAll, CommumicationHelper.getEncoding4Comm());
        // Logs in on every pack call. getCommonBizReqData puts the session in the outer request
        // alongside the transaction code.
        String session = LoginAndOut.login4GetSession();
        return Packer.getCommonBizReqData(session, "batchQueryBalanceCurrent1_1Op", packAll);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        BankResponse rsp = Parser.parseResponse(responseStr);
        // Only a response code of "0" counts as success. Any other code aborts the whole query
        // with an exception built from the bank's code and message, so no partial list is
        // returned.
        if (!"0".equals(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(
                    ShowTipUtil.getResponseErrorTips(rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        // The reply is read as GBK here, whatever encoding was used when packing.
        Element root = JDomUtils.string2Root(responseStr, "GBK");
        Element opRep = root.getChild("opRep");
        Element opResultSet = opRep.getChild("opResultSet");
        // Every child of opResultSet is taken as one account record, whatever its tag name. An
        // empty set yields a response with an empty list.
        List<Element> list = opResultSet.getChildren();
        List<BalanceInfo> balanceInfos = new ArrayList<>(16);
        for (int i = 0; i < list.size(); i++) {
            BalanceInfo balance = new BalanceInfo();
            // Failures stay within one record. Any exception while reading fields or mapping the
            // account is stored as that record's error, and the record is still added, so one bad
            // entry does not discard the others.
            try {
                Element opRequest = list.get(i);
                String ACNO = ParserUtils.getUnNullElementTextValue(opRequest, "ACNO", ResManager.loadKDString("账号", "BalanceImpl_2", "ebg-aqap-banks-bosh-dc", new Object[0])); //所查账号
                String BIZH = ParserUtils.getUnNullElementTextValue(opRequest, "BIZH", ResManager.loadKDString("币种", "BalanceImpl_3", "ebg-aqap-banks-bosh-dc", new Object[0]));
                String YUER = ParserUtils.getUnNullElementTextValue(opRequest, "YUER", ResManager.loadKDString("账面余额", "BalanceImpl_4", "ebg-aqap-banks-bosh-dc", new Object[0]));
                String KYER = ParserUtils.getUnNullElementTextValue(opRequest, "KYER", ResManager.loadKDString("可用余额", "BalanceImpl_5", "ebg-aqap-banks-bosh-dc", new Object[0]));
                setBankAcnt(balance, request.getBankAcntList(), ACNO);
                setBankCurrency(balance, BIZH);
                setAvailableBalance(balance, KYER);
                setCurrentBalance(balance, YUER);
                // No timestamp is read from the record, so the time of parsing is used.
                balance.setBalanceDateTime(LocalDateTime.now());
            } catch (Exception e) {
                balance.setError(e.getMessage());
            }
            balanceInfos.add(balance);
        }

        return new EBBankBalanceResponse(balanceInfos);
    }

    @Override
    public boolean match(BankBalanceRequest request) {
        // The complement of QueryTermDepositBalance1_1Op.match: accounts configured as fixed go
        // there, and every other account is handled here.
        return !BankPropertyConfig.isFixedAcnt(request.getAcnt().getAccNo());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Base settings are applied first, then the servlet path and the User-Agent header are set
        // on top of them.
        super.configFactory(factory);
        factory.setUri("/CM/APIReqServlet");
        factory.setHttpHeader("User-Agent", "MSIE");
    }

}
