/*
 * Fans one kind of broadcast Intent out to a set of weakly held listeners, tagging each callback
 * with the dispatcher's action number. Listeners join through addListener, and dispatch delivers
 * every non-null Intent to them in turn on the caller's thread. All methods share the listener
 * list and the remembered last Intent under the object's lock. When sticky, a newly added listener
 * also receives the last Intent, posted to the given Handler, and clear drops both the listeners
 * and that Intent.
 */
package app.link;

import android.content.Intent;
import android.os.Handler;

import app.core.WifiService;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BroadcastDispatcher {

	/**
	 * Weak references, so a listener kept alive nowhere else is dropped silently; cleared entries
	 * are pruned whenever any method walks the list.
	 */
	public List<WeakReference<IntentListener>> listeners;
	public int action;
	public Intent lastIntent;
	public boolean sticky;
	
	public BroadcastDispatcher(int action) {
		this(action, true);
	}
	
	public BroadcastDispatcher(int action, boolean sticky) {
		listeners = new LinkedList<WeakReference<IntentListener>>();
		this.action = action;
		this.sticky = sticky;
	}

	public synchronized void addListener(Handler handler, final IntentListener listener) {
		for(Iterator<WeakReference<IntentListener>> iterator 
				= listeners.iterator();iterator.hasNext();) {
			WeakReference<IntentListener> ref = iterator.next();
			IntentListener current = ref.get();
			if(current == null) {
				iterator.remove();;
			} else if(current == listener) {
				return;
			}
		}
		
		listeners.add(new WeakReference<IntentListener>(listener));
		// Only the new listener gets the replay, and it is posted rather than called, so it runs
		// after this method returns and outside the lock.
		if(sticky && lastIntent != null) {
			final Intent intent = lastIntent;
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onEvent(action, intent);
				}
				
			});
		}
	}
	
	public synchronized void dispatch(Intent intent) {
		if(intent == null) return;
		lastIntent = intent;
		if(WifiService.enabled) {
			LinkLog.logDebug("WBNCenter", "broadcast action " 
					+ action + " lastIntent " + lastIntent);
		}
		for(Iterator<WeakReference<IntentListener>> iterator 
				= listeners.iterator();iterator.hasNext();) {
			WeakReference<IntentListener> ref = iterator.next();
			IntentListener current = ref.get();
			if(current == null) {
				iterator.remove();
			} else {
				// Listeners are called while the lock is held, so a listener that blocks delays
				// every other call on this dispatcher.
				current.onEvent(action, lastIntent);
				if(WifiService.enabled) {
					LinkLog.logDebug("WBNCenter", "broadcast to " 
							+ current);
				}
			}
		}
	}
	
	public synchronized void removeListener(IntentListener listener) {
		for(Iterator<WeakReference<IntentListener>> iterator 
				= listeners.iterator();iterator.hasNext();) {
			WeakReference<IntentListener> ref = iterator.next();
			IntentListener current = ref.get();
			if(current == null || current == listener) {
				iterator.remove();;
			}
		}
	}
	
	public synchronized void clear() {
		listeners.clear();
		lastIntent = null;
	}
}
