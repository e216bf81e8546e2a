/*
 * Handles one accepted connection on its own thread. run() parses a single request and then
 * chooses one of three paths. An XTP request is handed to a ChunkSender tied to a database entry
 * for the requesting device. Any other request gets a plain HTTP file response, with range
 * support. If nothing can be parsed, the reply is 501. The out field is assigned in run() and
 * shared by every response helper, so those helpers only work after run() has set it. All streams
 * and the connection are closed when run() returns.
 */
package app.proxy;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import device.ConnectedDevice;
import app.link.LinkLog;
import app.net.Request;
import app.share3.CacheDatabase;
import app.share3.HttpRequest;
import app.share3.HttpResponse;
import app.share3.Row;
import app.util.IoUtils;

public class ConnectionThread extends Thread {
    public String requestKey;
    public final Request connection;
    public final LoadTask.TaskListener listener;
    public OutputStream out;

    public ConnectionThread(Request connection, ConnectedDevice client, LoadTask.TaskListener listener) {
        // Without a device the key stays null, and serveStream then rejects XTP requests with 402.
        if (client != null) {
            this.requestKey = client.getDeviceId();
        }
        this.connection = connection;
        this.listener = listener;
    }

    public void serveFile(HttpRequest.RangeRequest header, String url) {
        RandomFile fileInput = RandomFiles.open(url);
        HttpResponse.FileResponse response = new HttpResponse.FileResponse();
        if (!fileInput.exists()) {
            response.setStatusLine(404, "Not Found");
            writeResponse(response);
            IoUtils.closeQuietly(fileInput);
            return;
        }
        // A negative end means the range is open, so it is clamped to the last byte. For a file of
        // 1000 bytes, "bytes=100-" becomes 100 to 999.
        if (header.end < 0) {
            header.end = fileInput.length() - 1;
        }
        response.fileLength = fileInput.length();
        fileInput.seek(header.start);
        response.contentType = fileInput.getContentType();
        response.rangeStart = header.start;
        response.rangeEnd = header.end;
        if (header.hasRange) {
            response.setStatusLine(206, "Partial Content");
        } else {
            response.setStatusLine(200, "OK");
        }
        writeResponse(response);
        byte[] buffer = new byte[131072];
        // Inclusive range length. Start 100 and end 199 give 100 bytes, sent in reads of at most
        // 128 KiB.
        long remaining = header.end - header.start + 1;
        int quota = 131072;
        while (remaining > 0) {
            int limit = (remaining < 131072) ? (int) remaining : 131072;
            try {
                quota = fileInput.read(buffer, 0, limit);
            } catch (IOException e) {
                IoUtils.closeQuietly(fileInput);
                return;
            }
            // End of file before the range is done stops the body early. The headers already sent
            // are not changed.
            if (quota < 0) {
                break;
            }
            try {
                out.write(buffer, 0, quota);
            } catch (IOException e) {
                IoUtils.closeQuietly(fileInput);
                return;
            }
            remaining = remaining - quota;
        }
        try {
            out.flush();
        } catch (IOException e) {
        }
        IoUtils.closeQuietly(fileInput);
    }

    public final void writeResponse(HttpResponse response) {
        try {
            out.write(response.buildHeader().getBytes());
            out.flush();
        } catch (IOException e) {
            LinkLog.logDebug("SendThread", e.getMessage());
        }
    }

    public void serveStream(String fileName, InputStream inStream) {
        HttpResponse.XtpResponse response = new HttpResponse.XtpResponse();
        if (requestKey == null) {
            response.setStatusLine(402, "ERROR");
            writeResponse(response);
            return;
        }
        Row entry = CacheDatabase.getInstance().findEntry(fileName, requestKey, 0);
        // A missing entry, or one whose progress is 30, is refused before any transfer state is
        // created.
        if (entry == null || entry.getProgress() == 30) {
            response.setStatusLine(400, "ERROR");
            writeResponse(response);
            return;
        }
        // The task and sender point at each other, so that stopping the task through onStop can
        // close this connection's streams.
        LoadTask loader = new LoadTask(entry);
        ChunkSender sender = new ChunkSender(out, inStream, loader);
        loader.sender = sender;
        response.setStatusLine(200, "OK");
        writeResponse(response);
        loader.setStatus(20);
        loader.execute();
        listener.onStart(loader);
        // transfer() blocks this thread for the whole session. The listener is told of the start
        // and the finish on either side of it, and it handles those calls on its own thread.
        sender.transfer();
        listener.onFinish(loader);
    }

    @Override
    public void run() {
        InputStream in;
        try {
            // Buffered so that headers and chunks go out together on flush and not one write at a
            // time.
            out = new BufferedOutputStream(connection.getOutputStream());
            in = connection.getInputStream();
        } catch (IOException e) {
            connection.close();
            return;
        }
        try {
            HttpRequest request = HttpRequest.parse(in);
            if (request != null) {
                if (request.isXtp) {
                    serveStream(request.path, in);
                } else {
                    serveFile(request.getRange(), request.path);
                }
            } else {
                HttpResponse.FileResponse response = new HttpResponse.FileResponse();
                response.setStatusLine(501, "Not Implemented");
                writeResponse(response);
            }
        } finally {
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
            connection.close();
        }
    }
}
