/*
 * Runs every business job end to end: startServers writes a ledger file and starts SignServer and
 * BankServer on free local ports, and each test then builds its request context from the shared
 * settings through Start.setUp. Payments go through payAndQuery, which first expects SUBMITED from
 * the pay call and then asks the matching query service for the final state. Balances, history,
 * logon, signing modes and the payment layouts are each checked against what the bank side is
 * expected to return for the accounts in the ledger.
 */
package kd.ebg.aqap.banks.bosh.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.aqap.banks.bosh.dc.service.login.LoginAndOut;
import kd.ebg.aqap.banks.bosh.dc.service.payment.PaymentImpl;
import kd.ebg.aqap.banks.bosh.dc.service.sign.SignHelper;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBServiceException;
import standin.BankServer;
import standin.SignServer;
import standin.Start;

/** Runs each job through the start against the signing and bank server replacements. */
class BoshJobsTest {
    /**
     * Static so that the one directory lives for the whole class; it holds the ledger file and the
     * certificate path given to the servers.
     */
    @TempDir
    static Path dir;
    /**
     * Written once in startServers; set() below changes only the current context, so every
     * Start.setUp call sees these values unchanged.
     */
    static Properties settings = new Properties();
    static SignServer signServer;
    static BankServer bankServer;
    /**
     * Counts the payments built by payment(), giving each one a distinct detail id and, together
     * with nanoTime, a distinct batch id.
     */
    static int batch;

    @BeforeAll
    static void startServers() throws Exception {
        // The posting is dated yesterday so that the history test, which ends on yesterday, sees a
        // day on which the balance moved.
        String yesterday = LocalDate.now().minusDays(1).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        // Account 31001 holds 100000.00, 31002 only 10.00, 31009 is a term account with 200000.00,
        // one posting takes 3000.00 from 31001 yesterday, and salary unit U001 belongs to 31001.
        Files.writeString(dir.resolve("ledger.txt"), String.join("\n", "user=C0001",
                "account=31001|CNY|current|100000.00|甲公司", "account=31002|CNY|current|10.00|乙公司",
                "account=31009|CNY|term|200000.00|甲公司定期", "posting=31001|" + yesterday + "|-3000.00",
                "salary=U001|31001"));
        settings.setProperty("ip", "127.0.0.1");
        // Each of the three ports gets a number the operating system reports as free; the socket
        // is closed by try-with-resources before the servers bind that number.
        for (String port : List.of("port", "signPort", "cfcaPort")) {
            try (ServerSocket free = new ServerSocket(0)) {
                settings.setProperty(port, String.valueOf(free.getLocalPort()));
            }
        }
        settings.setProperty("timeout", "1");
        settings.setProperty("charset", "GBK");
        settings.setProperty("USER_ID", "C0001");
        settings.setProperty("signCertFile", dir.resolve("cert.der").toString());
        settings.setProperty("ledger", dir.resolve("ledger.txt").toString());
        // Uses the same account.<accNo>.salaryNo key that BankBusinessConfig reads; 31002 has no
        // such entry, which salaryWithoutUnitNumberIsRefused relies on.
        settings.setProperty("account.31001.salaryNo", "U001");
        settings.setProperty("account.31009.fixed", "true");
        // Both switches are read as on because their value is "true"; the cross-bank test turns
        // newOrOld off for itself.
        settings.setProperty("newOrOld", "true");
        settings.setProperty("addKDFlagToPay", "true");
        // The cross-bank test expects a payee bank name containing this keyword to be accepted and
        // a name matching no keyword to be refused.
        settings.setProperty("keyword.招商银行", "308290003020");
        signServer = new SignServer(settings);
        signServer.start(Integer.parseInt(settings.getProperty("signPort")), Integer.parseInt(settings.getProperty("cfcaPort")));
        bankServer = new BankServer(settings);
        bankServer.start(Integer.parseInt(settings.getProperty("port")));
    }

    @AfterAll
    static void stopServers() throws Exception {
        signServer.stop();
        bankServer.stop();
    }

    @BeforeEach
    void context() {
        Start.setUp(settings);
    }

    /**
     * Changes only the bank parameters of the current EBContext, not settings, so the change
     * reaches no later Start.setUp.
     */
    static void set(String key, String value) {
        EBContext.getContext().getParameter().setBankParameter(key, value);
    }

