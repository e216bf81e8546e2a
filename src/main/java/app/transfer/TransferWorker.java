/*
 * Base for transfer workers: it holds the task, the request and response streams and the
 * cancellation flag, and supplies the protocol and file helpers that subclasses chain together in
 * execute. A typical receive sends a RequestHeader with sendRequest and reads a ResponseHeader
 * with readResponse. receiveData then copies the body in 64 KiB reads through a
 * BufferedFileOutput, updating progress and task keys as it goes. setStreams must supply the
 * streams before any exchange.
 */
package app.transfer;

import android.content.pm.PackageInfo;

import app.core.WifiService;
import app.share3.RequestHeader;
import app.share3.ResponseHeader;
import app.transfer2.TransferService;
import app.transfer2.TransferStats;

import util.DirectoryLister;
import app.util.IoUtils;
import util.NameUtils;
import util.SizeUtils;

import com.jalnevo.xshare.kp.TransferException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONException;

public abstract class TransferWorker {
    public TransferTask taskInfo;
    public InputStream input;
    public OutputStream output;
    /**
     * Holds the row's getMimeType() value; FileTransferWorker uses it as the base folder for its
     * results.
     */
    public String fileName;
    /**
     * Cache folder for this task, named by a safe form of the row path; getChildFile places
     * partial downloads in it.
     */
    public File targetFile;
    public TransferStats.SpeedCounter progress = TransferStats.getUploadStats();
    /**
     * volatile, so a flag set by cancel() from another thread is seen by the throwIfCancelled
     * checks in the transfer loops.
     */
    public volatile boolean cancelled;

    public TransferWorker(TransferTask task) {
        this.taskInfo = task;
        this.targetFile = new File(TransferService.getCallback().getCacheDir() + File.separator +
                NameUtils.toSafeName(this.taskInfo.row.getPath()));
        this.fileName = this.taskInfo.row.getMimeType();
    }

    /**
     * Returns the path unchanged if it is free; otherwise it inserts -1, -2 and so on before the
     * last extension until a free name appears. For example, "a.tar.gz" becomes "a.tar-1.gz",
     * while ".nomedia", whose only dot comes first, becomes ".nomedia-1".
     */
    public static String uniqueFileName(File file) {
        String name = file.getAbsolutePath();
        if (!file.exists()) {
            return name;
        }
        String name2 = file.getName();
        String internal = file.getParent();
        int dot = name2.lastIndexOf(".");
        String ext;
        String newName;
        if (dot > 0) {
            ext = name2.substring(dot);
            newName = internal + File.separator + name2.substring(0, dot);
        } else {
            newName = file.getAbsolutePath();
            ext = "";
        }
        int i = 1;
        String newPath;
        do {
            newPath = newName + "-" + (i++) + ext;
        } while (new File(newPath).exists());
        return newPath;
    }

    /**
     * For a folder, the first file listed by DirectoryLister is parsed; for a file, only names
     * ending in .apk or .APK are parsed. Flag 1 is PackageManager.GET_ACTIVITIES. null comes back
     * for an empty folder or any other file name.
     */
    public static PackageInfo getPackageInfo(File file) {
        String name;
        if (file.isDirectory()) {
            List<File> listFiles = new DirectoryLister(file.getAbsolutePath()).listFiles();
            if (listFiles.size() > 0) {
                name = listFiles.get(0).getAbsolutePath();
            } else {
                return null;
            }
        } else {
            name = file.getAbsolutePath();
            if (!(name.endsWith(".apk") || name.endsWith(".APK"))) {
                return null;
            }
        }
        return TransferService.getContext().getPackageManager().getPackageArchiveInfo(name, 1);
    }

    public abstract void execute();

    public void throwIfCancelled() throws TransferException {
        if (cancelled) {
            TransferException.throwCancelled();
        }
    }

