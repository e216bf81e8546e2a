/*
 * Callback run after each selection change, without details of what changed.
 */
package app.backup;

/**
 * Told by MediaRepository whenever the selection changes.
 */
public interface SelectionListener {

    void updateSelectionCount();
}