    /**
     * Builds a company payment from a Shanghai payer account with a fixed CNAPS code, use and
     * explanation.
     */
    static PaymentInfo payment(String subBizType, String accNo, String incomeAccNo, String incomeBank, String incomeCity, boolean sameBank, String amount) {
        PaymentInfo info = new PaymentInfo();
        // A batch id unique to each payment keeps one test's query from finding another payment's
        // result.
        info.setBankBatchSeqID("B" + (++batch) + System.nanoTime());
        info.setBankDetailSeqID("D" + batch);
        info.setSubBizType(subBizType);
        info.setAccNo(accNo);
        info.setAccCity("上海");
        info.setIncomeAccNo(incomeAccNo);
        info.setIncomeAccName("收款人");
        info.setIncomeBankName(incomeBank);
        info.setIncomeCity(incomeCity);
        info.setIncomeCnaps("102290000000");
        info.setSameBank(sameBank);
        // The && binds before ||, so this is true for payee city 上海, or for 苏州 only when the payer
        // city is also 苏州. The payer city is always 上海 at this point, so a 苏州 payee gives false,
        // which is why the tests set same city to true by hand afterwards.
        info.setSameCity("上海".equals(incomeCity) || "苏州".equals(incomeCity) && "苏州".equals(info.getAccCity()));
        info.setIndividual(false);
        info.setAmount(new BigDecimal(amount));
        info.setUseCn("货款");
        info.setExplanation("十二月货款");
        return info;
    }

    /**
     * The query reuses the same request, so it reads the batch ids set on these infos. Only the
     * first payment's state is returned, so callers check other lines themselves.
     */
    static PaymentState payAndQuery(List<PaymentInfo> infos) throws Exception {
        BankPayRequest request = new BankPayRequest(infos);
        AbstractPayImpl service = Start.payService(infos.get(0));
        assertEquals(PaymentState.SUBMITED, ((IPay) service).pay(request).getPaymentInfos().get(0).getState());
        // The query service is made by reflection from defaultQueryClass, which needs a public
        // no-argument constructor.
        return service.defaultQueryClass().getDeclaredConstructor().newInstance().query(request).getPaymentInfos().get(0).getState();
    }

    /**
     * Current balance of the first record returned for the account.
     */
    static BigDecimal balance(String accNo) {
        return Start.balance(accNo).getBalances().get(0).getCurrentBalance();
    }

    @Test
    void logonGivesSessionAndUnknownUserIsRefused() {
        // A successful logon session is expected to be exactly 40 characters, and an unknown
        // customer number is expected to be refused with EUSR01 in the message.
        assertEquals(40, LoginAndOut.login4GetSession().length());
        set("USER_ID", "NOBODY");
        EBServiceException e = assertThrows(EBServiceException.class, LoginAndOut::login4GetSession);
        assertTrue(e.getMessage().contains("EUSR01"), e.getMessage());
    }

