/*
 * Checks that an access-point link built from an APInfo parses back to the same owner SSID,
 * passphrase, IP address, port and group type. It also checks that parsing returns null when the
 * SSID is absent or a numeric field is not a number. The roundTrip helper fills the five fields,
 * builds the link string and parses it straight back.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalnevo.xshare.kp.APInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApLinksTest {
    public static APInfo roundTrip(String ssid, String pass, String ip, int port, int group) {
        APInfo info = new APInfo();
        info.mOwnerSSID = ssid;
        info.mPassphrase = pass;
        info.mOwnerIpAddress = ip;
        info.mOwnerPort = port;
        info.mGroupType = group;
        return ApLinks.parseApInfo(ApLinks.buildApLink(info));
    }

    @Test
    public void linkReadsBackWhatWasBuilt() {
        // The SSID and passphrase hold '&', '=', spaces and non-ASCII characters, so the link must
        // escape them or they would split the query into extra fields.
        APInfo read = roundTrip("XShare 中&1", "p&ss wörd=1", "192.168.43.1", 8080, 2);
        assertEquals("XShare 中&1", read.mOwnerSSID);
        assertEquals("p&ss wörd=1", read.mPassphrase);
        assertEquals("192.168.43.1", read.mOwnerIpAddress);
        assertEquals(8080, read.mOwnerPort);
        assertEquals(2, read.mGroupType);

        // An empty passphrase and a zero group type must still leave the address, port and type
        // intact.
        read = roundTrip("AndroidShare_77", "", "10.0.0.5", 24386, 0);
        assertEquals("10.0.0.5", read.mOwnerIpAddress);
        assertEquals(24386, read.mOwnerPort);
        assertEquals(0, read.mGroupType);
    }

    @Test
    public void linkWithoutSsidOrWithBadNumberGivesNull() {
        // There is no s field here, so there is no SSID to read.
        assertNull(ApLinks.parseApInfo("ap?p=x&i=43.1"));
        // An SSID is present, but its t value is not a number.
        assertNull(ApLinks.parseApInfo("ap?s=AndroidShare_1&t=port"));
    }
}
