/*
 * Holds the groups offered to one peer until its reply comes. add queues a group, and take removes
 * it by session id when the reply arrives. checkTimeouts and clear drop the rest and delete their
 * files.
 */
package app.proxy;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.share3.ResourceGroup;

/**
 * Outgoing groups offered to one peer (-3) and waiting for its reply (-4).
 */
public class Job {
    public final List<ResourceGroup> groups = new LinkedList<>();

    public void add(ResourceGroup group) {
        groups.add(group);
    }

    /** Removes and returns the group with this session id, or null. */
    public ResourceGroup take(String sessionId) {
        // Only the first group with a matching session id is removed; a later group with the same
        // id stays queued.
        Iterator<ResourceGroup> it = groups.iterator();
        while (it.hasNext()) {
            ResourceGroup group = it.next();
            if (TextUtils.equals(group.sessionId, sessionId)) {
                it.remove();
                return group;
            }
        }
        return null;
    }

    /** Drops the groups whose reply did not come in time, with their temporary index files. */
    public void checkTimeouts() {
        // expireTime is compared on the elapsedRealtime clock. A group whose expireTime equals now
        // is kept until the next check.
        long now = SystemClock.elapsedRealtime();
        Iterator<ResourceGroup> it = groups.iterator();
        while (it.hasNext()) {
            ResourceGroup group = it.next();
            if (group.expireTime < now) {
                it.remove();
                group.deleteFiles();
            }
        }
    }

    public boolean hasPending() {
        return !groups.isEmpty();
    }

    public void clear() {
        for (ResourceGroup group : groups) {
            group.deleteFiles();
        }
        groups.clear();
    }
}
