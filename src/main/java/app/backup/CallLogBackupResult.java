/*
 * Marks a backup as the call-log type and wraps its file for sending.
 */
package app.backup;

import java.io.File;

/**
 * The call-log backup, call-log.xcf; type 9 on the old phone's clone list.
 */
public class CallLogBackupResult extends BackupResult {

    public CallLogBackupResult() {
        type = 9;
    }

    /** The file as it is sent; the new phone knows it by transfer kind 7 (call log). */
    public app.transfer3.FileItem toItem() {
        // The sent name is the file name taken from path.
        return new app.transfer3.FileItem(path, new File(path).getName(), 7);
    }
}
