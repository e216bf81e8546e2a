/*
 * Receives a remote set of files onto local storage by first downloading an index and then walking
 * its entries to fetch each item, recreating folders and optional listing files. execute runs
 * receiveIndex, then receiveTree or receiveList according to the row flags, and stores the
 * resulting path and status on the shared taskInfo. Each item goes through receiveFile. That
 * method sends a request carrying the bytes already held in a cache-side partial file, streams the
 * reply through receiveData, and moves the result to a unique local name. CacheDatabase2 records
 * keyed by the row path and a remote path let earlier results be reused instead of fetched again.
 */
package app.transfer;

import android.content.pm.PackageInfo;
import android.os.Environment;
import android.text.TextUtils;

import app.link.LinkLog;
import app.share3.CacheDatabase2;
import app.share3.CacheFile;
import app.share3.CachedFile;
import app.share3.RequestHeader;
import app.share3.ResponseHeader;
import app.transfer2.TransferService;

import files.ArchiveReader;

import com.jalnevo.xshare.kp.TransferException;

import java.io.File;

public class FileTransferWorker extends TransferWorker {
    /**
     * Base for the mount points named by directory entries in receiveList; read once when the
     * class is loaded.
     */
    public static File externalStorageRoot = Environment.getExternalStorageDirectory();

    public FileTransferWorker(TransferTask task) {
        super(task);
    }

    /**
     * Hands the name to TransferException.throwError when any segment between forward or back
     * slashes is exactly "..". Example: "a/../b" and "a\.." go to throwError, while "a..b" and
     * null are returned as they are.
     */
    private static String checkName(String name) throws TransferException {
        if (name != null) {
            for (String segment : name.split("[/\\\\]")) {
                if ("..".equals(segment)) {
                    TransferException.throwError(name);
                }
            }
        }
        return name;
    }

    @Override
    public void execute() {
        // Reports the start state, fetches the index, then builds the result as a tree (any mode
        // but 2) or as a flat list (mode 2). error stays 0 only when nothing was thrown, and the
        // status is set and saved in either case.
        int error = 0;
        try {
            // Keys 11 and 17 are later set by receiveFile and receiveData to the running offset
            // and the byte position, so both restart at 0 here.
            taskInfo.setValue(0, 11);
            taskInfo.setValue(0, 17);
            taskInfo.execute();
            // The index is kept in this row's ".tree" cache file; receiveIndex sends its current
            // length, and the same file is then parsed for either layout.
            CacheFile treeFile = new CacheFile(taskInfo.row, ".tree");
            receiveIndex(treeFile);
            File resultFile;
            if (taskInfo.row.getFlags() != 2) {
                resultFile = receiveTree(treeFile);
            } else {
                resultFile = receiveList(treeFile.getFile().getAbsolutePath());
            }
            // Key 9 receives the absolute path of the tree folder or list root returned above.
            taskInfo.setValue(resultFile.getAbsolutePath(), 9);
            // Only in state 5 is the result parsed as a package archive (for a folder, its first
            // listed file), and its package name and version code are stored under keys 20 and 21.
            if (taskInfo.row.getState() == 5) {
                PackageInfo info = getPackageInfo(resultFile);
                if (info != null) {
                    taskInfo.setValue(info.packageName, 20);
                    taskInfo.setValue(info.versionCode, 21);
                }
            }
        } catch (TransferException e) {
            // getErrorCode maps the exception to 300, 400 or 600; any other failure is logged
            // under RECV_T and reported as 300.
            error = getErrorCode(e);
        } catch (Throwable e) {
            LinkLog.logError("RECV_T", e.getMessage() + "");
            error = 300;
        }

        taskInfo.setStatus(error);
        taskInfo.execute();
    }

    /**
     * Fallback placement for a download. If CacheDatabase2 already holds a valid copy of this
     * remote path under the cache dir, the new file is deleted and the cached one returned.
     * Otherwise the file is moved to a unique name cacheDir/<device>, suffixed -1, -2 and so on
     * when that name is taken, and the move is recorded. If the move fails, the download is
     * deleted. The returned path is newFile in both of those branches.
     */
    public final File resolveDownloadFile(File file, String path) {
        String destDir = TransferService.getCallback().getCacheDir();
        CachedFile cached = CacheDatabase2.getInstance().find(taskInfo.row.getPath(), path, destDir);
        if (cached != null && cached.isValid()) {
            file.delete();
            return cached.getFile();
        }
        File newFile = new File(TransferWorker.uniqueFileName(new File(destDir, taskInfo.row.getDevice())));
        if (file.renameTo(newFile)) {
            CacheDatabase2.getInstance().save(taskInfo.row.getPath(), path, newFile);
        } else {
            file.delete();
        }
        return newFile;
    }

