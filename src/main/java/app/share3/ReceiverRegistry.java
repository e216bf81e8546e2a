/*
 * Keeps listeners through weak references and fans events, keys and row updates out to them. Every
 * method locks the registry's own monitor, so registration and dispatch never interleave. Each
 * pass over the list also drops entries whose listener has been collected. Rows are handed out as
 * one shared pooled copy, never the caller's row.
 */
package app.share3;

import app.transfer2.TaskGroup;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

// Singleton registry that holds weak refs to Listener instances.
// Used to broadcast events, keys and row updates to all registered
// receivers without creating hard references that block GC.
public class ReceiverRegistry {

    public static ReceiverRegistry instance;
    /**
     * Holds WeakReference entries only, and every method that touches it is guarded by this
     * registry's monitor.
     */
    public List<WeakReference<Listener>> receivers;

    public ReceiverRegistry() {
        receivers = new LinkedList();
    }

    /**
     * The unlocked check returns an existing instance without locking. The second check inside the
     * class lock makes racing first callers create only one registry.
     */
    public static ReceiverRegistry getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ReceiverRegistry.class) {
            if (instance == null) {
                instance = new ReceiverRegistry();
            }
        }
        return instance;
    }

    // Broadcasts event to all registered listeners, removing dead (GC'd)
    // weak references on the fly. No-ops if no receivers are registered.
    public void dispatchEvent(TaskGroup event) {
        Iterator<WeakReference<Listener>> iter;
        // Listeners run while the registry lock is held, so a slow onEvent delays every other
        // dispatch and registration.
        synchronized (this) {
            if (receivers.size() != 0) {
                iter = receivers.iterator();
                while (iter.hasNext()) {
                    Listener listener = iter.next().get();
                    if (listener == null) {
                        iter.remove();
                    } else {
                        listener.onEvent(event);
                    }
                }
            }
        }
    }

    // Broadcasts a key to all registered listeners.
    // Dead weak refs are pruned during the same pass.
    public void dispatchKey(String key) {
        Iterator<WeakReference<Listener>> it;
        synchronized (this) {
            if (receivers.size() != 0) {
                it = receivers.iterator();
                while (it.hasNext()) {
                    Listener listener = it.next().get();
                    if (listener == null) {
                        it.remove();
                    } else {
                        listener.onKey(key);
                    }
                }
            }
        }
    }

    // Copies and dispatches a single row update to all registered listeners.
    // The source row is pool-copied once before the loop and that one copy
    // is passed to every listener. A reference is added/released around the
    // loop to keep the copy alive until all listeners have been called.
    // Dead weak refs are pruned inline.
    public void dispatchRow(PooledRow row) {
        Iterator<WeakReference<Listener>> iterator;
        synchronized (this) {
            if (receivers.size() != 0) {
                iterator = receivers.iterator();
                // The copy is made only when the list has some entry, so an empty registry never
                // touches the row pool.
                PooledRow rowCopy = PooledRow.obtainCopy(row);
                rowCopy.addRef();
                while (iterator.hasNext()) {
                    Listener receiver = iterator.next().get();
                    if (receiver == null) {
                        iterator.remove();
                    } else {
                        receiver.onRow(rowCopy);
                    }
                }
                // Starting from refCount 0, addRef makes it 1, and this release recycles the copy
                // unless a listener called addRef. If one did, the count of 2 drops to 1 and that
                // listener must release it later.
                rowCopy.release();
            }
        }
    }

    // Registers a listener by reference (weak). Idempotent: if the exact
    // instance is already registered the call is a no-op. Dead weak refs
    // encountered during the scan are pruned before the add.
    public void registerReceiver(Listener listener) {
        synchronized (this) {
            Iterator<WeakReference<Listener>> it = receivers.iterator();
            while (it.hasNext()) {
                Listener existing = it.next().get();
                if (existing == null) {
                    it.remove();
                } else if (existing == listener) {
                    return;
                }
            }
            receivers.add(new WeakReference(listener));
        }
    }

    // Removes all entries that match the given listener OR are dead (null).
    public void unregisterReceiver(Listener listener) {
        synchronized (this) {
            Iterator<WeakReference<Listener>> it = receivers.iterator();
            while (it.hasNext()) {
                Listener existing = it.next().get();
                if (existing == null || existing == listener) {
                    it.remove();
                }
            }
        }
    }
}
