/*
 * Extends FileItem with the number of records a backup wrote.
 */
package app.backup;

public class BackupResult extends FileItem {

	public int count;
	
}