    /**
     * Handles one chunk entry. It makes a directory when size < 0. Otherwise it reuses a valid
     * cached copy, or downloads into the cache dir and moves the result to a unique name under the
     * current directory. Returns the final path.
     */
    public final String receiveFile(ArchiveReader.ChunkEntry fromStart, PathStack stack, int i, long fileSize) throws TransferException {
        // Key 14 gets the entry index and key 11 the sum of earlier entry sizes, which
        // receiveTreeInto and receiveList pass in as fileSize.
        taskInfo.setValue(i, 14);
        taskInfo.setValue(0, 17);
        taskInfo.setValue(fileSize, 11);
        taskInfo.execute();
        String entryName = checkName(fromStart.getFileName());
        File file = new File(stack.getCurrent(), entryName);
        // A negative size marks a folder entry; it is only created, and nothing is requested for
        // it.
        if (fromStart.size < 0) {
            // 文件夹
            file.mkdirs();
            return file.getAbsolutePath();
        }
        // The lookup is keyed by the row path and the remote path within the destination folder,
        // so receiving the same remote item into the same folder again returns the recorded path.
        CachedFile cached = CacheDatabase2.getInstance().find(taskInfo.row.getPath(), fromStart.path, file.getParent());
        if (cached != null && cached.isValid()) {
            return cached.path;
        }
        // 文件
        File childFile = getChildFile(fromStart.path);
        taskInfo.scheduleRetry(0);
        RequestHeader request = new RequestHeader();
        request.fileName = fromStart.path;
        request.fileIndex = i;
        // position is the running offset across the whole set, not an offset within this item.
        request.position = fileSize;
        request.fileSize = childFile.length();
        sendRequest(request);
        ResponseHeader response;
        // Headers flagged as end markers or with fileType 2 are skipped, so the loop waits for the
        // first other header and checks for cancellation before each read.
        do {
            throwIfCancelled();
            response = readResponse();
        }
        while (response.isEndMarker() || response.fileType == 2);

        receiveData(response, childFile);
        // uniqueFileName keeps an existing local file: if "a.jpg" exists, the download lands in
        // "a-1.jpg".
        String filename = uniqueFileName(new File(stack.getCurrent(), entryName));
        File targetFile = new File(filename);
        File parentFile = targetFile.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        // renameTo can fail, for example when the cache and the destination are on different file
        // systems; resolveDownloadFile then keeps the data under the cache dir instead.
        if (childFile.renameTo(targetFile)) {
            CacheDatabase2.getInstance().save(taskInfo.row.getPath(), fromStart.path, targetFile);
            // Only rows in states 1, 2 or 3 have the new file passed to the media scanner.
            if (taskInfo.row.getState() == 2 || taskInfo.row.getState() == 3 || taskInfo.row.getState() == 1) {
                MediaScanHelper.scanFile(filename);
            }
            return filename;
        }
        return resolveDownloadFile(childFile, fromStart.path).getAbsolutePath();
    }

    /**
     * Requests the "INDEX" pseudo-entry with fileIndex -1 and request.fileSize set to treeFile's
     * current length. The returned bytes are written into treeFile in reads of at most 64 KiB
     * until getRemaining() bytes have arrived. When the reply reports nothing remaining, treeFile
     * is not opened. A negative read means the stream ended and is reported through throwTimeout.
     * The writer is closed on every path.
     */
    public final void receiveIndex(CacheFile treeFile) throws TransferException {
        RequestHeader request = new RequestHeader();
        request.fileName = "INDEX";
        request.fileIndex = -1;
        request.position = 0;
        request.fileSize = treeFile.getLength();
        sendRequest(request);
        ResponseHeader response = readResponse();
        if (response.getRemaining() > 0) {
            byte[] buffer = new byte[65536];
            try {
                treeFile.openWriter();
                int len;
                for (long remaining = response.getRemaining(); remaining > 0; remaining -= len) {
                    throwIfCancelled();
                    len = readChunk(buffer, remaining);
                    if (len < 0) {
                        TransferException.throwTimeout();
                    }
                    treeFile.writeBytes(buffer, 0, len);
                }
            } finally {
                treeFile.close();
            }
        }
    }

