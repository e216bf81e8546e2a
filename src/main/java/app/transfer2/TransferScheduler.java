/*
 * Keeps an in-memory index, by key and then id, of the TransferTasks that satisfy one
 * QueryBuilder, and reports loads, additions, updates and group arrivals to a TaskListener. start
 * creates a single-thread executor, registers with ReceiverRegistry and queues loadTasks; each
 * Listener callback then hands its work to that executor, so tasksByKey, a plain HashMap, is read
 * and written on that one thread. Queued work runs only while running is true, and close
 * unregisters and stops the executor.
 */
package app.transfer2;

import android.util.LongSparseArray;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.share3.CacheDatabase;
import app.share3.CacheValidator;
import app.share3.Listener;
import app.share3.PooledRow;
import app.share3.ReceiverRegistry;

public class TransferScheduler implements Listener
{
    public volatile boolean running;

    public static interface TaskListener
    {
        public void onTasksLoaded(List<TaskGroup> tasks);

        public void onTaskUpdated(TransferTask task);

        public void onGroupChanged(TaskGroup tasks);

        public void onTaskAdded(TransferTask task);
    }

    public final QueryBuilder query;
    public ExecutorService executor;
    public final TaskListener service;
    /**
     * Maps a key to its tasks by id; filled by loadTasks, applyGroup and updateTask, and emptied
     * per key by removeKey.
     */
    public final HashMap<String, LongSparseArray<TransferTask>> tasksByKey;

    public TransferScheduler(QueryBuilder query, TaskListener svc)
    {
        this.query = query;
        this.service = svc;
        tasksByKey = new HashMap<>();
    }

    @Override
    public void onEvent(final TaskGroup grouped)
    {
        // Filtering happens on the calling thread; only a non-empty result is queued, so a group
        // with no matching task is never indexed.
        final TaskGroup filtered = grouped.filterBy(query);
        if (filtered.size() > 0)
        {
            //查询到项目
            executor.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    if (running)
                    {
                        applyGroup(filtered);
                    }
                }
            });
        }
    }

    @Override
    public void onRow(final PooledRow row)
    {
        // Takes a reference before queuing so the pooled row stays valid until updateTask releases
        // it in its finally block.
        row.addRef();
        executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                if (running)
                {
                    updateTask(row);
                }
            }
        });
    }

    @Override
    public void onKey(final String key)
    {
        executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                if (running)
                {
                    removeKey(key);
                }
            }
        });
    }

    /**
     * Creates and stores an empty map the first time a key is asked for, so callers never get
     * null.
     */
    public final LongSparseArray<TransferTask> getTasksFor(String key)
    {
        LongSparseArray<TransferTask> abmap = tasksByKey.get(key);
        if (abmap == null)
        {
            abmap = new LongSparseArray<>();
            tasksByKey.put(key, abmap);
        }
        return abmap;
    }

    public void close()
    {
        ReceiverRegistry.getInstance().unregisterReceiver(this);
        executor.shutdownNow();
    }

    /**
     * A row for a known task updates that task and notifies only when CacheValidator reports a
     * non-empty change set; an unknown row becomes a new task only if a changed column is one the
     * query filters on and the row then matches.
     */
    public final void updateTask(PooledRow rec)
    {
        try
        {
            TransferTask task = null;
            LongSparseArray<TransferTask> abmap = tasksByKey.get(rec.getKey());
            if (abmap != null)
            {
                task = abmap.get(rec.getId());
            }
            if (task != null)
            {
                if (!CacheValidator.isEmpty(rec.computeChanges(task)))
                {
                    service.onTaskUpdated(task);
                }
            } else
            {
                //1。 此列被选择
                //2。 符合查询
                //3。 插入一个新对象
                if (rec.isAnyColumnChanged(query.getCriteriaColumns()))
                {
                    boolean match = query.matches(rec);
                    if (match)
                    {
                        if (abmap == null)
                            abmap = getTasksFor(rec.getKey());
                        TransferTask task1 = new TransferTask(rec);
                        abmap.put(rec.getId(), task1);
                        service.onTaskAdded(task1);
                    }
                }
            }
        } finally
        {
            rec.release();
        }
    }

    public final void applyGroup(TaskGroup grouped)
    {
        // A key already indexed is ignored, so a group's tasks are taken in once until removeKey
        // clears that key.
        if (tasksByKey.get(grouped.key) != null)
        {
            return;
        }
        LongSparseArray<TransferTask> srcTasks = grouped.getTasksById();
        LongSparseArray<TransferTask> abmap = getTasksFor(grouped.key);
        for (int i = 0; i < srcTasks.size(); i++)
        {
            TransferTask task = srcTasks.valueAt(i);
            abmap.put(task.getId(), task);
        }
        service.onGroupChanged(grouped);
    }

    /**
     * After removal, rows with this key count as unknown again and go through the matching path in
     * updateTask.
     */
    public final void removeKey(String key)
    {
        tasksByKey.remove(key);
    }

    public final void loadTasks()
    {
        // LinkedHashMap keeps groups in the order their first task came back from the query, so
        // the query's sort order carries into the list.
        Map<String, TaskGroup> gmap = new LinkedHashMap<>();
        List<TransferTask> tasks = CacheDatabase.getInstance().queryEntries(query);
        for (TransferTask t : tasks)
        {
            TaskGroup gt = gmap.get(t.getKey());
            if (gt == null)
            {
                gt = new TaskGroup(t);
                gmap.put(t.getKey(), gt);
            }
            gt.addTask(t);
            getTasksFor(t.getKey()).put(t.getId(), t);
        }
        service.onTasksLoaded(new LinkedList<>(gmap.values()));
    }

    public void start()
    {
        // The executor exists before registration, so no callback finds it null.
        executor = Executors.newSingleThreadExecutor();
        ReceiverRegistry.getInstance().registerReceiver(this);
        executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                // Set at the start of the load job; jobs that reached the queue ahead of it find
                // running false and do nothing.
                running = true;
                loadTasks();
            }
        });
    }
}
