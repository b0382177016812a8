/*
 * SHA-256 digest of the given bytes as lower-case hex.
 */
package kd.ebg.aqap.banks.bosh.dc.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class SHA256 {
    public static String signSHA256(byte[] data) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