    /**
     * Picks the folder the tree is built in. If find returns a record for this row's name under
     * fileName whose isExpired() is true, that record's path is used. Otherwise a new unique
     * folder fileName/<device> is created and recorded. receiveTreeInto then fills it from the
     * parsed index file.
     */
    public final File receiveTree(CacheFile cacheFile) throws TransferException {
        File directory;
        CachedFile cachedFile = CacheDatabase2.getInstance().find(taskInfo.row.getPath(),
                taskInfo.row.getName(), fileName);
        if (cachedFile != null && cachedFile.isExpired()) {
            directory = new File(cachedFile.path);
        } else {
            directory = new File(uniqueFileName(new File(fileName, taskInfo.row.getDevice())));
            directory.mkdirs();
            CacheDatabase2.getInstance().save(taskInfo.row.getPath(), taskInfo.row.getName(), directory);
        }
        receiveTreeInto(cacheFile.getFile().getAbsolutePath(), directory);
        return directory;
    }

    /**
     * Replays the index as typed entries against a PathStack rooted at file. Type 3 pushes a
     * checked folder name and type 4 pops one. Type 1 opens a TempFileWriter for a listing file,
     * and type 2 commits it. Type 100 fetches one item through receiveFile and records its path in
     * the open listing.
     */
    public final void receiveTreeInto(String absolutePath, File file) throws TransferException {
        // offset accumulates entry sizes, with folders counted as 0: sizes 100, -1, 50 pass
        // offsets 0, 100, 100 and leave offset at 150.
        long offset = 0;
        int fileIndex = 0;
        PathStack stack = null;
        TempFileWriter fileWriter = null;
        ArchiveReader entries = new ArchiveReader(absolutePath);
        if (!entries.open()) {
            TransferException.throwFatal(absolutePath);
        }
        try {
            stack = new PathStack(file);
            while (true) {
                ArchiveReader.Entry entry = entries.next();
                // At the end of the index, a status-only request is sent with send errors ignored,
                // and the loop ends.
                if (entry == null) {
                    RequestHeader request = new RequestHeader();
                    request.statusOnly = true;
                    sendRequestQuietly(request);
                    break;
                }
                throwIfCancelled();
                switch (entry.type) {
                    case 2:
                        if (fileWriter != null) {
                            fileWriter.commit();
                        }
                        fileWriter = null;
                        break;
                    case 3:
                        ArchiveReader.NameEntry nameEntry = (ArchiveReader.NameEntry) entry.payload;
                        stack.push(checkName(nameEntry.name));
                        break;
                    case 4:
                        stack.pop();
                        break;
                    case 1:
                        ArchiveReader.FileStartEntry start = (ArchiveReader.FileStartEntry) entry.payload;
                        File target = new File(stack.getCurrent(), checkName(start.getName()));
                        fileWriter = new TempFileWriter(target);
                        fileWriter.open();
                        break;
                    case 100:
                        ArchiveReader.ChunkEntry chunk = (ArchiveReader.ChunkEntry) entry.payload;
                        String received = receiveFile(chunk, stack, fileIndex++, offset);
                        if (received != null) {
                            // Folder entries (negative size), and entries seen while no listing is
                            // open, are not written to a listing.
                            if (chunk.size >= 0L && fileWriter != null) {
                                fileWriter.writeLine(chunk.prefix, received);
                            }
                            offset += Math.max(chunk.size, 0L);
                        }
                        break;
                }
            }
        } finally {
            // A listing not yet committed by a type 2 entry, for example after a cancel or an
            // error, is discarded together with its temp file.
            if (fileWriter != null) {
                fileWriter.discard();
            }
            entries.close();
        }
    }

