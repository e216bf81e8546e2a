/*
 * Builds response headers for file replies and XTP replies, and on the client side exposes the
 * socket a response arrived on. buildHeader writes the status line, the subclass's headers,
 * "Connection: close" and the blank line ending the header. setStatusLine and the subclass fields
 * must therefore be set before buildHeader is called. The stream getters need socket to be set,
 * while close also works without one.
 */
package app.share3;

import android.text.TextUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class HttpResponse implements Closeable {
    public int status;
    public String reason;
    /** On the client side, the connection the response came on; its streams carry what follows. */
    public Socket socket;

    public static class FileResponse extends HttpResponse {

        public long rangeStart;

        public long rangeEnd;
        public long fileLength;
        public String contentType;

        /**
         * rangeStart and rangeEnd are inclusive. A 206 for bytes 100 to 199 of a 1000-byte file
         * writes "Content-Range: bytes 100-199/1000" and "Content-Length: 100". Any status below
         * 300 gets a length, so a 200 needs rangeStart 0 and rangeEnd fileLength - 1.
         */
        @Override
        public void writeHeaders(StringBuilder sb) {
            if (this.status == 206) {
                sb.append("Content-Range: bytes ");
                sb.append(this.rangeStart);
                sb.append("-");
                sb.append(this.rangeEnd);
                sb.append("/");
                sb.append(this.fileLength);
                sb.append("\r\n");
            }
            if (this.status < 300) {
                sb.append("Content-Length: ");
                sb.append((this.rangeEnd - this.rangeStart) + 1);
                sb.append("\r\n");
                if (!TextUtils.isEmpty(this.contentType)) {
                    sb.append("Content-Type: ");
                    sb.append(this.contentType);
                    sb.append("\r\n");
                }
            }
        }
    }

    public static class XtpResponse extends HttpResponse {
        public long indexFileLength;

        /**
         * The version and index length are sent only with status 200; other statuses get just the
         * status line and the Connection header.
         */
        @Override
        public void writeHeaders(StringBuilder sb) {
            if (this.status == 200) {
                sb.append("Version: 1");
                sb.append("\r\n");
                sb.append("IndexFile-Length: " + this.indexFileLength);
                sb.append("\r\n");
            }
        }
    }

    public void setStatusLine(int i, String str) {
        this.status = i;
        this.reason = str;
    }

    public String buildHeader() {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ");
        sb.append(this.status);
        sb.append(" ");
        sb.append(this.reason);
        sb.append("\r\n");
        writeHeaders(sb);
        sb.append("Connection: close\r\n");
        sb.append("\r\n");
        return sb.toString();
    }

    public abstract void writeHeaders(StringBuilder sb);

    public int getStatusCode() {
        return status;
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
