/*
 * Encodes access-point connection details from an APInfo into a short query-style link and parses
 * such links back. buildApLink writes "ap?s=...&p=..." plus optional t, i and g parameters.
 * parseApInfo reads each parameter with getQueryParam and URL-decodes s, p and i before filling
 * the APInfo.
 */
package app.util;

import android.text.TextUtils;

import com.jalnevo.xshare.kp.APInfo;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class ApLinks {
    /**
     * Any decoding exception returns the input unchanged, because str is only reassigned after
     * decode succeeds.
     */
    public static String urlDecode(String str) {
        try {
            str = URLDecoder.decode(str, "UTF-8");
            return str;
        } catch (Exception e) {
            return str;
        }
    }

    public static String urlEncode(String str) {
        try {
            str = URLEncoder.encode(str, "UTF-8");
            return str;
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * Returns the raw, still-encoded value of key, or "" when neither "?key=" nor "&key=" occurs.
     * Example: url "ap?s=abc&p=x" with key "s" matches at 2, and skipping the delimiter, the key
     * and "=" gives 5. The next "&" is at 8, so the result is "abc".
     */
    public static String getQueryParam(String url, String key) {
        int indexOf = url.indexOf("?" + key + "=");
        if (indexOf < 0) {
            indexOf = url.indexOf("&" + key + "=");
        }
        if (indexOf < 0) {
            return "";
        }
        indexOf += key.length() + 2;
        int end = url.indexOf("&", indexOf);
        // With no later "&" the value runs to the end of the string.
        if (end <= 0) {
            end = url.length();
        }
        return url.substring(indexOf, end);
    }

    /**
     * Returns null when s is missing or when any step throws, such as APInfo.parse or a
     * non-numeric t or g. Absent t, i or g leave the field as APInfo.parse set it, while p is
     * always assigned and becomes "" when absent.
     */
    public static APInfo parseApInfo(String link) {
        String queryParam = getQueryParam(link, "s");
        if (TextUtils.isEmpty(queryParam)) {
            return null;
        }
        try {
            APInfo info = APInfo.parse(urlDecode(queryParam));
            queryParam = getQueryParam(link, "i");
            if (!TextUtils.isEmpty(queryParam)) {
                queryParam = urlDecode(queryParam);
                // A shortened address (without the 192.168. prefix) gets the prefix back; a full
                // address is taken as buildApLink wrote it.
                if (queryParam.split("\\.").length < 3) {
                    info.mOwnerIpAddress = "192.168." + queryParam;
                } else {
                    info.mOwnerIpAddress = queryParam;
                }
            }
            queryParam = getQueryParam(link, "t");
            if (!TextUtils.isEmpty(queryParam)) {
                info.mOwnerPort = Integer.parseInt(queryParam);
            }
            info.mPassphrase = urlDecode(getQueryParam(link, "p"));
            queryParam = getQueryParam(link, "g");
            if (!TextUtils.isEmpty(queryParam)) {
                info.mGroupType = Integer.parseInt(queryParam);
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only s and p are URL-encoded. t is written only when the port differs from 24386 and g only
     * when the group type is non-zero, so parseApInfo keeps APInfo.parse's values for them
     * otherwise.
     */
    public static String buildApLink(APInfo info) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("ap?");
        stringBuffer.append("s=");
        stringBuffer.append(urlEncode(info.mOwnerSSID));
        stringBuffer.append("&p=");
        stringBuffer.append(urlEncode(info.mPassphrase));
        if (info.mOwnerPort != 24386) {
            stringBuffer.append("&t=");
            stringBuffer.append(info.mOwnerPort);
        }
        if (!TextUtils.isEmpty(info.mOwnerIpAddress)) {
            stringBuffer.append("&i=");
            if (info.mOwnerIpAddress.startsWith("192.168.")) {
                stringBuffer.append(info.mOwnerIpAddress.substring(info.mOwnerIpAddress.indexOf("192.168.") + 8));
            } else {
                stringBuffer.append(info.mOwnerIpAddress);
            }
        }
        if (info.mGroupType != 0) {
            stringBuffer.append("&g=");
            stringBuffer.append(info.mGroupType);
        }
        return stringBuffer.toString();
    }
}
