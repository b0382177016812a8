/*
 * Builds the text file uploaded for a salary batch. The file starts with a header line: count,
 * total amount, payroll unit number, then either the date alone or the booking date and hour. One
 * detail line per payment follows, fields separated by "|" and each line ended by CRLF. While
 * packing it numbers each payment and stores that number on it, and it may set KD flag IDs, so
 * those values exist on the payments after the call.
 */
package kd.ebg.aqap.banks.bosh.dc.service.payment.salary;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bosh.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.bosh.dc.service.payment.PayTypeHelper;
import kd.ebg.aqap.banks.bosh.dc.utils.Packer;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

public class PayPacker {
    private static final String newLine = "\r\n";

    private static final String separator = "|";

    /**
     * The list must not be empty. The payroll unit number and the booking time come only from the
     * first payment, and the configuration must hold a unit number for that account or packing
     * fails.
     */
    public static String packPay(List<PaymentInfo> paymentInfos) throws EBServiceException {
        StringBuilder sb = new StringBuilder();
        int totalSize = paymentInfos.size();
        // The total is summed unrounded, so the scale grows to the widest amount: 0.00 + 100.00 +
        // 50.5 gives 150.50.
        BigDecimal totalAmount = new BigDecimal("0.00");
        String accNo = paymentInfos.get(0).getAccNo();
        String salaryNumber = BankBusinessConfig.getPayForSalaryNo(accNo);
        if (StringUtils.isEmpty(salaryNumber))
            throw new EBServiceException(ResManager.loadKDString("代发接口代发单位编号不能为空，请在银企账户页面配置", "PayPacker_0", "ebg-aqap-banks-bosh-dc", new Object[0]));
        for (int i = 0; i < paymentInfos.size(); i++) {
            PaymentInfo info = paymentInfos.get(i);
            totalAmount = totalAmount.add(info.getAmount());
            // Serial numbers start at 1 and are stored under "bosh_serialNo", so each detail line
            // can be tied back to its payment.
            int serialNo = i + 1;
            PaymentInfoSysFiled.set(info, "bosh_serialNo", String.valueOf(serialNo));
            sb.append(serialNo).append(separator).append(info.getIncomeAccName()).append(separator).append(info.getIncomeAccNo())
                    .append(separator).append(info.getAmount()).append(separator);
            // The remark field is either the KD flag text, after the flag ID is set, or the
            // explanation cut to 40 characters.
            if (BankBusinessConfig.isAddKDFlagToPay()) {
                PaymentUtil.setKdFlagIDByBankDetailSeqID(info);
                sb.append(Packer.addKd(info));
            } else {
                String exp = info.getExplanation();
                if (exp.length() > 40)
                    exp = exp.substring(0, 40);
                sb.append(exp);
            }
            sb.append(separator).append(PayTypeHelper.getBCCD(info)).append(newLine);
        }
        StringBuilder firstLine = new StringBuilder();
        firstLine.append(totalSize).append(separator).append(totalAmount).append(separator).append(salaryNumber).append(separator);
        // By default the header ends with today's date from DateUtil.formatDate. A future booking
        // time on the first payment replaces it with "yyyyMMdd|HH", which adds one field to the
        // header line.
        String salaryDateInfo = DateUtil.formatDate(new Date());
        PaymentInfo info = paymentInfos.get(0);
        if (null != info.getBookingTime() && info.getBookingTime().isAfter(LocalDateTime.now())) {
            String date = info.getBookingTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            String hour = info.getBookingTime().format(DateTimeFormatter.ofPattern("HH"));
            salaryDateInfo = date + separator + hour;
        }
        firstLine.append(salaryDateInfo);
        firstLine.append(newLine);
        // The header is inserted at the front only after the loop, because the total amount is
        // known only once every line has been added.
        sb.insert(0, firstLine);
        return sb.toString();
    }
}
