/*
 * Checks that AdvertiseDataCodec packs a group owner's SSID, passphrase, IP address, port, centre
 * frequency and group type into BLE advertising and scan-response manufacturer data. It also
 * checks that parseApInfo reads them back from raw scan-record bytes. roundTrip builds both
 * payloads, lays them out with append in advertisement-then-response order, and ends with a zero
 * byte. An address outside 192.168 and a null passphrase come back as null, while the port still
 * survives.
 */
package ble.advertise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.le.AdvertiseData;
import android.util.SparseArray;

import com.jalnevo.xshare.kp.APInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import app.link.SsidCodec;

/** What the group owner advertises over BLE must read back, from the scan record, as the same group. */
@RunWith(RobolectricTestRunner.class)
public class AdvertiseDataCodecTest {

    /** Lays the manufacturer records out as they appear in a scan record: length, 0xFF, id (LE), data. */
    private static void append(ByteArrayOutputStream out, AdvertiseData data) {
        SparseArray<byte[]> records = data.getManufacturerSpecificData();
        for (int i = 0; i < records.size(); i++) {
            int id = records.keyAt(i);
            byte[] body = records.valueAt(i);
            // The length byte covers the 0xFF type byte, the two id bytes and the body, hence
            // body.length + 3.
            out.write(body.length + 3);
            out.write(0xFF);
            out.write(id & 0xFF);
            out.write((id >> 8) & 0xFF);
            out.write(body, 0, body.length);
        }
    }

    private static APInfo group(String passphrase, String ip) {
        APInfo info = new APInfo();
        // The SSID is generated by SsidCodec from the same port value that is stored in
        // mOwnerPort.
        info.mOwnerSSID = SsidCodec.generateSsid(24386, 1, 7);
        info.mPassphrase = passphrase;
        info.mOwnerIpAddress = ip;
        info.mOwnerPort = 24386;
        info.mCenterFreq = 2437;
        info.mGroupType = 1;
        return info;
    }

    private static APInfo roundTrip(APInfo info) {
        AdvertiseDataCodec codec = new AdvertiseDataCodec();
        // This call fills advertData and scanResponseData, which are read right after.
        codec.buildAdvertData(info, -1, 24, 29);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        append(record, codec.advertData);
        append(record, codec.scanResponseData);
        // A zero length byte ends the list of AD structures, as the zero padding of a real scan
        // record does.
        record.write(0);
        return AdvertiseDataCodec.parseApInfo(record.toByteArray());
    }

    @Test
    public void advertisedGroupParsesBackFromTheScanRecord() {
        APInfo info = group("pw-48213", "192.168.43.1");
        APInfo read = roundTrip(info);
        assertEquals(info.mOwnerSSID, read.mOwnerSSID);
        assertEquals("pw-48213", read.mPassphrase);
        assertEquals("192.168.43.1", read.mOwnerIpAddress);
        assertEquals(24386, read.mOwnerPort);
        assertEquals(2437, read.mCenterFreq);
        assertEquals(1, read.mGroupType);
    }

    @Test
    public void addressOutside192168AndMissingPassphraseReadAsUnknown() {
        APInfo read = roundTrip(group(null, "10.0.0.1"));
        // Only the address and the passphrase are lost; the port still reads back as 24386.
        assertNull(read.mOwnerIpAddress);
        assertNull(read.mPassphrase);
        assertEquals(24386, read.mOwnerPort);
    }
}
