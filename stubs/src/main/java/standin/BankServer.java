/* Replacement for the bank's server. HTTP on 127.0.0.1 at port, with the three servlets the
 * plug-in calls. Users, accounts, postings and salary units come from the ledger file named by
 * ledger:
 *   user=<USERID>
 *   account=<accNo>|<currency>|current or term|<balance>|<name>
 *   posting=<accNo>|<yyyyMMdd>|<signed amount>   (booked movements, for end-of-day balances)
 *   salary=<salary unit no>|<payer accNo>
 * Logon and payments must carry an attached PKCS#7 signature made with the certificate in
 * signCertFile. Accepted payments change the balances; each result is kept for the query.
 * Start: java standin.BankServer <settings file> [key=value ...] */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BankServer {
    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    private static final Map<String, String[]> TRANSFER_FIELDS = Map.of(
            "transferInner1_1Op", new String[] {"ACNO", "OPAC", "TRAM", "NAME"},
            "transferPersonal1_1Op", new String[] {"ACNO", "OPAC", "TRAM", "NAME"},
            "transferSHCity1_1Op", new String[] {"ACNO", "BCCD", "OPAC", "NAME", "TRAM"},
            "transferSameCity1_1Op", new String[] {"ACNO", "OPAC", "TRAM", "EXNO", "NAME", "EXNM"},
            "transferDiffCity1_1Op", new String[] {"ACNO", "OPAC", "TRAM", "EXNM", "NAME", "PBNO"},
            "transferCrossBank1_1Op", new String[] {"ACNO", "OPAC", "NAME", "PBNO", "TRAM", "PATH"});

    private final Charset charset;
    private final Path certFile;
    private final Set<String> users = new HashSet<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> salaryPayers = new HashMap<>();
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, Map<String, Transfer>> results = new HashMap<>();
    private HttpServer server;

    static class Account {
        String no;
        String currency;
        boolean term;
        BigDecimal balance;
        final List<String[]> postings = new ArrayList<>();
    }

    static class Transfer {
        String payer;
        String payee;
        BigDecimal amount;
        LocalDateTime due;
        String status = "2";
        String errCode = "";
        String errMsg = "";
    }

    static class BankError extends Exception {
        final String code;

        BankError(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public BankServer(Properties settings) throws IOException {
        charset = Charset.forName(settings.getProperty("charset", "GBK"));
        certFile = Path.of(settings.getProperty("signCertFile"));
        for (String line : Files.readAllLines(Path.of(settings.getProperty("ledger")))) {
            int eq = line.indexOf('=');
            String[] f = line.substring(eq + 1).split("\\|");
            switch (eq < 0 ? "" : line.substring(0, eq)) {
                case "user" -> users.add(f[0]);
                case "account" -> {
                    Account a = new Account();
                    a.no = f[0];
                    a.currency = f[1];
                    a.term = "term".equals(f[2]);
                    a.balance = new BigDecimal(f[3]);
                    accounts.put(a.no, a);
                }
                case "posting" -> accounts.get(f[0]).postings.add(new String[] {f[1], f[2]});
                case "salary" -> salaryPayers.put(f[0], f[1]);
                default -> { }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Properties settings = Settings.load(args[0], args);
        new BankServer(settings).start(Integer.parseInt(settings.getProperty("port")));
        System.out.println("Bank server replacement listening on 127.0.0.1:" + settings.getProperty("port"));
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/CM/APISessionReqServlet", exchange -> reply(exchange, logon(form(exchange))));
        server.createContext("/CM/APIReqServlet", exchange -> reply(exchange, business(form(exchange))));
        server.createContext("/CM/APIUploadUNFileServlet", exchange -> reply(exchange, upload(exchange)));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void reply(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(charset);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** Splits the form body; reqData runs to the end, as raw XML or URL-encoded signed data. */
    private Map<String, String> form(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), charset);
        Map<String, String> form = new HashMap<>();
        int data = body.indexOf("reqData=");
        form.put("reqData", data < 0 ? "" : body.substring(data + 8));
        for (String pair : (data < 0 ? body : body.substring(0, data)).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), charset));
        }
        return form;
    }

    private static String rep(String opName, String serialNo, String code, String msg, String results) {
        return "<?xml version=\"1.0\" encoding=\"GBK\"?><BOSEBankData><opRep><opName>" + opName + "</opName><serialNo>"
                + serialNo + "</serialNo><retCode>" + code + "</retCode><errMsg>" + msg + "</errMsg>" + results
                + "</opRep></BOSEBankData>";
    }

    private synchronized String logon(Map<String, String> form) {
        try {
            Element opReq = parse(verify(form.get("reqData"))).getChild("opReq");
            if (!users.contains(opReq.getChild("ReqParam").getChildTextTrim("USERID")))
                return "0".repeat(40) + "\n" + rep("CebankUserLogon1_1Op", opReq.getChildTextTrim("serialNo"), "EUSR01", "客户号不存在", "");
            String session = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "").substring(0, 40);
            sessions.add(session);
            return session + "\n" + rep("CebankUserLogon1_1Op", opReq.getChildTextTrim("serialNo"), "0", "登录成功", "");
        } catch (BankError e) {
            return "0".repeat(40) + "\n" + rep("CebankUserLogon1_1Op", "", e.code, e.getMessage(), "");
        }
    }

    /** Raw XML is taken as it is; otherwise the URL-decoded text is an attached signature. */
    private String verify(String reqData) throws BankError {
        if (reqData.startsWith("<"))
            throw new BankError("ESIG01", "报文未签名");
        String data = URLDecoder.decode(reqData, charset);
        if (data.contains("%2B") || data.contains("%2F") || data.contains("%3D"))
            data = URLDecoder.decode(data, charset);
        try {
            CMSSignedData cms = new CMSSignedData(Base64.getMimeDecoder().decode(data));
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder trusted = new X509CertificateHolder(Files.readAllBytes(certFile));
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(new JcaX509CertificateConverter().getCertificate(trusted))))
                throw new BankError("ESIG02", "签名验证失败");
            return new String((byte[]) cms.getSignedContent().getContent(), charset);
        } catch (BankError e) {
            throw e;
        } catch (Exception e) {
            throw new BankError("ESIG02", "签名验证失败");
        }
    }

    private static Element parse(String xml) throws BankError {
        try {
            return new SAXBuilder().build(new StringReader(xml)).getRootElement();
        } catch (Exception e) {
            throw new BankError("EFMT01", "报文格式错误");
        }
    }

    private synchronized String business(Map<String, String> form) {
        String op = form.getOrDefault("opName", "");
        String reqData = form.get("reqData");
        String serialNo = "";
        try {
            if (!sessions.contains(form.get("dse_sessionId")))
                throw new BankError("ESES01", "会话无效");
            Element opReq = parse(TRANSFER_FIELDS.containsKey(op) ? verify(reqData) : reqData).getChild("opReq");
            serialNo = opReq.getChildTextTrim("serialNo");
            Element param = opReq.getChild("ReqParam");
            if (TRANSFER_FIELDS.containsKey(op))
                return transfer(op, serialNo, param);
            switch (op) {
                case "batchQueryBalanceCurrent1_1Op": {
                    StringBuilder set = new StringBuilder("<opResultSet>");
                    for (Element request : param.getChild("opReqSet").getChildren("opRequest")) {
                        Account a = account(request.getChildTextTrim("ACNO"), false);
                        set.append("<opResult><ACNO>").append(a.no).append("</ACNO><BIZH>").append(a.currency)
                                .append("</BIZH><YUER>").append(a.balance).append("</YUER><KYER>").append(a.balance)
                                .append("</KYER></opResult>");
                    }
                    return rep(op, serialNo, "0", "", set.append("</opResultSet>").toString());
                }
                case "queryHistoryCurrentBalance1_1Op": {
                    Account a = account(param.getChildTextTrim("ACNO"), false);
                    String date = param.getChildTextTrim("DATE");
                    if (LocalDate.parse(date, DAY).isAfter(LocalDate.now()))
                        throw new BankError("EDAT01", "查询日期不能晚于当天");
                    BigDecimal endOfDay = a.balance;
                    for (String[] posting : a.postings) {
                        if (posting[0].compareTo(date) > 0)
                            endOfDay = endOfDay.subtract(new BigDecimal(posting[1]));
                    }
                    return rep(op, serialNo, "0", "", "<opResult><ACNO>" + a.no + "</ACNO><AVLB>" + endOfDay
                            + "</AVLB><ZHLX>" + a.currency + "</ZHLX></opResult>");
                }
                case "queryTermDepositBalance1_1Op": {
                    Account a = account(param.getChildTextTrim("ACNO"), true);
                    return rep(op, serialNo, "0", "", "<opResult><ACNO>" + a.no + "</ACNO><CURR>" + a.currency
                            + "</CURR><AVLB>" + a.balance + "</AVLB></opResult>");
                }
                case "queryTransferResult1_1Op": {
                    Map<String, Transfer> details = results.get(param.getChildTextTrim("SERIALNO"));
                    if (details == null)
                        throw new BankError("EQRY01", "交易不存在");
                    StringBuilder set = new StringBuilder("<opResultSet>");
                    details.forEach((detailNo, t) -> {
                        if ("2".equals(t.status) && !t.due.isAfter(LocalDateTime.now()))
                            execute(t);
                        set.append("<opResult><DETAILNO>").append(detailNo).append("</DETAILNO><STATUS>").append(t.status)
                                .append("</STATUS><ERRCODE>").append(t.errCode).append("</ERRCODE><ERRMSG>")
                                .append(t.errMsg).append("</ERRMSG></opResult>");
                    });
                    return rep(op, serialNo, "0", "", set.append("</opResultSet>").toString());
                }
                default:
                    throw new BankError("EOPN01", "不支持的交易：" + op);
            }
        } catch (BankError e) {
            return rep(op, serialNo, e.code, e.getMessage(), "");
        }
    }

    private Account account(String no, boolean term) throws BankError {
        Account a = accounts.get(no);
        if (a == null || a.term != term)
            throw new BankError("EACC01", (term ? "定期" : "活期") + "账户不存在：" + no);
        return a;
    }

    private String transfer(String op, String serialNo, Element param) throws BankError {
        for (String field : TRANSFER_FIELDS.get(op)) {
            if (param.getChildTextTrim(field) == null || param.getChildTextTrim(field).isEmpty())
                throw new BankError("EFLD01", "缺少字段" + field);
        }
        Transfer t = transfer(param.getChildTextTrim("ACNO"), param.getChildTextTrim("OPAC"), param.getChildTextTrim("TRAM"));
        String predate = param.getChildTextTrim("PREDATE");
        t.due = predate == null || predate.isEmpty() ? LocalDateTime.now()
                : LocalDateTime.parse(predate + "0000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        keep(serialNo, Map.of("1", t));
        return rep(op, serialNo, "0", "交易已受理", "");
    }

    private Transfer transfer(String payer, String payee, String amount) throws BankError {
        Transfer t = new Transfer();
        t.payer = payer;
        t.payee = payee;
        try {
            t.amount = new BigDecimal(amount);
        } catch (NumberFormatException e) {
            throw new BankError("EAMT01", "金额格式错误：" + amount);
        }
        if (t.amount.signum() <= 0)
            throw new BankError("EAMT01", "金额必须大于零：" + amount);
        return t;
    }

    private void keep(String serialNo, Map<String, Transfer> details) throws BankError {
        if (results.containsKey(serialNo))
            throw new BankError("ESER01", "流水号重复：" + serialNo);
        results.put(serialNo, details);
        details.values().forEach(t -> {
            if (!t.due.isAfter(LocalDateTime.now()))
                execute(t);
        });
    }

    /** Debits the payer and credits a payee held here; an unknown payer or a short balance fails it. */
    private void execute(Transfer t) {
        Account payer = accounts.get(t.payer);
        if (payer == null || payer.term) {
            t.status = "1";
            t.errCode = "EACC01";
            t.errMsg = "付款账户不存在";
            return;
        }
        if (payer.balance.compareTo(t.amount) < 0) {
            t.status = "1";
            t.errCode = "EBAL01";
            t.errMsg = "余额不足";
            return;
        }
        String today = LocalDate.now().format(DAY);
        payer.balance = payer.balance.subtract(t.amount);
        payer.postings.add(new String[] {today, t.amount.negate().toString()});
        Account payee = accounts.get(t.payee);
        if (payee != null) {
            payee.balance = payee.balance.add(t.amount);
            payee.postings.add(new String[] {today, t.amount.toString()});
        }
        t.status = "0";
    }

    /** Salary file: a header count|total|unit|yyyyMMdd[|HH], then serial|name|accNo|amount|remark|bank. */
    private synchronized String upload(HttpExchange exchange) throws IOException {
        String op = "APIUploadUNFileServlet";
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String serialNo = query.get("serialNo");
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (!sessions.contains(query.get("dse_sessionId")))
                throw new BankError("ESES01", "会话无效");
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
            String text = new String(body, charset);
            int part = text.indexOf("name=\"file\"");
            if (part < 0)
                throw new BankError("EFIL01", "缺少上传文件");
            int start = text.indexOf("\r\n\r\n", part) + 4;
            String file = text.substring(start, text.indexOf("\r\n" + boundary, start));
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file.getBytes(charset)));
            if (!sha.equals(verify(query.get("sha"))))
                throw new BankError("ESIG03", "文件摘要不符");
            String[] lines = file.split("\r\n");
            String[] head = lines[0].split("\\|");
            String payer = salaryPayers.get(head[2]);
            if (payer == null)
                throw new BankError("EUNT01", "代发单位编号不存在：" + head[2]);
            LocalDateTime due = head.length > 4
                    ? LocalDateTime.parse(head[3] + head[4] + "0000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                    : LocalDateTime.now();
            Map<String, Transfer> details = new LinkedHashMap<>();
            BigDecimal total = BigDecimal.ZERO;
            for (int i = 1; i < lines.length; i++) {
                String[] f = lines[i].split("\\|", -1);
                Transfer t = transfer(payer, f[2], f[3]);
                t.due = due;
                total = total.add(t.amount);
                details.put(f[0], t);
            }
            if (details.size() != Integer.parseInt(head[0]) || total.compareTo(new BigDecimal(head[1])) != 0)
                throw new BankError("ESUM01", "笔数或总金额与明细不符");
            keep(serialNo, details);
            return rep(op, serialNo, "0", "文件已受理", "");
        } catch (BankError e) {
            return rep(op, serialNo, e.code, e.getMessage(), "");
        } catch (Exception e) {
            return rep(op, serialNo, "EFIL02", "文件格式错误", "");
        }
    }
}
