/*
 * Wraps an accepted file connection together with the id of the sending device, which may be null.
 * The stream getters and close go straight to the socket.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * An incoming transfer connection from a peer device; the receiving side accepts it before it is
 * served.
 */
public class Request {

    public String deviceId;

    public boolean accepted;

    /** The accepted file connection (FileServer); its streams carry the request and the reply. */
    public Socket socket;

    /**
     * Built this way there is no socket, so the stream getters and close fail with a
     * NullPointerException.
     */
    public Request(String deviceId) {
        this.deviceId = deviceId;
    }

    public Request(Socket socket, String deviceId) {
        this(deviceId);
        this.socket = socket;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void accept() {
        accepted = true;
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void close() {
        try {
            // A failure to close is ignored; the connection is given up either way.
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
