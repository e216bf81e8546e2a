/*
 * Parses a request header from a stream into a path and either a byte range (GET) or an XTP
 * request object. The first four bytes choose the method. The rest is read in 1 KB chunks until a
 * blank line ends the header or the stream ends. Only the first path segment and the Range line
 * affect the result. A null return means an unknown method, a request line without a space, or a
 * read error.
 */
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

public class HttpRequest {
    public String path;
    public boolean isXtp;
    public Object body;
    /** Headers a client sends after the request line, as name/value pairs. */
    public final List<String[]> headers = new LinkedList<>();

    public static class XtpRequest {
    }

    /**
     * end stays -1 when the range gives no end, and hasRange stays false when there is no Range
     * line.
     */
    public static class RangeRequest {

        public long start;
        public long end = -1;
        public boolean hasRange;
    }

    public static HttpRequest parse(InputStream inputStream) {
        int read;
        String header;
        try {
            int readMethod = readMethod(inputStream);
            if (readMethod < 0) {
                LinkLog.logWarning("Http", "Only GET is supported");
                return null;
            }
            ByteBufferStream headerBytes = new ByteBufferStream(1024);
            byte[] chunk = new byte[1024];
            // Reading stops at the first chunk that completes CR LF CR LF, so any bytes after the
            // header in that chunk also end up in the header text.
            while (true) {
                read = inputStream.read(chunk);
                if (read == -1) {
                    break;
                }
                headerBytes.write(chunk, 0, read);
                if (hasHeaderEnd(headerBytes.getBuffer(), headerBytes.getCount())) {
                    break;
                }
            }
            header = headerBytes.toString();
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.isXtp = readMethod == 0;
            // Split on LF only: each line keeps its trailing CR, which startsWith ignores and
            // replaceAll strips from values.
            String[] lines = header.split("\n");
            // readMethod has already consumed the method and its space, so this line begins at the
            // request target, e.g. "/movie%20a/x HTTP/1.1".
            String requestLine = lines[0];
            int pathEnd = requestLine.indexOf(' ');
            if (pathEnd != -1) {
                // Drops the first character and stops at the first space, then cuts at the next
                // '/'. The example gives "movie%20a", which URL decoding turns into "movie a".
                String target = requestLine.substring(1, pathEnd);
                int slash = target.indexOf('/', 1);
                if (slash < 0) {
                    httpRequest.path = target;
                } else {
                    httpRequest.path = target.substring(0, slash);
                }
                try {
                    httpRequest.path = URLDecoder.decode(httpRequest.path, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
                if (httpRequest.isXtp) {
                    XtpRequest xtpRequest = new XtpRequest();
                    for (String line : lines) {
                        if (line.startsWith("Version: ")) {
                            String version = line.substring(9).replaceAll("\\s", "");
                            Integer.parseInt(version);
                        }
                    }
                    httpRequest.body = xtpRequest;
                } else {
                    RangeRequest rangeRequest = new RangeRequest();
                    for (String line : lines) {
                        // "Range: bytes=100-199" gives start 100 and end 199, and "bytes=100-"
                        // leaves end at -1. An end that doesn't parse is ignored, and only the
                        // start is used.
                        if (line.startsWith("Range: bytes=")) {
                            String range = line.substring(13).replaceAll("\\s", "");
                            int dash = range.indexOf('-');
                            if (dash > 0) {
                                String endText = range.substring(dash + 1);
                                String startText = range.substring(0, dash);
                                try {
                                    if (!TextUtils.isEmpty(endText)) {
                                        rangeRequest.end = Long.parseLong(endText);
                                    }
                                    range = startText;
                                } catch (Exception ignored) {
                                    range = startText;
                                }
                            }
                            rangeRequest.start = Long.parseLong(range);
                            rangeRequest.hasRange = true;
                        }
                    }
                    httpRequest.body = rangeRequest;
                }
                return httpRequest;
            }
            LinkLog.logWarning("Http", "Illegal GET " + requestLine);
            return null;
        } catch (IOException e) {
            LinkLog.logException("Http", "Error reading HTTP request header from stream:", e);
            return null;
        }
    }

    /**
     * Returns 0 for the prefix that parse treats as XTP, 1 for the GET prefix and -1 for anything
     * else, a short stream or a read error. The four bytes are consumed in every case.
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
     * Looks for CR LF CR LF, the blank line ending an HTTP header, in the first i bytes; the whole
     * buffer is scanned again on each call.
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
     * XTP requests carry no range, so a new RangeRequest (hasRange false, start 0, end -1) is
     * returned; otherwise it returns the one parse stored.
     */
    public RangeRequest getRange() {
        if (isXtp) {
            return new RangeRequest();
        }
        return (RangeRequest) this.body;
    }

    /**
     * Appends, so a repeated name keeps every value, in the order added.
     */
    public void addHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }
}