    public final void ensureFileExists(File file) throws TransferException {
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                TransferException.throwError(file.getAbsolutePath());
            }
        }
    }

    public File getChildFile(String name) {
        return new File(targetFile, NameUtils.toSafeName(name));
    }

    /**
     * Starts at 300. Exception type 2 becomes 600 when WifiService has no client for the row path,
     * and type 1 becomes 400 when extraMsg parses to less than 1048576.
     */
    public int getErrorCode(TransferException e) {
        int i = 300;
        if (e.exceptionType == 2) {
            if (WifiService.getInstance().getClient(this.taskInfo.row.getPath()) == null) {
                i = 600;
            }
        } else if (e.exceptionType == 1) {
            if (e.extraMsg != null && SizeUtils.parseSize(e.extraMsg) < 1048576L) {
                i = 400;
            }
        }
        return i;
    }

    /**
     * I/O failures and JSON parse failures while reading a header are both reported through
     * throwTimeout.
     */
    public ResponseHeader readResponse() throws TransferException {
        try {
            ResponseHeader header = new ResponseHeader();
            header.readFrom(input);
            return header;
        } catch (IOException | JSONException ignored) {
            TransferException.throwTimeout();
        }
        return null;
    }

    public final BufferedFileOutput openFileSink(File file, long len) throws TransferException {
        try {
            return new BufferedFileOutput(file, 0, len);
        } catch (FileNotFoundException e) {
            TransferException.throwError(file.getAbsolutePath());
        }
        return null;
    }

    /**
     * Reads at most min(maxLen, buffer.length) bytes: with a 64 KiB buffer and 10000 bytes
     * remaining, up to 10000. A -1 from the stream is passed back, and callers treat it as a
     * timeout.
     */
    public int readChunk(byte[] buffer, long maxLen) throws TransferException {
        long max = maxLen >= buffer.length ? buffer.length : maxLen;
        try {
            return input.read(buffer, 0, (int) max);
        } catch (IOException e) {
            TransferException.throwTimeout();
        }
        return 0;
    }

    public void receiveData(ResponseHeader header, File file) throws TransferException {
        byte[] buffer = new byte[65536];
        ensureFileExists(file);
        BufferedFileOutput out = openFileSink(file, header.fileSize);
        progress.markTick();
        try {
            // position begins at header.fileSize, the same offset passed to openFileSink, and key
            // 17 is updated with it after every read.
            long position = header.fileSize;
            int read;
            for (long remaining = header.getRemaining(); remaining > 0; remaining -= read) {
                throwIfCancelled();
                read = readChunk(buffer, remaining);
                if (read < 0) {
                    TransferException.throwTimeout();
                }
                position += read;
                progress.addBytes(read);
                progress.updateEstimate();
                taskInfo.setValue(position, 17);
                taskInfo.retryIfDue(position);
                writeChunk(buffer, read, out);
            }
            // The finally block closes the sink, which also flushes bytes still held in its
            // buffer.
            taskInfo.execute();
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    public final void writeChunk(byte[] buffer, int len, BufferedFileOutput out) throws TransferException {
        try {
            out.write(buffer, 0, len);
        } catch (IOException e) {
            TransferException.throwError(out.getFile().getAbsolutePath());
        }
    }

    public void sendRequest(RequestHeader request) throws TransferException {
        try {
            request.writeTo(output);
            output.flush();
        } catch (IOException e) {
            TransferException.throwTimeout();
        }
    }

    /**
     * A send failure here is dropped, so it cannot change the outcome of the transfer that calls
     * it.
     */
    public void sendRequestQuietly(RequestHeader request) {
        try {
            sendRequest(request);
        } catch (TransferException ignored) {
        }
    }

    public synchronized void setStreams(OutputStream output, InputStream input) {
        this.output = output;
        this.input = input;
    }

    /**
     * Shares its lock with setStreams; closing both streams as well makes later reads and writes
     * fail even between throwIfCancelled checks.
     */
    public synchronized void cancel() {
        this.cancelled = true;
        IoUtils.closeQuietly(output);
        IoUtils.closeQuietly(input);
    }

}