    /**
     * Flat layout: items are placed in folders chosen per directory entry, and every received item
     * path is also written, one per line, to this row's ".list" cache file. The method returns
     * root, which is fileName. Entry types 1 to 4 and 100 behave as in receiveTreeInto, type 6
     * resets the stack to root, and type 5 starts a new directory.
     */
    public final File receiveList(String name) throws TransferException {
        int fileIndex = 0;
        long start = 0;
        TempFileWriter tempFileWriter = null;
        File root = new File(fileName);
        CacheFile cacheFile = null;
        ArchiveReader archiveReader = new ArchiveReader(name);
        if (!archiveReader.open()) {
            TransferException.throwFatal(name);
        }
        try {
            cacheFile = new CacheFile(taskInfo.row, ".list");
            cacheFile.openWriter();
            PathStack stack = new PathStack(root);
            while (true) {
                ArchiveReader.Entry next = archiveReader.next();
                if (next == null) {
                    RequestHeader request = new RequestHeader();
                    request.statusOnly = true;
                    sendRequestQuietly(request);
                    break;
                }
                throwIfCancelled();
                switch (next.type) {
                    case 6:
                        stack.reset(root);
                        break;
                    // A directory entry resets the stack to root and then picks its mount root. An
                    // empty parentPath keeps root, "." means externalStorageRoot, and anything
                    // else is a checked path below it. The choice is used only if the callback's
                    // isAllowed accepts its absolute path.
                    case 5:
                        stack.reset(root);
                        ArchiveReader.DirEntry dirEntry = (ArchiveReader.DirEntry) next.payload;
                        File mountRoot = root;
                        if (!TextUtils.isEmpty(dirEntry.parentPath)) {
                            File mountPoint;
                            if (".".equals(dirEntry.parentPath)) {
                                mountPoint = externalStorageRoot;
                            } else {
                                mountPoint = new File(externalStorageRoot, checkName(dirEntry.parentPath));
                            }
                            if (TransferService.getCallback().isAllowed(mountPoint.getAbsolutePath())) {
                                mountRoot = mountPoint;
                            }
                        }
                        // A recursive entry gets its own folder, named by the entry, under the
                        // mount root. That folder is reused from the record keyed by the entry id
                        // when find returns one whose isExpired() is true. A non-recursive entry
                        // puts its items directly in the mount root.
                        if (dirEntry.recursive) {
                            CachedFile cached = CacheDatabase2.getInstance().find(
                                    taskInfo.row.getPath(), dirEntry.id, mountRoot.getAbsolutePath());
                            if (cached == null || !cached.isExpired()) {
                                String target = uniqueFileName(new File(mountRoot, checkName(dirEntry.name)));
                                File targetDir = new File(target);
                                targetDir.mkdirs();
                                stack.reset(targetDir);
                                CacheDatabase2.getInstance().save(taskInfo.row.getPath(), dirEntry.id, targetDir);
                            } else {
                                stack.reset(new File(cached.path));
                            }
                        } else {
                            stack.reset(mountRoot);
                        }
                        break;
                    case 4:
                        stack.pop();
                        break;
                    case 3:
                        ArchiveReader.NameEntry nameEntry = (ArchiveReader.NameEntry) next.payload;
                        stack.push(checkName(nameEntry.name));
                        break;
                    case 2:
                        if (tempFileWriter != null) {
                            tempFileWriter.commit();
                            tempFileWriter = null;
                            break;
                        }
                        break;
                    case 1:
                        ArchiveReader.FileStartEntry fileEntry = (ArchiveReader.FileStartEntry) next.payload;
                        File target1 = new File(stack.getCurrent(), checkName(fileEntry.getName()));
                        tempFileWriter = new TempFileWriter(target1);
                        tempFileWriter.open();
                        break;
                    case 100:
                        ArchiveReader.ChunkEntry fromStart = (ArchiveReader.ChunkEntry) next.payload;
                        String filePath = receiveFile(fromStart, stack, fileIndex++, start);
                        if (filePath != null) {
                            // Folder entries are written neither to the list file nor to the
                            // listing, though the offset still advances by 0 for them.
                            if (fromStart.size >= 0L) {
                                cacheFile.writeText(filePath);
                                cacheFile.writeText("\n");
                                if (tempFileWriter != null) {
                                    tempFileWriter.writeLine(fromStart.prefix, filePath);
                                }
                            }
                            start += Math.max(fromStart.size, 0L);
                        }
                        break;
                }
            }
        } finally {
            if (tempFileWriter != null) {
                tempFileWriter.discard();
            }
            archiveReader.close();
            if (cacheFile != null) {
                cacheFile.close();
            }
        }
        return root;
    }
}
