package app.backup;

/**
 * The SMS backup, sms.xsf; type 10 on the old phone's clone list.
 */
public class SmsBackupResult extends BackupResult {

    public SmsBackupResult() {
        type = 10;
    }
}
