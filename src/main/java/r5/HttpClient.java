package r5;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.core.WifiService;
import app.link.PortConfig;
import app.share3.HttpRequest;
import app.share3.HttpResponse;
import device.ConnectedDevice;

/**
 * Client side of the XTP exchange: connects to a peer's file port, sends the request line and
 * headers, reads the status line and headers, and leaves the socket's streams for the frames that
 * follow.
 */
public class HttpClient {
    public static final int CONNECT_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 30000;

    public final String host;
    public final int port;

    public HttpClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** A client for the peer with this key; the peer's address comes from the link layer. */
    public static HttpClient create(String peerKey) {
        ConnectedDevice device = WifiService.getInstance().getClient(peerKey);
        return new HttpClient(device != null ? device.getIpAddress() : null, PortConfig.getPort());
    }

    public HttpResponse execute(HttpRequest request) throws IOException {
        if (host == null || host.isEmpty()) {
            throw new IOException("peer not connected");
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            socket.setSoTimeout(READ_TIMEOUT);
            StringBuilder sb = new StringBuilder();
            sb.append("XTP /").append(request.path).append(" HTTP/1.1\r\n");
            for (String[] header : request.headers) {
                sb.append(header[0]).append(": ").append(header[1]).append("\r\n");
            }
            sb.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();

            HttpResponse.XtpResponse response = new HttpResponse.XtpResponse();
            response.socket = socket;
            String[] lines = readHeader(socket.getInputStream()).split("\r\n");
            String[] status = lines[0].split(" ", 3);
            if (status.length < 2 || !status[0].startsWith("HTTP/")) {
                throw new IOException("bad status line: " + lines[0]);
            }
            try {
                response.setStatusLine(Integer.parseInt(status[1]), status.length > 2 ? status[2] : "");
            } catch (NumberFormatException e) {
                throw new IOException("bad status line: " + lines[0]);
            }
            return response;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /** Reads up to and including the blank line, one byte at a time so no body byte is taken. */
    public static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(256);
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("connection closed in header");
            }
            buf.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return new String(buf.toByteArray(), 0, buf.size() - 4, StandardCharsets.UTF_8);
    }
}
