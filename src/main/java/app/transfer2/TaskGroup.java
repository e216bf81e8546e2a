/*
 * Gathers the TransferTasks that share one key into a group, indexed by id and sorted into state
 * buckets, with a running byte total. The three constructors only fill header fields, from a Row,
 * another group or a resource group plus device, and each calls initLists; tasks arrive only
 * through addTask. filterBy refills a header copy with the matching tasks, and computeStatus
 * condenses the members into one code.
 */
package app.transfer2;

import android.util.LongSparseArray;

import java.util.LinkedList;
import java.util.List;

import app.share3.ResourceGroup;
import app.share3.Row;
import device.ConnectedDevice;

public class TaskGroup
{
    public String key;
    public long timestamp;
    public LongSparseArray<TransferTask> tasksById;
    public List<TransferTask> completedTasks;
    public List<TransferTask> failedTasks;
    public List<TransferTask> waitingTasks;
    public List<TransferTask> pausedTasks;
    public List<TransferTask> otherTasks;
    public long totalBytes;
    public int type;
    public String sessionId;
    public String taskId;
    public int flags;

    /**
     * Header fields map as stored: key from getKey, timestamp from getSize, type from getKind,
     * sessionId from getHash, taskId from getPath, flags from getAttempts.
     */
    public TaskGroup(Row stask)
    {
        this.key = stask.getKey();
        this.timestamp = stask.getSize();
        this.type = stask.getKind();
        this.sessionId = stask.getHash();
        this.taskId = stask.getPath();
        this.flags = stask.getAttempts();
        initLists();
    }

    public final void initLists()
    {
        tasksById = new LongSparseArray<>();
        completedTasks = new LinkedList<>();
        failedTasks = new LinkedList<>();
        waitingTasks = new LinkedList<>();
        pausedTasks = new LinkedList<>();
        otherTasks = new LinkedList<>();
    }

    /**
     * Copies the header only; the new group starts empty so filterBy can refill it.
     */
    public TaskGroup(TaskGroup g)
    {
        this.key = g.key;
        this.timestamp = g.timestamp;
        this.type = g.type;
        this.sessionId = g.sessionId;
        this.taskId = g.taskId;
        this.flags = g.flags;
        initLists();
    }

    /**
     * Here sessionId holds the device's display name and taskId its device id; type 0 makes
     * stopGroup and resumeGroup in TransferService use the sender.
     */
    public TaskGroup(int category, ResourceGroup res, ConnectedDevice device)
    {
        this.key = res.sessionId;
        this.timestamp = res.timestamp;
        this.type = category;
        this.sessionId = device.getProfile().getDisplayName();
        this.taskId = device.getDeviceId();
        this.flags = res.mode;
        initLists();
    }

    public void addTask(TransferTask t)
    {
        tasksById.put(t.getId(), t);
        // The first matching state wins in the order done, paused, failed, waiting, so each task
        // lands in one bucket, other when none applies. A second task with an existing id replaces
        // the map entry but still appends to a bucket and adds its bytes again.
        if (t.isDone())
        {
            completedTasks.add(t);
        } else if (t.isPaused())
        {
            pausedTasks.add(t);
        } else if (t.isFailed())
        {
            failedTasks.add(t);
        } else if (t.isWaiting())
        {
            waitingTasks.add(t);
        } else
        {
            otherTasks.add(t);
        }
        totalBytes += t.getTotalBytes();
    }

    /**
     * Returns 1 as soon as any task is stopped, otherwise 2 if any task has an error code,
     * otherwise 0, which is also the result for an empty group.
     */
    public int computeStatus()
    {
        boolean allPaused = false;
        boolean hasError = false;
        for (int i = 0; i < tasksById.size(); i++)
        {
            TransferTask t = tasksById.valueAt(i);
            if (t.isStopped())
            {
                allPaused = true;
                break;
            } else
            {
                if (t.hasErrorCode())
                {
                    hasError = true;
                }
            }
        }
        return allPaused ? 1 : (hasError ? 2 : 0);
    }

    public LongSparseArray<TransferTask> getTasksById()
    {
        return tasksById;
    }

    public List<TransferTask> getCompletedTasks()
    {
        return completedTasks;
    }

    public List<TransferTask> getFailedTasks()
    {
        return failedTasks;
    }

    public List<TransferTask> getPausedTasks()
    {
        return pausedTasks;
    }

    public List<TransferTask> getWaitingTasks()
    {
        return waitingTasks;
    }

    public List<TransferTask> getOtherTasks()
    {
        return otherTasks;
    }

    public TaskGroup filterBy(QueryBuilder qb)
    {
        // The filtered group holds the same task objects, and its buckets and totalBytes are
        // rebuilt from the matching ones only.
        TaskGroup filtered = new TaskGroup(this);
        for (int i = 0; i < tasksById.size(); i++)
        {
            TransferTask t = tasksById.valueAt(i);
            if (qb.matches(t))
            {
                filtered.addTask(t);
            }
        }
        return filtered;
    }

    public int size()
    {
        return tasksById.size();
    }
}
