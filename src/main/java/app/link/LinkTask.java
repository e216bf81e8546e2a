package app.link;

import com.jalnevo.xshare.kp.APLinkState;

/**
 * Base class for work items attached to a {@link TaskQueue}.
 *
 * <p>Concrete subclasses must implement {@link #execute()} (to perform the
 * actual work) and {@link #getName()} (to describe the task).  The
 * {@link StateSource} sub-interface lets tasks that represent link-state
 * transitions expose a new state that {@link LinkController} applies.</p>
 *
 */
public abstract class LinkTask implements Runnable {

    /**
     * Optional capability interface implemented by tasks that carry a
     * {@linkplain APLinkState link state} to be applied by
     * {@link LinkController}.
     */
    public interface StateSource {
        /** @return the link state to apply */
        APLinkState getLinkState();
    }

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    /**
     * Result store of this task.
     */
    public Result store = new Result();

    /**
     * Reference to the owning {@link TaskQueue}; set on attachment.
     * May be {@code null} before the task is attached.
     */
    public TaskQueue owner;

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    /**
     * Stores the owner reference and invokes {@link #onAttach} for any
     * additional initialisation.
     *
     * @param owner the {@link TaskQueue} that now owns this task
     */
    public void attach(TaskQueue owner) {
        // Set before onAttach so overrides can already use the owner helpers.
        this.owner = owner;
        onAttach(owner);
    }

    /**
     * Hook method called after the owner has been set.
     * Subclasses may override to perform setup that requires the owner reference.
     *
     * @param owner the {@link TaskQueue} that owns this task
     */
    public void onAttach(TaskQueue owner) {
        // default: no-op
    }

    /**
     * Executes the task's core logic.
     * Must be implemented by every concrete subclass.
     */
    public abstract void execute();

    /**
     * Returns a short name for this task.
     *
     * @return the task name
     */
    public abstract String getName();

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    /**
     * Returns the result store for this task.
     *
     * @return the store (never {@code null})
     */
    public Result getStore() {
        return store;
    }

    /**
     * Returns the owning queue's limit, or {@code -1} if the
     * task has not yet been attached to a queue.
     *
     * @return limit or {@code -1}
     */
    public int getOwnerId() {
        // Despite the name this returns the queue's limit, not an id.
        return owner != null ? owner.getLimit() : -1;
    }

    // -------------------------------------------------------------------------
    // Owner store helpers
    // -------------------------------------------------------------------------

    /**
     * Delegates a put operation to the owning queue's shared store.
     * Does nothing if the task has not yet been attached to a queue.
     *
     * @param key   the key to store
     * @param value the value to associate with the key
     */
    public void putOwnerValue(String key, Object value) {
        // Before attach, values are dropped silently.
        if (owner != null) {
            owner.putExtra(key, value);
        }
    }

    /**
     * Delegates a get operation to the owning queue's shared store.
     * Returns {@code null} if the task has not yet been attached to a queue.
     *
     * @param key the key to look up
     * @return the stored value, or {@code null}
     */
    public Object getOwnerValue(String key) {
        return owner != null ? owner.getExtra(key) : null;
    }
}
