/*
 * Payment type tests on the host's flags: same bank, same city, and same city in Shanghai (the
 * payee city names Shanghai). The payee bank's numbers (PBNO, EXNO, BCCD) are its CNAPS code, or
 * empty when unknown.
 */
package kd.ebg.aqap.banks.bosh.dc.service.payment;

import kd.ebg.aqap.common.model.PaymentInfo;

public class PayTypeHelper {
	public static boolean isSameBank(PaymentInfo info) {
		return info.is2SameBank();
	}

	public static boolean isSameCity(PaymentInfo info) {
		return Boolean.TRUE.equals(info.getSameCity());
	}

	public static boolean isShangHaiSameCity(PaymentInfo info) {
		return isSameCity(info) && info.getIncomeCity() != null && info.getIncomeCity().contains("上海");
	}

	public static String getPBNO(PaymentInfo info) {
		return info.getIncomeCnaps() == null ? "" : info.getIncomeCnaps();
	}

	public static String getEXNO(PaymentInfo info) {
		return getPBNO(info);
	}

	public static String getBCCD(PaymentInfo info) {
		return getPBNO(info);
	}
}
