/*
 * Checks two reply readers in isolation: signed data is taken from the signing server's XML only
 * when no error_no element is present, and a logon reply must start with a 40-character session
 * id.
 */
package kd.ebg.aqap.banks.bosh.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.banks.bosh.dc.service.login.LoginAndOutParser;
import kd.ebg.aqap.banks.bosh.dc.service.sign.SignHelper;
import kd.ebg.egf.common.exception.EBServiceException;

/** The rules for reading the signing server's and the logon replies. */
class ReplyRulesTest {
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"gb2312\"?><msg><msg_body>";

    @Test
    void signedDataIsTakenOnlyWithoutErrorNo() {
        // The surrounding spaces are trimmed from the signed data.
        assertEquals("QUJD", SignHelper.getSignedData(HEAD + "<signed_data> QUJD </signed_data></msg_body></msg>"));
        // An error_no element, even an empty one, makes the reply count as an error.
        assertThrows(EBServiceException.class, () -> SignHelper.getSignedData(HEAD + "<error_no/><signed_data>QUJD</signed_data></msg_body></msg>"));
        assertThrows(EBServiceException.class, () -> SignHelper.getSignedData(HEAD + "</msg_body></msg>"));
    }

    @Test
    void logonReplyNeedsFortyCharacterSession() {
        String session = "a".repeat(40);
        // The session is the first 40 characters, followed by a line break and the XML body.
        assertEquals(session, LoginAndOutParser.parseLogonSessionID(session + "\n<BOSEBankData/>"));
        assertThrows(EBServiceException.class, () -> LoginAndOutParser.parseLogonSessionID("short"));
        // A reply that begins with XML instead of a session is refused.
        assertThrows(EBServiceException.class, () -> LoginAndOutParser.parseLogonSessionID("<" + session));
        assertThrows(EBServiceException.class, () -> LoginAndOutParser.parseLogonSessionID(""));
    }
}
