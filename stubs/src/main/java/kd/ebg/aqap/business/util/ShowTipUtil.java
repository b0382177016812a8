/* Stands in for the host platform: the message shown for a bank's error reply. */
package kd.ebg.aqap.business.util;

import kd.bos.dataentity.resource.ResManager;

public class ShowTipUtil {
    public static String getResponseErrorTips(String code, String msg) {
        return String.format(ResManager.loadKDString("银行返回错误，代码：%1$s，信息：%2$s。", "ShowTipUtil_0", "ebg-aqap-business"), code, msg);
    }
}
