/*
 * Receives one file for a transfer task, or reuses a copy already recorded in CacheDatabase2. If
 * the cache has no valid copy, it requests the file from offset 0 and reads response headers until
 * a data header arrives. It receives the data into a temporary file, then moves that file to a
 * unique destination and records it in the cache, falling back to the cache directory if the move
 * fails. Package info from the result is stored on the task. Every path ends by setting the task
 * status and calling execute so the outcome is persisted.
 */
package app.transfer;

import android.content.pm.PackageInfo;

import com.jalnevo.xshare.kp.TransferException;

import java.io.File;
import java.io.IOException;

import app.transfer2.TransferService;
import app.link.LinkLog;
import app.share3.CachedFile;
import app.share3.RequestHeader;
import app.share3.CacheDatabase2;
import app.share3.ResponseHeader;

public class ApkTransferWorker extends TransferWorker {

    public ApkTransferWorker(TransferTask task) {
        super(task);
    }

    @Override
    public void execute() {
        // stays 300 until the file has arrived; unexpected errors after that leave it at 0
        int errCode = 300;
        try {
            // The lookup is keyed by the row's path and name plus the inherited fileName.
            CachedFile entry = CacheDatabase2.getInstance().find(taskInfo.row.getPath(), taskInfo.row.getName(), fileName);
            if (entry != null && entry.isValid()) {
                // Key 9 holds the local path; the freshly received file is stored under the same
                // key further down.
                taskInfo.setValue(entry.path, 9);
                errCode = 0;
                // If no package info can be read from the file, keys 20 and 21 are left untouched.
                PackageInfo info0 = TransferWorker.getPackageInfo(new File(entry.path));
                if (info0 != null) {
                    taskInfo.setValue(info0.packageName, 20);
                    taskInfo.setValue(info0.versionCode, 21);
                }
                // With a cached copy in hand, only a status-only header is sent and no response is
                // read.
                RequestHeader header = new RequestHeader();
                header.statusOnly = true;
                sendRequestQuietly(header);
            } else {
                // The temp file's current length is reported as fileSize, while the position still
                // starts at 0.
                final File tempFile = getChildFile(taskInfo.row.getName());
                RequestHeader header = new RequestHeader();
                header.fileName = taskInfo.row.getName();
                header.fileIndex = 0;
                header.position = 0L;
                header.fileSize = tempFile.length();
                // Resets the task's retry window at offset 0 before any data is received.
                taskInfo.scheduleRetry(0);
                sendRequest(header);
                // Each round checks for cancellation first. End markers and type 2 headers are
                // skipped, and type 0 data is received and acknowledged. Any other type is
                // answered with 404 and leaves errCode at 300.
                while (true) {
                    throwIfCancelled();
                    ResponseHeader resp = readResponse();
                    if (resp.isEndMarker()) {
                        continue;
                    }
                    if (resp.fileType == 2) {
                        continue;
                    }
                    if (resp.fileType == 0) {
                        receiveData(resp, tempFile);
                        header.statusOnly = true;
                        sendRequestQuietly(header);
                        errCode = 0;
                        break;
                    }
                    // The loop exits here without receiving data, so the task finishes with 300.
                    header.status = 404;
                    header.statusOnly = true;
                    sendRequestQuietly(header);
                    break;
                }

                if (errCode == 0) {
                    // fileName serves as the directory and the row's device value as the child
                    // name. fileInDir keeps the result inside that directory, and uniqueFileName
                    // is applied afterwards.
                    String destPath = uniqueFileName(fileInDir(fileName, taskInfo.row.getDevice(), tempFile));
                    File saveTo = new File(destPath);
                    saveTo.getParentFile().mkdirs();

                    // If the rename succeeds, the file is cached and, for row states 1, 2 or 3,
                    // scanned. If it fails, relocateFile tries the cache directory instead.
                    if (tempFile.renameTo(saveTo)) {
                        CacheDatabase2.getInstance().save(taskInfo.row.getPath(), taskInfo.row.getName(), saveTo);
                        if (taskInfo.row.getState() == 2 || taskInfo.row.getState() == 3
                                || taskInfo.row.getState() == 1) {
                            MediaScanHelper.scanFile(destPath);
                        }
                    } else {
                        saveTo = relocateFile(tempFile);
                    }

                    // Package info is read from wherever the file finally ended up, which may be
                    // the untouched temp file.
                    PackageInfo info = TransferWorker.getPackageInfo(saveTo);
                    if (info != null) {
                        taskInfo.setValue(info.packageName, 20);
                        taskInfo.setValue(info.versionCode, 21);
                    }
                    taskInfo.setValue(saveTo.getAbsolutePath(), 9);
                }
            }

        } catch (TransferException e) {
            // Other Throwables are only logged, so errCode stays 300 before the file arrived and 0
            // after.
            errCode = getErrorCode(e);
        } catch (Throwable tr) {
            LinkLog.logError("RECV_T", tr.getMessage() + "");
        }
        taskInfo.setStatus(errCode);
        taskInfo.execute();
    }

    /**
     * Moves a received file into the app's cache directory. If the cache already records a valid
     * copy there, the temp file is deleted and that copy is returned. Otherwise the file is moved
     * to a unique name under rootDir and recorded.
     */
    public final File relocateFile(File tempFile) {
        String rootDir = TransferService.getCallback().getCacheDir();
        CachedFile cEntry = CacheDatabase2.getInstance().find(taskInfo.row.getPath(), taskInfo.row.getName(), rootDir);
        if (cEntry != null && cEntry.isValid()) {
            tempFile.delete();
            return cEntry.getFile();
        }
        String fDestPath = uniqueFileName(fileInDir(rootDir, taskInfo.row.getDevice(), tempFile));
        File remoteFile = new File(fDestPath);
        remoteFile.getParentFile().mkdirs();

        if (tempFile.renameTo(remoteFile)) {
            CacheDatabase2.getInstance().save(taskInfo.row.getPath(), taskInfo.row.getName(), remoteFile);
        } else {
            // If the rename fails, the temp file is kept where it is and returned instead.
            return tempFile;
        }
        return remoteFile;
    }

    /**
     * Resolves name under dir without letting it escape. For example, dir "/d" with name "../../x"
     * fails isInside, so the leaf "x" gives "/d/x". A name of "" or ".." has no usable leaf, so
     * the temp file's name is used.
     */
    private static File fileInDir(String dir, String name, File tempFile) {
        File base = new File(dir);
        File target = new File(base, name);
        if (isInside(base, target)) {
            return target;
        }
        String leaf = new File(name).getName();
        if (leaf.isEmpty() || leaf.equals(".") || leaf.equals("..")) {
            leaf = tempFile.getName();
        }
        return new File(base, leaf);
    }

    private static boolean isInside(File base, File target) {
        try {
            // Canonical paths resolve ".." segments and symbolic links before the comparison.
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // The separator-terminated prefix keeps "/d2" from counting as inside "/d". It also
            // makes the base itself not count, so new File("/d", "") falls back to a leaf name.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            // An unresolvable path counts as outside, so the caller falls back to a plain leaf
            // name.
            return false;
        }
    }

}
