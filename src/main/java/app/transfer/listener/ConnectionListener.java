/*
 * Receives the new and the previous connection state on each change.
 */
package app.transfer.listener;

public interface ConnectionListener {
    void onConnectionChanged(boolean connected, boolean wasConnected);
}
