/*
 * Packs access point details into BLE manufacturer-specific records and reads them back from raw
 * advertisement bytes. buildAdvertData lays out optional IP octets, port and frequency, then the
 * passphrase and SSID bytes. It splits that stream between the advertisement and the scan response
 * and stores both, plus the tooLong result, in the instance fields. The advertisement's 16-bit
 * manufacturer id carries a flag word saying which fields follow, and parseApInfo uses that word
 * to rejoin the records and decode them. getFlags, countExtraBytes and trimFields choose which
 * optional fields fit before building.
 */
package ble.advertise;

import android.annotation.SuppressLint;
import android.bluetooth.le.AdvertiseData;
import android.text.TextUtils;

import com.jalnevo.xshare.kp.APInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.link.SsidCodec;
import app.wifi.WifiUtils;

@SuppressLint("NewApi")
public class AdvertiseDataCodec {
    /**
     * Flag bits shared by both directions: 32 means the IP octets are present, 64 the port and 128
     * the frequency. 0x8000 and 0x4000 mark the IP and port as absent, 0x3000 holds the group
     * type, and the low five bits hold the passphrase length minus one.
     */
    private static final int BITMASK_FREQ = 128;
    private static final int KP_FLAG_GROUP_AUTO_ATTR = 4096;
    private static final int KP_FLAG_GROUP_CLIENT_ATTR = 8192;
    private static final int KP_FLAG_NAME_LENGTH_MASK = 31;
    public AdvertiseData advertData;
    public AdvertiseData scanResponseData;
    /**
     * Set by buildAdvertData when the passphrase or payload cannot fit; advertData and
     * scanResponseData then keep whatever they held before.
     */
    public boolean tooLong;

    /**
     * Collects the payload of the manufacturer specific records that follow a valid header
     * and decodes the access point from it; returns null if no usable data was found.
     */
    public static APInfo parseApInfo(byte[] data) {
        // Records are walked as length byte, type byte, body; shorts are read little-endian, the
        // byte order buildAdvertData writes them in.
        ByteBuffer dataBuffer = ByteBuffer.wrap(data);
        ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
        dataBuffer.order(byteOrder);
        // Collects the payload in arrival order: the header record's body first, then each later
        // record's id followed by its body.
        ByteBuffer targetBuf = ByteBuffer.allocate(128);
        targetBuf.order(byteOrder);
        boolean isName = false;
        int nameListLength = 0;
        boolean isIpaddr = false;
        boolean isOwnerPort = false;
        boolean isFreq = false;
        int groupOwnerAttr = 0;
        int frequency = -1;
        // The walk ends at a zero length byte, at a body longer than what remains, or when fewer
        // than three bytes are left.
        while (dataBuffer.remaining() > 2) {
            int len_head = dataBuffer.get();
            if (len_head == 0) {
                break;
            }
            byte type = dataBuffer.get();
            // The length byte also counts the type byte, so the body is one shorter; for example,
            // a length byte of 5 gives a 4-byte body.
            int len_body = (byte) (len_head - 1);
            if (len_body > dataBuffer.remaining()) {
                break;
            }
            // Type 0xFF, which is -1 as a signed byte, is a manufacturer-specific record whose
            // first two body bytes are the id.
            if (type == -1) {
                if (dataBuffer.remaining() < 2) {
                    break;
                }
                short flags = dataBuffer.getShort();
                len_body = (byte) (len_body - 2);
                if (len_body >= 0) {
                    // The first record whose id passes the header checks supplies the flags;
                    // manufacturer records before it are skipped.
                    if (!isName) {
                        int nameType = flags & 0xf00;
                        // 0xa00 means a passphrase is carried and 0x500 (1280) means none,
                        // matching the two values buildAdvertData writes.
                        if (nameType == 2560 || nameType == 1280) {
                            isIpaddr = (flags & 0x20) == 32;
                            isFreq = (flags & BITMASK_FREQ) == BITMASK_FREQ;
                            isOwnerPort = (flags & 0x40) == 64;
                            // each optional field must be marked either present or absent, not both
                            if (((flags & 0x8000) == 32768) != isIpaddr && ((flags & 0x4000) == 16384) != isOwnerPort) {
                                if (len_body > 0) {
                                    byte[] buf = new byte[len_body];
                                    dataBuffer.get(buf, 0, len_body);
                                    targetBuf.put(buf);
                                    len_body = 0;
                                }
                                if (nameType == 1280) {
                                    nameListLength = 0;
                                } else {
                                    nameListLength = (flags & KP_FLAG_NAME_LENGTH_MASK) + 1;
                                }
                                int groupAttr = flags & 0x3000;
                                if (groupAttr == KP_FLAG_GROUP_AUTO_ATTR) {
                                    groupOwnerAttr = 1;
                                } else if (groupAttr == KP_FLAG_GROUP_CLIENT_ATTR) {
                                    groupOwnerAttr = 2;
                                }
                                isName = true;
                            }
                        }
                    } else {
                        // After the header, a record's id is ordinary payload, namely the two
                        // bytes buildAdvertData took for the scan response id, so it is written
                        // back ahead of its body.
                        if (targetBuf.remaining() < len_body + 2) {
                            break;
                        }
                        targetBuf.putShort(flags);
                        if (len_body > 0) {
                            byte[] buf = new byte[len_body];
                            dataBuffer.get(buf, 0, len_body);
                            targetBuf.put(buf);
                            len_body = 0;
                        }
                    }
                }
            }
            // Skips any body not consumed, such as records of other types or a rejected header.
            if (len_body > 0) {
                ((Buffer) dataBuffer).position(dataBuffer.position() + len_body);
            }
        }
        if (!isName) {
            return null;
        }
        ((Buffer) targetBuf).flip();
        // The payload must hold the passphrase and the enabled fields plus at least one SSID byte;
        // for example, an 8-byte passphrase with IP and port needs more than 12 bytes.
        int minLength = nameListLength;
        if (isIpaddr) {
            minLength += 2;
        }
        if (isOwnerPort) {
            minLength += 2;
        }
        if (isFreq) {
            minLength += 2;
        }
        if (minLength >= targetBuf.remaining()) {
            return null;
        }
        String ipaddress;
        if (isIpaddr) {
            byte ipaddrHigh = targetBuf.get();
            byte ipaddrLow = targetBuf.get();
            // Only the last two octets are sent, and a zero octet is read as no address.
            if (ipaddrHigh == 0 || ipaddrLow == 0) {
                ipaddress = null;
            } else {
                ipaddress = "192.168." + (ipaddrHigh & 255) + "." + (ipaddrLow & 255);
            }
        } else {
            ipaddress = null;
        }
        int ownerPort = isOwnerPort ? targetBuf.getShort() & 65535 : 0;
        if (isFreq) {
            frequency = 65535 & targetBuf.getShort();
        }
        byte[] name = new byte[nameListLength];
        if (nameListLength != 0) {
            targetBuf.get(name, 0, nameListLength);
        }
        // Everything left is the SSID text; SsidCodec turns it into the returned APInfo, and the
        // header-derived fields are then copied in.
        byte[] ssidMeta = new byte[targetBuf.remaining()];
        String ssidMetaString = null;
        if (targetBuf.remaining() > 0) {
            targetBuf.get(ssidMeta, 0, targetBuf.remaining());
            ssidMetaString = new String(ssidMeta);
        }
        String namestr = null;
        if (nameListLength > 0) {
            namestr = new String(name);
        }
        APInfo info = SsidCodec.parseSsid(ssidMetaString);
        info.mPassphrase = namestr;
        info.mOwnerIpAddress = ipaddress;
        info.mOwnerPort = ownerPort;
        info.mGroupType = groupOwnerAttr;
        info.mCenterFreq = frequency;
        return info;
    }

