/*
 * LinkedList of tasks with linear scans that test for, or remove, the first task matching by
 * instance, by row id or by row alias; each remove method returns the removed task, or null when
 * none matches.
 */
package com.jalnevo.xshare.kp;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.LinkedList;

import app.share3.Task;

public class TaskList<E extends Task> extends LinkedList<E> {
    public boolean containsId(long taskId) {
        for (E task : this) {
            if (task.row.getId() == taskId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares with ==, so an equal but distinct task is not removed.
     */
    public E removeTask(E task) {
        Iterator<E> iter = iterator();
        while (iter.hasNext()) {
            E e = iter.next();
            if (e == task) {
                iter.remove();
                return task;
            }
        }
        return null;
    }

    public E removeById(long locolId) {
        Iterator<E> iter = iterator();
        while (iter.hasNext()) {
            E e = iter.next();
            if (e.row.getId() == locolId) {
                iter.remove();
                return e;
            }
        }
        return null;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null name removes the first task with a
     * null alias.
     */
    public E removeByName(String fileName) {
        Iterator<E> iter = iterator();
        while (iter.hasNext()) {
            E e = iter.next();
            if (TextUtils.equals(fileName, e.row.getAlias())) {
                iter.remove();
                return e;
            }
        }
        return null;
    }

}
