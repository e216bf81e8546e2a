package app.share3;

import android.text.TextUtils;

import app.link.LinkLog;
import app.util.ByteBufferStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;

/**
 * Parsed request line and headers of one request; instances come only from parse, which returns
 * null for anything it cannot use.
 */
public class HttpRequest {
    public String path;
    public boolean isXtp;
    public Object body;
    /** Headers a client sends after the request line, as name/value pairs. */
    public final List<String[]> headers = new LinkedList<>();

    public static class XtpRequest {
    }

    /**
     * Byte range asked for by a Range header; end stays -1 when the header gives no end, hasRange
     * is set only when a header was seen.
     */
    public static class RangeRequest {

        public long start;
        public long end = -1;
        public boolean hasRange;
    }

    /**
     * Reads the method prefix, then the header block up to the first blank CRLF line, and builds a
     * request. The path keeps only the first segment after the leading slash, so "/abc/def
     * HTTP/1.1" yields "abc". Returns null on unknown method, malformed request line or read
     * failure.
     */
    public static HttpRequest parse(InputStream inputStream) {
        int i;
        String str;
        try {
            // Consumes the first four bytes, so the text read below starts with the path, not the
            // method.
            int readMethod = readMethod(inputStream);
            if (readMethod < 0) {
                LinkLog.logWarning("Http", "Only GET is supported");
                return null;
            }
            ByteBufferStream byteBufferStream = new ByteBufferStream(1024);
            byte[] bArr = new byte[1024];
            // Reads until the CRLFCRLF terminator or end of stream; bytes past the header that
            // arrive in the same read stay in the buffer and are parsed as header lines.
            while (true) {
                i = inputStream.read(bArr);
                if (i == -1) {
                    break;
                }
                byteBufferStream.write(bArr, 0, i);
                if (hasHeaderEnd(byteBufferStream.getBuffer(), byteBufferStream.getCount())) {
                    break;
                }
            }
            str = byteBufferStream.toString();
            HttpRequest httpRequest = new HttpRequest();
            boolean z = false;
            if (readMethod == 0) {
                z = true;
            }
            httpRequest.isXtp = z;
            // Splitting on LF leaves a trailing CR on each line; the header values below strip
            // whitespace for that reason.
            String[] split = str.split("\n");
            String str2 = split[0];
            int iIndexOf = str2.indexOf(32);
            if (iIndexOf != -1) {
                // Index 1 skips the leading slash of the path.
                String strSubstring = str2.substring(1, iIndexOf);
                // Searches from 1 so the first segment is kept even when the path has another
                // slash right after the first character.
                int iIndexOf2 = strSubstring.indexOf(47, 1);
                if (iIndexOf2 < 0) {
                    httpRequest.path = strSubstring;
                } else {
                    httpRequest.path = strSubstring.substring(0, iIndexOf2);
                }
                try {
                    httpRequest.path = URLDecoder.decode(httpRequest.path, "UTF-8");
                } catch (UnsupportedEncodingException unused) {
                }
                if (httpRequest.isXtp) {
                    XtpRequest xtpRequest = new XtpRequest();
                    for (String str3 : split) {
                        if (str3.startsWith("Version: ")) {
                            String strSubstring2 = str3.substring(9).replaceAll("\\s", "");
                            // The value is only checked as a number; a non-numeric Version throws
                            // NumberFormatException, which is not caught here.
                            Integer.parseInt(strSubstring2);
                        }
                    }
                    httpRequest.body = xtpRequest;
                } else {
                    RangeRequest rangeRequest = new RangeRequest();
                    for (String str4 : split) {
                        if (str4.startsWith("Range: bytes=")) {
                            String strSubstring3 = str4.substring(13).replaceAll("\\s", "");
                            // For "bytes=100-199" the dash splits start 100 and end 199;
                            // "bytes=100-" leaves end at -1.
                            int iIndexOf3 = strSubstring3.indexOf(45);
                            // A suffix form such as "-500" has the dash at 0, so the whole string
                            // goes to parseLong below as -500.
                            if (iIndexOf3 > 0) {
                                String strSubstring4 = strSubstring3.substring(iIndexOf3 + 1);
                                String strSubstring5 = strSubstring3.substring(0, iIndexOf3);
                                try {
                                    if (!TextUtils.isEmpty(strSubstring4)) {
                                        rangeRequest.end = Long.parseLong(strSubstring4);
                                    }
                                    strSubstring3 = strSubstring5;
                                } catch (Exception unused2) {
                                    strSubstring3 = strSubstring5;
                                }
                            }
                            // A non-numeric start throws NumberFormatException out of parse.
                            rangeRequest.start = Long.parseLong(strSubstring3);
                            rangeRequest.hasRange = true;
                        }
                    }
                    httpRequest.body = rangeRequest;
                }
                return httpRequest;
            }
            LinkLog.logWarning("Http", "Illegal GET " + str2);
            return null;
        } catch (IOException e) {
            LinkLog.logException("Http", "Error reading HTTP request header from stream:", e);
            return null;
        }
    }

    /**
     * Returns 0 for "XTP ", 1 for "GET ", -1 otherwise or on read error. Always consumes up to
     * four bytes.
     */
    public static int readMethod(InputStream inputStream) {
        try {
            int i = inputStream.read();
            int i2 = inputStream.read();
            int i3 = inputStream.read();
            int i4 = inputStream.read();
            if (i == 88 && i2 == 84 && i3 == 80 && i4 == 32) {
                return 0;
            }
            if (i == 71 && i2 == 69 && i3 == 84 && i4 == 32) {
                return 1;
            }
            return -1;
        } catch (IOException unused) {
            return -1;
        }
    }

    /**
     * True when the first i bytes contain CR LF CR LF; needs at least four bytes.
     */
    public static boolean hasHeaderEnd(byte[] bArr, int i) {
        if (i < 4) {
            return false;
        }
        for (int i2 = 0; i2 < i - 3; i2++) {
            if (bArr[i2] == 13 && bArr[i2 + 1] == 10 && bArr[i2 + 2] == 13 && bArr[i2 + 3] == 10) {
                return true;
            }
        }
        return false;
    }

    /**
     * XTP requests carry no range, so they get an empty one with hasRange false.
     */
    public RangeRequest getRange() {
        if (isXtp) {
            return new RangeRequest();
        }
        return (RangeRequest) this.body;
    }

    public void addHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }
}