    /**
     * flags masks the fields from getFlags, max_size is the advertisement's share and limit_size
     * the scan response's share, and the mask actually used is returned. Example with (-1, 24,
     * 29): the total is 53, and a 10-byte SSID plus an 8-byte passphrase leave 35 bytes, enough
     * for all 6 extra bytes. The 24-byte stream then gives 24*24/53 = 10 bytes to the
     * advertisement, 2 to the scan response id and 12 to its data.
     */
    public int buildAdvertData(APInfo apInfo, int flags, int max_size, int limit_size) {
        int manuf;
        ByteBuffer buffer = ByteBuffer.allocate(128);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] ssidBytes = apInfo.mOwnerSSID.getBytes();
        byte[] nameBytes = TextUtils.isEmpty(apInfo.mPassphrase) ? new byte[0] : apInfo.mPassphrase.getBytes();
        int expected_flags = getFlags(apInfo) & flags;
        // The header has only five bits for the length minus one, so at most 32 passphrase bytes
        // can be described.
        if (nameBytes.length > 32) {
            this.tooLong = true;
            return expected_flags;
        }
        int confirm_sz = ssidBytes.length + nameBytes.length;
        int max_size2 = max_size + limit_size;
        if (confirm_sz > max_size2) {
            this.tooLong = true;
            return expected_flags;
        }
        // limit_size2 is the room left for optional fields once the SSID and passphrase are
        // counted.
        int limit_size2 = max_size2 - confirm_sz;
        int extraSize = countExtraBytes(expected_flags);
        if (extraSize > limit_size2) {
            expected_flags = trimFields(extraSize - limit_size2, expected_flags);
        }
        // An address outside 192.168.x.y, or one that does not split into four parts, is sent as
        // two zero bytes, which parseApInfo reads as no address.
        if ((expected_flags & 32) == 32 && apInfo.mOwnerIpAddress != null && apInfo.mOwnerIpAddress.startsWith("192.168.")) {
            String[] ipaddrs = apInfo.mOwnerIpAddress.split("\\.");
            if (ipaddrs.length == 4) {
                buffer.put(Integer.valueOf(ipaddrs[2]).byteValue());
                buffer.put(Integer.valueOf(ipaddrs[3]).byteValue());
            } else {
                buffer.put((byte) 0);
                buffer.put((byte) 0);
            }
        } else if ((expected_flags & 32) == 32) {
            buffer.put((byte) 0);
            buffer.put((byte) 0);
        }
        if ((expected_flags & 64) == 64) {
            buffer.putShort((short) apInfo.mOwnerPort);
        }
        if ((expected_flags & BITMASK_FREQ) == BITMASK_FREQ) {
            buffer.putShort((short) apInfo.mCenterFreq);
        }
        buffer.put(nameBytes);
        buffer.put(ssidBytes);
        ((Buffer) buffer).flip();
        // The advertisement gets the max_size share of the stream, rounded down, and the scan
        // response carries the rest.
        int lightLength = (buffer.remaining() * max_size) / max_size2;
        byte[] advertManufData = new byte[lightLength];
        buffer.get(advertManufData);
        // the first two bytes of the remainder serve as the scan response manufacturer id
        int manuf2 = buffer.getShort() & 65535;
        byte[] scanResponseManufData = new byte[buffer.remaining()];
        buffer.get(scanResponseManufData);
        // 0xa00: passphrase present, its length - 1 in the low bits; 1280: no passphrase
        if (nameBytes.length > 0) {
            manuf = 0xa00 | (nameBytes.length - 1);
        } else {
            manuf = 1280;
        }
        // Group types 2 and 1 map to the 0x2000 and 0x1000 bits, which parseApInfo maps back to
        // the same numbers.
        if (apInfo.mGroupType == 2) {
            manuf |= KP_FLAG_GROUP_CLIENT_ATTR;
        } else if (apInfo.mGroupType == 1) {
            manuf |= KP_FLAG_GROUP_AUTO_ATTR;
        }
        // For IP and port, exactly one of the present and absent bits is set, which parseApInfo
        // checks before it accepts the header; frequency has only a present bit.
        if ((expected_flags & 32) == 32) {
            manuf |= 32;
        } else {
            manuf |= 32768;
        }
        if ((expected_flags & 64) == 64) {
            manuf |= 64;
        } else {
            manuf |= 16384;
        }
        if ((expected_flags & BITMASK_FREQ) == BITMASK_FREQ) {
            manuf |= BITMASK_FREQ;
        }
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        builder.addManufacturerData(manuf, advertManufData);
        builder.setIncludeDeviceName(false);
        builder.setIncludeTxPowerLevel(false);
        this.advertData = builder.build();
        AdvertiseData.Builder builder2 = new AdvertiseData.Builder();
        builder2.addManufacturerData(manuf2, scanResponseManufData);
        builder2.setIncludeDeviceName(false);
        builder2.setIncludeTxPowerLevel(false);
        this.scanResponseData = builder2.build();
        this.tooLong = false;
        return expected_flags;
    }

    /**
     * 96 enables IP and port, and 224 adds the frequency, which happens only when WifiUtils
     * classes the centre frequency as 2 GHz or 5 GHz.
     */
    public final int getFlags(APInfo apInfo) {
        return !WifiUtils.is5GHz(apInfo.mCenterFreq) && !WifiUtils.is2GHz(apInfo.mCenterFreq) ? 96 : 224;
    }

    /**
     * IP, port and frequency each cost two bytes when enabled, so the result is 0, 2, 4 or 6.
     */
    public final int countExtraBytes(int flags) {
        int extra;
        if ((flags & 64) == 64) {
            extra = 2;
        } else {
            extra = 0;
        }
        if ((flags & 32) == 32) {
            extra += 2;
        }
        if ((flags & BITMASK_FREQ) == BITMASK_FREQ) {
            return extra + 2;
        }
        return extra;
    }

    /**
     * Drops fields until size bytes are freed: IP first, then frequency, then port. Example: size
     * 3 with all three set drops IP (1 left), then frequency (-1 left), and keeps the port.
     */
    public final int trimFields(int size, int flags) {
        if ((flags & 32) == 32) {
            // -33, -129 and -65 are the bitwise complements of 32, 128 and 64, so each clears just
            // that bit.
            flags &= -33;
            size -= 2;
        }
        if (size > 0 && (flags & BITMASK_FREQ) == BITMASK_FREQ) {
            flags &= -129;
            size -= 2;
        }
        return (size <= 0 || (flags & 64) != 64) ? flags : flags & -65;
    }
}