    @Test
    void signsOverSocketAndCfcaWithAttachedContent() throws Exception {
        // Chinese text and an escaped ampersand check that the signed content comes back byte for
        // byte in GBK.
        String msg = "<?xml version=\"1.0\" encoding=\"GBK\"?><a>货款 A&amp;B</a>";
        for (String mode : List.of("SOCKET", "CFCA")) {
            set("bankFront_choose", mode);
            set("signPort", settings.getProperty("CFCA".equals(mode) ? "cfcaPort" : "signPort"));
            // The signature is Base64 CMS with the content attached, so the original text can be
            // read back out of it.
            CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(SignHelper.sign(msg)));
            assertEquals(msg, new String((byte[]) cms.getSignedContent().getContent(), "GBK"));
            assertEquals(40, LoginAndOut.login4GetSession().length());
        }
        assertThrows(EBServiceException.class, () -> SignHelper.sign("", false));
        // A system property is shared by the whole JVM, so it is cleared in finally to keep it out
        // of other tests.
        System.setProperty("BOSH_URLENCODED", "0");
        try {
            assertEquals(40, LoginAndOut.login4GetSession().length());
        } finally {
            System.clearProperty("BOSH_URLENCODED");
        }
        set("bankFront_choose", "SOCKET");
        set("signPort", settings.getProperty("signPort"));
        set("signHasCDATA", "true");
        assertEquals(40, LoginAndOut.login4GetSession().length());
    }

    @Test
    void currentAndTermBalances() {
        BalanceInfo current = Start.balance("31001").getBalances().get(0);
        assertEquals("CNY", current.getBankCurrency());
        // Only the sign of the available balance is checked, because other tests move money out of
        // 31001.
        assertTrue(current.getAvailableBalance().signum() > 0);
        assertEquals(new BigDecimal("200000.00"), balance("31009"));
    }

    @Test
    void historyPagesOneDayToTheEndDateAndTermHistoryIsRefused() {
        // From two days ago to yesterday gives two daily records at midnight. The 3000.00 taken
        // yesterday makes the earlier day's balance higher, for example 100000.00 against 97000.00
        // when nothing else moved. History for the term account 31009 is expected to be refused.
        LocalDate from = LocalDate.now().minusDays(2);
        List<BalanceInfo> days = Start.history("31001", from, from.plusDays(1)).getBalances();
        assertEquals(2, days.size());
        assertEquals(from.atStartOfDay(), days.get(0).getBalanceDateTime());
        assertEquals(from.plusDays(1).atStartOfDay(), days.get(1).getBalanceDateTime());
        assertEquals(days.get(1).getCurrentBalance().add(new BigDecimal("3000.00")), days.get(0).getCurrentBalance());
        assertThrows(EBServiceException.class, () -> Start.history("31009", from, from));
    }

    @Test
    void singlePaymentMovesMoneyAndQuerySucceeds() throws Exception {
        // 31002 is expected to gain exactly the 12.50 paid to it from 31001.
        BigDecimal before = balance("31002");
        assertEquals(PaymentState.SUCCESS, payAndQuery(List.of(payment("pay", "31001", "31002", "上海银行", "上海", true, "12.50"))));
        assertEquals(before.add(new BigDecimal("12.50")), balance("31002"));
    }

    /**
     * Only pack is called, so the chosen operation name is checked without sending anything: a
     * personal payee, the same bank, another bank in Shanghai, another bank in the same city
     * elsewhere, and another city each give their own operation.
     */
    @Test
    void singlePaymentPicksOperationByPayeeKind() {
        PaymentInfo personal = payment("pay", "31001", "622200", "上海银行", "上海", true, "1");
        personal.setIndividual(true);
        assertTrue(new PaymentImpl().pack(new BankPayRequest(List.of(personal))).contains("opName=transferPersonal1_1Op"));
        assertTrue(new PaymentImpl().pack(new BankPayRequest(List.of(payment("pay", "31001", "31002", "上海银行", "上海", true, "1"))))
                .contains("opName=transferInner1_1Op"));
        assertTrue(new PaymentImpl().pack(new BankPayRequest(List.of(payment("pay", "31001", "9", "工商银行", "上海", false, "1"))))
                .contains("opName=transferSHCity1_1Op"));
        PaymentInfo sameCity = payment("pay", "31001", "9", "工商银行", "苏州", false, "1");
        sameCity.setAccCity("苏州");
        sameCity.setSameCity(true);
        assertTrue(new PaymentImpl().pack(new BankPayRequest(List.of(sameCity))).contains("opName=transferSameCity1_1Op"));
        assertTrue(new PaymentImpl().pack(new BankPayRequest(List.of(payment("pay", "31001", "9", "工商银行", "北京", false, "1"))))
                .contains("opName=transferDiffCity1_1Op"));
    }

    @Test
    void eachPaymentLayoutIsAcceptedByTheBank() throws Exception {
        assertEquals(PaymentState.SUCCESS, payAndQuery(List.of(payment("pay", "31001", "9", "工商银行", "上海", false, "1"))));
        assertEquals(PaymentState.SUCCESS, payAndQuery(List.of(payment("pay", "31001", "9", "工商银行", "北京", false, "1"))));
        PaymentInfo sameCity = payment("pay", "31001", "9", "工商银行", "苏州", false, "1");
        sameCity.setSameCity(true);
        assertEquals(PaymentState.SUCCESS, payAndQuery(List.of(sameCity)));
        set("sameCityToDiff", "true");
        PaymentInfo sameCityAsDiff = payment("pay", "31001", "9", "工商银行", "苏州", false, "1");
        sameCityAsDiff.setSameCity(true);
        assertEquals(PaymentState.SUCCESS, payAndQuery(List.of(sameCityAsDiff)));
    }

    @Test
    void twoItemsAreRefusedAndBankErrorLeavesUnknown() {
        List<PaymentInfo> two = List.of(payment("pay", "31001", "9", "工商银行", "北京", false, "1"),
                payment("pay", "31001", "9", "工商银行", "北京", false, "1"));
        // A single-payment service is expected to refuse a request with two items.
        assertThrows(EBServiceException.class, () -> new PaymentImpl().pay(new BankPayRequest(two)));
        BankPayRequest again = new BankPayRequest(List.of(payment("pay", "31001", "9", "工商银行", "北京", false, "1")));
        // The same request, and so the same batch id, is sent twice; the second send is expected
        // to come back UNKNOWN with bank code ESER01.
        new PaymentImpl().pay(again);
        PaymentInfo result = new PaymentImpl().pay(again).getPaymentInfos().get(0);
        assertEquals(PaymentState.UNKNOWN, result.getState());
        assertEquals("ESER01", result.getBankCode());
    }

    @Test
    void shortBalanceOrUnknownPayerFailsAtQuery() throws Exception {
        // 31002 holds only 10.00, so 999999 is accepted at pay and fails only at the query. The
        // unknown payer 39999 also fails at the query, with EACC01.
        assertEquals(PaymentState.FAIL, payAndQuery(List.of(payment("pay", "31002", "9", "工商银行", "北京", false, "999999"))));
        PaymentInfo unknownPayer = payment("pay", "39999", "9", "工商银行", "北京", false, "1");
        assertEquals(PaymentState.FAIL, payAndQuery(List.of(unknownPayer)));
        assertEquals("EACC01", unknownPayer.getBankCode());
    }

    @Test
    void crossBankPaymentSuperModeAndBooking() throws Exception {
        set("newOrOld", "false");
        assertEquals(PaymentState.SUCCESS, payAndQuery(List.of(payment("pay", "31001", "9", "招商银行北京分行", "北京", false, "2"))));
        PaymentInfo booked = payment("pay", "31001", "9", "招商银行北京分行", "北京", false, "2");
        booked.setBookingTime(LocalDateTime.now().plusDays(2));
        assertEquals(PaymentState.SUBMITED, payAndQuery(List.of(booked)));
        set("super", "true");
        PaymentInfo superMode = payment("pay", "31001", "9", "招商银行北京分行", "北京", false, "2");
        superMode.setIncomeCnaps("");
        assertEquals(PaymentState.SUCCESS, payAndQuery(List.of(superMode)));
        PaymentInfo noKeyword = payment("pay", "31001", "9", "某某银行", "北京", false, "2");
        // A payee bank name matching no configured keyword is expected to make the pay call throw.
        assertThrows(EBServiceException.class, () -> ((IPay) Start.payService(noKeyword)).pay(new BankPayRequest(List.of(noKeyword))));
    }

    @Test
    void salaryBatchUploadsAndEachLineSucceeds() throws Exception {
        BigDecimal before = balance("31001");
        List<PaymentInfo> lines = new ArrayList<>();
        // The two lines add up to 150.50, which must leave 31001 at the query.
        for (String amount : List.of("100.00", "50.5")) {
            PaymentInfo line = payment("pay_for_salary", "31001", "6222", "上海银行", "上海", true, amount);
            // Both salary lines get a batch id built from batch / 100 in place of the one from
            // payment(), because the query asks only by the first line's id.
            line.setBankBatchSeqID("SAL" + batch / 100);
            lines.add(line);
        }
        assertEquals(PaymentState.SUCCESS, payAndQuery(lines));
        // The second line is checked on its own because payAndQuery returns only the first line's
        // state.
        assertEquals(PaymentState.SUCCESS, lines.get(1).getState());
        assertEquals(before.subtract(new BigDecimal("150.50")), balance("31001"));
    }

    @Test
    void salaryWithoutUnitNumberIsRefused() {
        PaymentInfo line = payment("pay_for_salary", "31002", "6222", "上海银行", "上海", true, "1");
        // 31002 has no salaryNo entry, so doBiz is expected to throw before anything counts as
        // sent.
        assertThrows(EBServiceException.class, () -> Start.payService(line).doBiz(new BankPayRequest(List.of(line))));
    }
}
