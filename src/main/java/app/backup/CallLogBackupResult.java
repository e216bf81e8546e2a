package app.backup;

/**
 * The call-log backup, call-log.xcf; type 9 on the old phone's clone list.
 */
public class CallLogBackupResult extends BackupResult {

    public CallLogBackupResult() {
        type = 9;
    }
}
