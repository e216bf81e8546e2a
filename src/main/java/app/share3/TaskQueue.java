/*
 * Holds active and pending tasks in two lists and routes cancellation and error updates to them.
 * Active tasks are only stopped with an error. Pending tasks that match an update get the error as
 * their status, are executed once and leave the pending list. cancelByKey instead deletes active
 * matches and drops pending ones without running them.
 */
package app.share3;

import android.text.TextUtils;

import com.jalnevo.xshare.kp.TaskList;

import java.util.Iterator;

public class TaskQueue<E extends Task> {
    public final TaskList<E> activeTasks = new TaskList();
    public final TaskList<E> pendingTasks = new TaskList();

    public TaskQueue(String name) {
    }

    public void addActive(E task) {
        activeTasks.add(task);
    }

    public void addPending(E task) {
        this.pendingTasks.add(task);
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null key matches every task whose row has
     * no key.
     */
    public void cancelByKey(String key) {
        Iterator<E> iter = this.activeTasks.iterator();
        while (iter.hasNext()) {
            Task task = iter.next();
            if (TextUtils.equals(key, task.row.getKey())) {
                task.delete();
            }
        }
        Iterator<E> iter2 = this.pendingTasks.iterator();
        while (iter2.hasNext()) {
            E next = iter2.next();
            if (TextUtils.equals(key, next.row.getKey())) {
                iter2.remove();
            }
        }
    }

    /**
     * The active list is checked first, and a task in either list counts.
     */
    public boolean hasId(long id) {
        boolean isActive = activeTasks.containsId(id);
        if (isActive) {
            return true;
        }
        return pendingTasks.containsId(id);
    }

    public E removeActive(E task) {
        return activeTasks.removeTask(task);
    }

    public E takePendingById(long id) {
        return pendingTasks.removeById(id);
    }

    /**
     * Every pending task is executed with the error status before the list is cleared; removeAll
     * only decides whether active tasks run onStop.
     */
    public void finishAll(int errorCode, boolean removeAll) {
        Iterator<E> iter = this.activeTasks.iterator();
        while (iter.hasNext()) {
            iter.next().stopWithError(errorCode, removeAll);
        }

        Iterator<E> iter2 = this.pendingTasks.iterator();
        while (iter2.hasNext()) {
            E next = iter2.next();
            // setStatus comes before execute, so the task runs with the error already written to
            // column 12.
            next.setStatus(errorCode);
            next.execute();
        }
        this.pendingTasks.clear();
    }

    public void updateById(long id, int errorCode, boolean runOnStop) {
        Iterator<E> iter = this.activeTasks.iterator();
        while (iter.hasNext()) {
            Task next = iter.next();
            if (next.row.getId() == id) {
                next.stopWithError(errorCode, runOnStop);
            }
        }
        Task task = this.pendingTasks.removeById(id);
        if (task != null) {
            task.setStatus(errorCode);
            task.execute();
        }
    }

    /**
     * Unlike updateById, this executes and removes every matching pending task, not just the
     * single task that removeById returns.
     */
    public void updateByKey(String key, int errorCode, boolean runOnStop) {
        Iterator<E> iter = this.activeTasks.iterator();
        while (iter.hasNext()) {
            Task next = iter.next();
            if (TextUtils.equals(key, next.row.getKey())) {
                next.stopWithError(errorCode, runOnStop);
            }
        }
        Iterator<E> iter2 = this.pendingTasks.iterator();
        while (iter2.hasNext()) {
            Task next = iter2.next();
            if (TextUtils.equals(key, next.row.getKey())) {
                next.setStatus(errorCode);
                next.execute();
                iter2.remove();
            }
        }
    }

    public void updateByTag(String alias, int errorCode) {
        Iterator<E> iter = this.activeTasks.iterator();
        while (iter.hasNext()) {
            Task next = iter.next();
            if (TextUtils.equals(alias, next.row.getAlias())) {
                next.stopWithError(errorCode, true);
            }
        }
        Task task = this.pendingTasks.removeByName(alias);
        if (task != null) {
            task.setStatus(errorCode);
            task.execute();
        }
    }

}
