/*
 * Hands out a list of link tasks one at a time for a context item. It also holds a map of extras
 * that is locked on every read and write.
 */
package app.link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskQueue {
    public List<LinkTask> tasks;
    public LinkTask current;
    public SequencedItem context;
    public final HashMap<String, Object> extras;
    public int limit;
    public int index = 0;

    public TaskQueue(SequencedItem context) {
        this.tasks = new ArrayList<>();
        this.context = context;
        this.limit = context.serialId;
        this.extras = new HashMap<>();
    }

    public void addTask(LinkTask task) {
        task.attach(this);
        this.tasks.add(task);
    }

    public void stopAll() {
        for (LinkTask task : tasks) {
            task.execute();
        }
    }

    public SequencedItem getContext() {
        return context;
    }

    public int getCurrentCount() {
        return current != null ? current.getStore().getErrorCode() : 0;
    }

    public int getLimit() {
        return limit;
    }

    public Object getExtra(String key) {
        synchronized (extras) {
            return extras.get(key);
        }
    }

    public boolean isCurrentDone() {
        return current != null ? current.getStore().isSuccess() : true;
    }

    public LinkTask nextTask() {
        // While the current task's store reports failure, nextTask returns null and leaves index
        // unchanged, so the queue does not advance.
        if (current != null && !current.getStore().isSuccess()) {
            return null;
        }
        if (index >= tasks.size())
            return null;
        // Example: with two successful tasks, successive calls return the first, the second, then
        // null once index reaches 2.
        return current = tasks.get(index++);
    }

    public void putExtra(String name, Object value) {
        synchronized (extras) {
            this.extras.put(name, value);
        }
    }
}
