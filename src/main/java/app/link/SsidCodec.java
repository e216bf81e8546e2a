/*
 * Reads and builds network names that carry connection details for a peer. parseSsid picks a
 * format from the name and fills an APInfo: a share-style name gives a display name and a fixed
 * port, while the two other prefixes go through decodeSsid, with DIRECT- names falling back to
 * parseDirectSsid. generateCode writes the fields as one alphabet character per 4-bit value, and
 * decodeSsid reads them back through decodeTable, accepting a name only when its checksum matches.
 */
package app.link;

import com.jalnevo.xshare.kp.APInfo;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SsidCodec {

    public static final Pattern printerPattern = Pattern.compile(".*(?i:officejet|laserjet|deskjet|pagewide).*");
	public static final Pattern sharePattern = Pattern.compile("(?i:AndroidShare)_[0-9]+");
	/**
	 * Index i of this 16-character alphabet encodes the 4-bit value i; decodeTable maps each
	 * character back to its index, and any other ASCII character reads as 0.
	 */
	public static char[] alphabet = "cAhCfEFaBbGdHeDg".toCharArray();
	public static byte[] decodeTable = new byte[128];
	
	static {
		for(int i = 0;i < alphabet.length;i++) {
			decodeTable[alphabet[i]] = (byte)i;
		}
	}

	public static int randomPassphraseIndex() {
		Random random = new Random();
		return random.nextInt(passphrases.length);
	}

	public static APInfo parseSsid(String ssid) {
		APInfo info = new APInfo();
		info.mOwnerSSID = ssid;
		Matcher m = sharePattern.matcher(ssid);
		if(m.find()){
			info.isXNet = true;
			info.mOSType = APInfo.a;
			info.mOwnerDisplayName = ssid.replaceFirst("(?i)AndroidShare(?-i)", "");
			if(info.mOwnerDisplayName.startsWith("_")){
			    info.mOwnerDisplayName = info.mOwnerDisplayName.substring(1);
			}
			info.mOwnerPort = 24386;
		} else if(ssid.startsWith("DIRECT-")) {
			int start = ssid.indexOf("-");
			int end = ssid.indexOf("-", start + 1);
			String code;
			// With a second dash two characters after the first, the code starts after that second
			// dash; otherwise everything after the first dash is decoded.
			if(end - start == 3) {
				code = ssid.substring(end + 1);
			} else {
				code = ssid.substring(start + 1);
			}
			decodeSsid(code, info);
			if(!info.isXNet) {
				parseDirectSsid(ssid, info);
			}
		} else if(ssid.startsWith("XSHARE-")) {
			decodeSsid(ssid.substring(7), info);
		}
		return info;
	}

	public static void decodeSsid(String ssid, APInfo info) {
		// Character layout: 0 group type, 1 passphrase index, 2 OS type, 3 to 6 port with the low
		// nibble first, 7 to 10 four digits, 11 and 12 their sum as low then high nibble; anything
		// after position 12 is not read.
		if(ssid.length() < 13) return;
		char[] packet = ssid.toCharArray();
		if(packet.length < 13) return;

		//check out of range char
		for(int i = 0;i < packet.length;i++) {
			// Characters above 127 would index past decodeTable, so such names are rejected here.
			if(packet[i] > 127) return;
		}
		
		//decode passphrase
		byte key = decodeTable[packet[1]];

		if(key > 16) {
			return;
		}
		
		//check sum
		int crc = decodeTable[packet[11]] | (decodeTable[packet[12]] << 4);
		// For example digits 3, 5, 0 and 8 sum to 16, stored as nibbles 0 then 1, which read back
		// as 0 | (1 << 4) = 16 and pass.
		int calc_crc = decodeTable[packet[7]]
				+ decodeTable[packet[8]]
				+ decodeTable[packet[9]]
				+ decodeTable[packet[10]];
		if(calc_crc != crc) return;

		info.mGroupType = decodeTable[packet[0]];
		info.mPassphrase = passphrases[key];
		info.mOSType = decodeTable[packet[2]];
		// Only 16 bits of the port survive: port 4660 is written as nibbles 4, 3, 2, 1 and rebuilt
		// here.
		info.mOwnerPort = decodeTable[packet[3]]
				| (decodeTable[packet[4]] << 4)
				| (decodeTable[packet[5]] << 8)
				| (decodeTable[packet[6]] << 12);
		// The display name is the four digits as text, e.g. "3508".
		info.mOwnerDisplayName = decodeTable[packet[7]] 
				+ "" + decodeTable[packet[8]]
				+ decodeTable[packet[9]]
				+ decodeTable[packet[10]]; 
		info.isXNet = true;
	}

	public static void appendHex(int number, int len, StringBuffer ssid) {
		int mask = 0x0F;
		for(int i = 0;i < len;i++) {
			int n = number >> (i * 4);
			ssid.append(alphabet[n & mask]);
		}
	}

    public static String getPassphrase(int key) {
		return passphrases[key];
	}

	public static String generateCode(int port, int groupType, int key) {
		Random random = new Random();
		StringBuffer prefixCode = new StringBuffer();
		appendHex(groupType, 1, prefixCode);
		appendHex(key, 1, prefixCode);
		appendHex(APInfo.a, 1, prefixCode);
		appendHex(port, 4, prefixCode);
		// Each digit is 0 to 8, so the sum stays between 0 and 32 and fits the two checksum
		// nibbles.
		int code_p = random.nextInt(9);
		int code_m = random.nextInt(9);
		int code_n = random.nextInt(9);
		int code_f = random.nextInt(9);
		int crc = code_p + code_m + code_n + code_f;
		appendHex(code_p, 1, prefixCode);
		appendHex(code_m, 1, prefixCode);
		appendHex(code_n, 1, prefixCode);
		appendHex(code_f, 1, prefixCode);
		appendHex(crc, 2, prefixCode);
		// rand two bytes
		prefixCode.append(alphabet[random.nextInt(15) & 0xF])
				.append(alphabet[random.nextInt(15) & 0xF]);
		// The two trailing filler characters are never read by decodeSsid, giving 15 characters in
		// all.
		return prefixCode.toString();
	}

	public static String generateSsid(int port, int groupType, int key) {
		return "XSHARE-" + generateCode(port, groupType, key);
	}

	public static final String[] passphrases = new String[] {
		"JKnM12DT",
		"Shgj*-1m",
		"bzXK6_z-",
		"gdT-V9Mz",
		"1KnFdzI*",
		"hYt1Mk76",
		"jkLaB_9*",
		"gccM.Hqx",
		
		"bcKG-*8z",
		"0lhfTw_-",
		"aKUz*5-1",
		"Sw*q-Gs3",
		"1zXcfd*.",
		"-6vxY8*z",
		"bnMu4*_9",
		"3fR._Hy2",
	};

	public static void parseDirectSsid(String ssid, APInfo info) {
		Matcher m = printerPattern.matcher(ssid);
		// Names matching printerPattern leave info untouched, so isXNet stays false.
		if(m.find()) return;
		Pattern p = Pattern.compile("DIRECT-.{2}(.+)");
		m = p.matcher(ssid);

		info.mOwnerSSID = ssid;
		info.mOSType = APInfo.a;
		//xnet port
		info.mOwnerPort = 24386;
		if(m.find()){
			// Three or more characters after the prefix give "DI" plus the first two, e.g.
			// "DIRECT-ab-Phone" gives "DIab".
			info.mOwnerDisplayName = "DI" + ssid.substring(7,9);
		} else {
			info.mOwnerDisplayName = ssid.replace("DIRECT-", "");
		}

		info.isXNet = true;
	}



}
