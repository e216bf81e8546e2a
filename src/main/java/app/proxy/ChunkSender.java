/*
 * Serves one peer's fetch session over an already-open stream pair. transfer() keeps reading
 * request headers and answers each with either the cached index tree or a byte range of a file. It
 * stops when the peer sends a status-only header, when a send fails, or when stop() is called.
 * Progress goes into the LoadTask as the bytes are written. The task's final status is always set
 * and flushed when transfer() ends. stop() may run on another thread, so the loops check the
 * volatile stopped flag after each chunk.
 */
package app.proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;

import app.core.WifiService;
import app.link.LinkLog;
import app.share3.CacheFile;
import app.share3.ErrorCodes;
import app.share3.RequestHeader;
import app.share3.ResponseHeader;
import app.transfer2.TransferStats;
import app.util.IoUtils;

public class ChunkSender {
    public final int bufferSize = 131072;
    public final OutputStream out;
    public final InputStream input;
    public final byte[] buffer = new byte[bufferSize];
    public final LoadTask task;
    public TransferStats.SpeedCounter rateLimiter = TransferStats.getDownloadStats();
    public volatile boolean stopped;

    public ChunkSender(OutputStream out, InputStream input, LoadTask task) {
        this.out = out;
        this.input = input;
        this.task = task;
    }

    public void transfer() {
        // 300 is kept only when the loop ends without a status-only header and without an
        // exception. Otherwise it is replaced by the peer's status or by 600.
        int finalStatus = 300;
        try {
            while (!stopped) {
                RequestHeader header = new RequestHeader();
                header.readFrom(input);
                if (header.statusOnly) {
                    LinkLog.logDebug("SendThread", "end !!");
                    finalStatus = ErrorCodes.toErrorCode(header.status);
                    break;
                }
                if (header.fileIndex < 0) {
                    if (!sendIndex(header.fileSize)) {
                        break;
                    }
                } else {
                    if (!sendRange(header)) {
                        break;
                    }
                }
            }
        } catch (JSONException | IOException e) {
            // A read or parse failure counts as peer quit only when the device is no longer
            // registered; otherwise the status stays at 300.
            if (WifiService.getInstance().getClient(task.row.getPath()) == null) {
                finalStatus = 600;
            }
        } finally {
            // a finished transfer whose peer has gone counts as peer quit
            if (finalStatus == 300 && WifiService.getInstance().getClient(task.row.getPath()) == null) {
                finalStatus = 600;
            }
            task.setStatus(finalStatus);
            task.execute();
        }
    }

    public final boolean sendIndex(long localIndexSize) {
        CacheFile cacheFiles = new CacheFile(task.row, ".tree");
        File treeCache = cacheFiles.getFile();
        if (!treeCache.exists()) {
            return false;
        }
        ResponseHeader responseHeader = new ResponseHeader();
        responseHeader.fileName = "INDEX";
        responseHeader.fileIndex = -1;
        responseHeader.fileSize = 0;
        // The peer sends the size of its own copy of the index in fileSize. An equal length is
        // taken to mean the index is unchanged, so only a header with totalSize 0 goes out. Any
        // other length sends the whole tree file after the header.
        if (treeCache.length() == localIndexSize) {
            responseHeader.totalSize = 0;
            return sendHeader(responseHeader);
        } else {
            responseHeader.totalSize = treeCache.length();
            responseHeader.fileType = 0;
            sendHeader(responseHeader);
        }
        FileInputStream treeStream = null;
        try {
            treeStream = new FileInputStream(treeCache);
            int read;
            while (!stopped) {
                read = treeStream.read(buffer, 0, bufferSize);
                if (read < 0) {
                    out.flush();
                    return true;
                }
                out.write(buffer, 0, read);
            }
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            IoUtils.closeQuietly(treeStream);
        }
    }

    public final boolean sendRange(RequestHeader header) {
        RandomFile fileInput = RandomFiles.open(header.fileName);
        ResponseHeader response = new ResponseHeader();
        response.fileName = header.fileName;
        response.fileIndex = header.fileIndex;
        if (!fileInput.exists()) {
            response.fileType = 1;
            response.totalSize = 0;
            response.fileSize = 0;
        } else {
            // The request's fileSize carries the resume offset. The file is positioned there and
            // the same value is echoed back, so the peer knows where the data starts.
            fileInput.seek(header.fileSize);
            response.fileType = 0;
            response.totalSize = fileInput.length();
            response.fileSize = header.fileSize;
        }
        if (!sendHeader(response)) {
            IoUtils.closeQuietly(fileInput);
            return false;
        }
        task.setValue(header.fileIndex, 14);
        task.setValue(header.position, 11);
        task.setValue(response.fileSize, 17);
        task.execute();
        // header.position is the offset of this file within the whole transfer. Adding the resume
        // offset gives the overall position, which drives the throttled database refresh.
        long filePosition = header.position + response.fileSize;
        task.updateOffset(filePosition);
        long bytesSent = response.fileSize;
        // When the response reports nothing remaining, the header alone answers the request and
        // the session goes on to the next header.
        if (response.getRemaining() <= 0) {
            IoUtils.closeQuietly(fileInput);
            return true;
        }
        try {
            int read;
            rateLimiter.markTick();
            while (!stopped) {
                read = fileInput.read(buffer, 0, bufferSize);
                if (read < 0) {
                    out.flush();
                    return true;
                }
                out.write(buffer, 0, read);
                filePosition += read;
                bytesSent += read;
                rateLimiter.addBytes(read);
                rateLimiter.updateEstimate();
                task.setValue(bytesSent, 17);
                // Throttled so that the database row is written at most once per 64 KiB or per 1.5
                // s, not after every 128 KiB chunk.
                task.refreshIfStale(filePosition);
            }
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            IoUtils.closeQuietly(fileInput);
        }
    }

    public final boolean sendHeader(ResponseHeader response) {
        try {
            response.writeTo(out);
            out.flush();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Closing both streams unblocks a transfer thread waiting in read or write, so it notices the
     * flag and the exception without waiting for more data.
     */
    public void stop() {
        stopped = true;
        IoUtils.closeQuietly(out);
        IoUtils.closeQuietly(input);
    }
}
