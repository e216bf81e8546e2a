package app.link;

import device.ConnectedDevice;

/**
 * Common contract for the handler that {@link LinkController} keeps active
 * for the current link state.
 */
public abstract class LinkHandler {

    public interface HandlerCallback {
        /**
         * Called when a device joins the group.
         */
        void onUserAdded(ConnectedDevice device);

        void onComplete();

         /**
          * Reports progress as current out of total.
          */
         void onProgress(int current, int total);


    }

    // =========================================================================
    // State
    // =========================================================================

    /** Set to the controller's group id when the handler is created. */
    public int mode;

    /** Speed limit passed down from the controller. */
    public int bandwidth;

    // =========================================================================
    // Abstract lifecycle
    // =========================================================================

    public abstract void onSessionReady(LinkSession session);

    /**
     * Counterpart of onSessionReady, called when a session ends.
     */
    public abstract void onSessionEnd(LinkSession session);

    /**
     * Called by {@link LinkController} right after this handler becomes the active one.
     */
    public abstract void process();

    /**
     * The idle handler always returns false.
     */
    public abstract boolean isDone();

    // =========================================================================
    // Message handling
    // =========================================================================

    /**
     * Handles an incoming {@link Packet}.
     *
     * @param packet        the packet
     * @param session       the {@link LinkSession}
     */
    public abstract boolean handlePacket(Packet packet,LinkSession session);

    // =========================================================================
    // Concrete helpers
    // =========================================================================

    public abstract void onCommand(Packet packet,String command);
}
