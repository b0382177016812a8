/* Stands in for the host platform: reads a child's text that must not be empty. */
package kd.ebg.aqap.common.framework.utils;

import org.jdom2.Element;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

public class ParserUtils {
    public static String getUnNullElementTextValue(Element parent, String name, String desc) {
        String value = parent.getChildTextTrim(name);
        if (StringUtils.isEmpty(value))
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的%1$s(%2$s)为空。", "ParserUtils_0", "ebg-aqap-common"), desc, name));
        return value;
    }
}
