/*
 * URL-encodes a value for the form body in the communication charset.
 */
package kd.ebg.aqap.banks.bosh.dc.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class BOSH_URLEncode {
    public static String encode(String str) {
        try {
            return URLEncoder.encode(str, CommumicationHelper.getEncoding4Comm());
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}
