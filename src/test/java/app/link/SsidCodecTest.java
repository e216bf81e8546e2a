/*
 * Checks SsidCodec both ways: generateSsid builds a group name from a port, a group type and a
 * passphrase index, and parseSsid turns names back into APInfo. The tests cover the prefixed form,
 * the same code behind a Wi-Fi Direct prefix, a code whose checksum digit was changed, and names
 * from other sources that parseSsid reads by their own rules.
 */
package app.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalnevo.xshare.kp.APInfo;

import org.junit.Test;

/** The group SSID is the only thing a scanning client learns first: what it carries must decode back. */
public class SsidCodecTest {

    @Test
    public void generatedSsidDecodesToPortGroupTypeAndPassphrase() {
        // Port 24386, group type 2 and passphrase index 5 go in; decoding must return the same
        // passphrase that getPassphrase(5) gives.
        String ssid = SsidCodec.generateSsid(24386, 2, 5);
        assertTrue(ssid.startsWith("XSHARE-"));
        APInfo info = SsidCodec.parseSsid(ssid);
        assertTrue(info.isXNet);
        assertEquals(24386, info.mOwnerPort);
        assertEquals(2, info.mGroupType);
        assertEquals(SsidCodec.getPassphrase(5), info.mPassphrase);
        assertEquals(APInfo.a, info.mOSType);
        assertEquals(ssid, info.mOwnerSSID);

        // the same code after a Wi-Fi Direct prefix
        APInfo direct = SsidCodec.parseSsid("DIRECT-x1-" + ssid.substring(7));
        // substring(7) drops the seven-character "XSHARE-" prefix, so the bare code follows the
        // "DIRECT-x1-" prefix.
        assertTrue(direct.isXNet);
        assertEquals(24386, direct.mOwnerPort);
        assertEquals(SsidCodec.getPassphrase(5), direct.mPassphrase);
    }

    @Test
    public void codeWithWrongChecksumIsNotTakenForAGroup() {
        // generateCode returns the bare code without a prefix, which is why the parse below adds
        // "XSHARE-".
        String code = SsidCodec.generateCode(24386, 1, 3);
        char[] chars = code.toCharArray();
        // the checksum's low digit: any other alphabet letter breaks the sum
        chars[11] = chars[11] == SsidCodec.alphabet[0] ? SsidCodec.alphabet[1] : SsidCodec.alphabet[0];
        APInfo info = SsidCodec.parseSsid("XSHARE-" + new String(chars));
        // A failed checksum still yields an APInfo, marked not isXNet and without a passphrase,
        // rather than null or an exception.
        assertFalse(info.isXNet);
        assertNull(info.mPassphrase);
    }

    @Test
    public void foreignSsidsAreReadByTheirOwnRules() {
        // A name of the AndroidShare_ form is accepted, with the suffix as display name and the
        // port 24386.
        APInfo local = SsidCodec.parseSsid("AndroidShare_4821");
        assertTrue(local.isXNet);
        assertEquals("4821", local.mOwnerDisplayName);
        assertEquals(24386, local.mOwnerPort);

        APInfo p2p = SsidCodec.parseSsid("DIRECT-ab-Pixel 7");
        assertTrue(p2p.isXNet);
        // The display name is "DI" plus the two characters after "DIRECT-"; the third DIRECT- name
        // is rejected.
        assertEquals("DIab", p2p.mOwnerDisplayName);

        APInfo printer = SsidCodec.parseSsid("DIRECT-4F-HP OfficeJet 3830");
        assertFalse(printer.isXNet);
    }
}
