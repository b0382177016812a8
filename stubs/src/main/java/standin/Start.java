/* The start: the host platform's part, nothing more. It reads the settings file, sets up the
 * request context (bank parameters, charset), registers the clearing-bank keywords
 * (keyword.<name>=<bank no>), picks the plug-in service whose match accepts the request, runs it
 * and prints the result.
 * java standin.Start <settings file> <job> [arguments] [key=value ...]
 *   login                             log on and print the session
 *   sign <file>                       sign a message, as XML if it starts with < (CFCA when bankFront_choose=CFCA)
 *   balance <accNo> ...               current balance (term-deposit accounts: account.<no>.fixed=true)
 *   history <accNo> <from> <to>       end-of-day balances, yyyy-MM-dd
 *   pay <payments file>               pay each batch, then query its result
 *   query <payments file>             query the results of batches paid before
 * Payments file, one payment a line (same batch id = one request):
 *   batchId|detailId|subBizType|accNo|accCity|incomeAccNo|incomeAccName|incomeBankName|incomeCity|
 *   cnaps|sameBank|individual|amount|useCn|explanation|bookingTime(yyyy-MM-ddTHH:mm or empty) */
package standin;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.ebg.aqap.banks.bosh.dc.service.balance.BalanceImpl;
import kd.ebg.aqap.banks.bosh.dc.service.balance.HistoryBalanceImpl;
import kd.ebg.aqap.banks.bosh.dc.service.balance.QueryTermDepositBalance1_1Op;
import kd.ebg.aqap.banks.bosh.dc.service.login.LoginAndOut;
import kd.ebg.aqap.banks.bosh.dc.service.sign.SignHelper;
import kd.ebg.aqap.banks.bosh.dc.service.payment.PaymentImpl;
import kd.ebg.aqap.banks.bosh.dc.service.payment.salary.SalaryPaymentImpl;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.repository.SettBankKeyWordsRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.model.bank.BankAcnt;

/**
 * Runs the job named by the second argument after setUp has made a new EBContext holding every
 * setting as a bank parameter and registered the keyword.* entries. Each job takes the first
 * service in a fixed list whose match accepts the request. For pay and query, readPayments groups
 * lines by batch id in file order. Each batch is then paid or not, and is queried through its
 * service's default query class. A query-only run numbers salary details 1 to n in bosh_serialNo
 * before querying. In balance, the account list ends at the first key=value argument.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        setUp(Settings.load(args[0], args));
        try {
            run(args);
        } catch (EBServiceException e) {
            System.out.println("Refused: " + e.getMessage());
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        switch (args[1]) {
            case "login" -> System.out.println(LoginAndOut.login4GetSession());
            case "sign" -> {
                String msg = Files.readString(Path.of(args[2]), StandardCharsets.UTF_8);
                System.out.println(SignHelper.sign(msg, msg.startsWith("<")));
            }
            case "balance" -> {
                for (int i = 2; i < args.length && !args[i].contains("="); i++)
                    print(balance(args[i]));
            }
            case "history" -> print(history(args[2], LocalDate.parse(args[3]), LocalDate.parse(args[4])));
            case "pay", "query" -> {
                for (List<PaymentInfo> batch : readPayments(Path.of(args[2]))) {
                    BankPayRequest request = new BankPayRequest(batch);
                    AbstractPayImpl service = payService(batch.get(0));
                    if ("pay".equals(args[1])) {
                        System.out.println(service.getClass().getName() + " pay:");
                        print(((IPay) service).pay(request));
                    } else if (service instanceof SalaryPaymentImpl) {
                        for (int i = 0; i < batch.size(); i++)
                            PaymentInfoSysFiled.set(batch.get(i), "bosh_serialNo", String.valueOf(i + 1));
                    }
                    System.out.println("query:");
                    print(service.defaultQueryClass().getDeclaredConstructor().newInstance().query(request));
                }
            }
            default -> throw new IllegalArgumentException("Unknown job: " + args[1]);
        }
    }

    public static void setUp(Properties settings) {
        EBContext context = new EBContext();
        context.setCharsetName(settings.getProperty("charset", "GBK"));
        SettBankKeyWordsRepository keywords = new SettBankKeyWordsRepository();
        for (String key : settings.stringPropertyNames()) {
            context.getParameter().setBankParameter(key, settings.getProperty(key));
            if (key.startsWith("keyword."))
                keywords.put(key.substring(8), settings.getProperty(key));
        }
        EBContext.setContext(context);
        SpringContextUtil.register(keywords);
    }

    public static EBBankBalanceResponse balance(String accNo) {
        BankBalanceRequest request = new BankBalanceRequest(acnt(accNo), LocalDate.now(), LocalDate.now());
        for (AbstractBalanceImpl service : List.of(new BalanceImpl(), new QueryTermDepositBalance1_1Op())) {
            if (service.match(request))
                return service.balance(request);
        }
        throw new IllegalStateException("No balance service for " + accNo);
    }

    public static EBBankBalanceResponse history(String accNo, LocalDate from, LocalDate to) {
        BankBalanceRequest request = new BankBalanceRequest(acnt(accNo), from, to);
        for (AbstractBalanceImpl service : List.of(new HistoryBalanceImpl(), new QueryTermDepositBalance1_1Op())) {
            if (service.match(request))
                return service.hisBalance(request);
        }
        throw new IllegalStateException("No history balance service for " + accNo);
    }

    private static BankAcnt acnt(String accNo) {
        String currency = EBContext.getContext().getParameter().getBankParameter("account." + accNo + ".currency");
        return new BankAcnt(accNo, currency == null ? "CNY" : currency);
    }

    public static AbstractPayImpl payService(PaymentInfo info) {
        for (AbstractPayImpl service : List.of(new PaymentImpl(),
                new kd.ebg.aqap.banks.bosh.dc.service.payment.newcrossbank.PaymentImpl(), new SalaryPaymentImpl())) {
            if (service.match(info))
                return service;
        }
        throw new IllegalStateException("No pay service for " + info.getSubBizType());
    }

    public static List<List<PaymentInfo>> readPayments(Path file) throws Exception {
        Map<String, List<PaymentInfo>> batches = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            PaymentInfo info = new PaymentInfo();
            info.setBankBatchSeqID(f[0]);
            info.setBankDetailSeqID(f[1]);
            info.setSubBizType(f[2]);
            info.setAccNo(f[3]);
            info.setAccCity(f[4]);
            info.setIncomeAccNo(f[5]);
            info.setIncomeAccName(f[6]);
            info.setIncomeBankName(f[7]);
            info.setIncomeCity(f[8]);
            info.setIncomeCnaps(f[9]);
            info.setSameBank(Boolean.valueOf(f[10]));
            info.setSameCity(f[4].equals(f[8]));
            info.setIndividual(Boolean.valueOf(f[11]));
            info.setAmount(new BigDecimal(f[12]));
            info.setUseCn(f[13]);
            info.setExplanation(f[14]);
            info.setBookingTime(f[15].isEmpty() ? null : LocalDateTime.parse(f[15]));
            batches.computeIfAbsent(f[0], k -> new ArrayList<>()).add(info);
        }
        return new ArrayList<>(batches.values());
    }

    private static void print(EBBankBalanceResponse response) {
        response.getBalances().forEach(System.out::println);
    }

    private static void print(EBBankPayResponse response) {
        response.getPaymentInfos().forEach(System.out::println);
    }
}
