/*
 * Marks a backup result as SMS and always sends its file as transfer kind 8, named by the path's
 * last segment.
 */
package app.backup;

import java.io.File;

/**
 * The SMS backup, sms.xsf; type 10 on the old phone's clone list.
 */
public class SmsBackupResult extends BackupResult {

    public SmsBackupResult() {
        type = 10;
    }

    /** The file as it is sent; the new phone knows it by transfer kind 8 (SMS). */
    public app.transfer3.FileItem toItem() {
        return new app.transfer3.FileItem(path, new File(path).getName(), 8);
    }
}
