/*
 * Keeps per-client transfer queues and runs all queue work on one HandlerThread. The post methods
 * wrap their arguments into Messages, and handleMessage dispatches them by what code to the
 * matching queue or database operation. Worker threads report completion through onTaskFinished,
 * which also only posts a message. Queue changes and the start of the next pending task therefore
 * happen on the handler thread. Each queue created here has a limit of 1, so a key runs at most
 * one task at a time.
 */
package app.transfer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.util.ByteBufferStream;
import app.core.WifiService;
import device.ConnectedDevice;
import app.share3.CacheDatabase;
import app.share3.ResourceGroup;
import app.share3.Row;
import app.share3.ShareInfo;
import app.share3.ShareMessage;
import app.share3.TaskQueue;
import y5.FilePaths;
import app.transfer3.ItemDescriptor;

public class TransferManager implements Handler.Callback, TransferTask.TransferListener {
    private static final int MSG_START = 0;
    private static final int MSG_TASK_DONE = 1;
    private static final int MSG_SAVE_SESSION = 2;
    private static final int MSG_CANCEL_GROUP = 3;
    private static final int MSG_UPDATE = 4;
    private static final int MSG_STATUS_UPDATE = 5;
    private static final int MSG_REMOVE_FILE = 6;
    private static final int MSG_CANCEL_FROM = 7;
    private static final int MSG_RESTORE_PENDING = 8;

    public final Handler handler;
    /**
     * Keyed by client id in startTask and restore, but by the row's path when a task finishes or a
     * status update arrives.
     */
    public final HashMap<String, TransferQueue> queues;

    public TransferManager(HandlerThread thread) {
        handler = new Handler(thread.getLooper(), this);
        queues = new HashMap<>();
    }

    @Override
    public void onTaskStarted(TransferTask task) {

    }

    @Override
    public void onTaskFinished(TransferTask task) {
        // Called on the task's worker thread; posting hands the cleanup to the handler thread.
        handler.sendMessage(handler.obtainMessage(MSG_TASK_DONE, task));
    }

    public void postSave(ResourceGroup group) {
        handler.sendMessage(handler.obtainMessage(MSG_SAVE_SESSION, group));
    }

    public void postStart(ResourceGroup group) {
        handler.sendMessage(handler.obtainMessage(MSG_START, group));
    }

    public void postFileRemoved(String filePath, String clientName) {
        // The array order is [filePath, clientName], which the MSG_CANCEL_FROM branch reads back.
        handler.sendMessage(handler.obtainMessage(MSG_CANCEL_FROM, new String[]{filePath, clientName}));
    }

    public void postStatusUpdate(app.transfer2.TransferTask item) {
        handler.sendMessage(handler.obtainMessage(MSG_STATUS_UPDATE, item));
    }

    public final TransferQueue getOrCreateQueue(String clientKey) {
        TransferQueue q = queues.get(clientKey);
        if (q == null) {
            // A limit of 1 lets fillActive start only one task per key.
            q = new TransferQueue(clientKey, 1);
            queues.put(clientKey, q);
        }
        return q;
    }

    public void postBatchUpdate(ShareInfo info) {
        handler.sendMessage(handler.obtainMessage(MSG_UPDATE, info));
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_SAVE_SESSION) {
            saveSession((ResourceGroup) msg.obj);
        } else if (msg.what == MSG_TASK_DONE) {
            TransferTask task = (TransferTask) msg.obj;
            // Clearing the worker lets a later startWorker create a fresh thread for the same
            // task.
            task.clearWorker();

            TransferQueue q = queues.get(task.row.getPath());
            if (q != null) {
                q.removeActive(task);
            }

            // Stopped tasks are never requeued, and deleted ones also have their database tree
            // removed. A task with progress 10 is put back on pending, recreating its queue if a
            // group cancel removed it.
            if (task.isStopped()) {
                if (task.isDeleted()) {
                    CacheDatabase.deleteTreeAndList(task.row.getKey(), task.row.getId());
                }
            } else if (task.row.getProgress() == 10) {
                q = getOrCreateQueue(task.row.getPath());
                q.addPending(task);
            }
            // Starts the next pending task, filling the slot this one freed.
            if (q != null) {
                q.fillActive();
            }
        } else if (msg.what == MSG_START) {
            startTask((ResourceGroup) msg.obj);
        } else if (msg.what == MSG_CANCEL_GROUP) {
            String key = (String) msg.obj;
            // The queue is dropped from the map before finishAll(600, true), so later completions
            // for its tasks find no queue.
            TransferQueue q = queues.remove(key);
            if (q != null) {
                q.finishAll(600, true);
            }
        } else if (msg.what == MSG_UPDATE) {
            applyBatchUpdate((ShareInfo) msg.obj);
        } else if (msg.what == MSG_STATUS_UPDATE) {
            // The posted app.transfer2.TransferTask is used only through its Row methods.
            Row item = (app.transfer2.TransferTask) msg.obj;
            TransferQueue q = queues.get(item.getPath());
            if (q != null) {
                // The local queue is updated to 30 first, then a message carrying the item's alias
                // as a tag is sent to the item's path.
                q.updateById(item.getId(), 30, false);
            }
            ShareMessage m = new ShareMessage(0, 30, 0);
            m.addTag(item.getAlias());
            m.send(item.getPath());
        } else if (msg.what == MSG_REMOVE_FILE) {
            String[] parts_rm = (String[]) msg.obj;
            removeFile(parts_rm[0], parts_rm[1]);
        } else if (msg.what == MSG_CANCEL_FROM) {
            String[] parts_ca = (String[]) msg.obj;
            TransferQueue q = queues.get(parts_ca[1]);
            if (q != null) {
                // The same 30 update is applied, but the file path is matched by key and sent as
                // an extra rather than a tag.
                q.updateByKey(parts_ca[0], 30, false);
            }
            ShareMessage m = new ShareMessage(0, 30, 0);
            m.addExtra(parts_ca[0]);
            m.send(parts_ca[1]);
        } else if (msg.what == MSG_RESTORE_PENDING) {
            String[] parts_rs = (String[]) msg.obj;
            List<Row> pending = CacheDatabase.getInstance().findFinishedEntries(parts_rs[0]);
            TransferQueue q = getOrCreateQueue(parts_rs[1]);
            for (Row row : pending) {
                // Rows already in the queue by id are skipped, so repeating a restore does not
                // duplicate tasks.
                if (!q.hasId(row.getId())) {
                    TransferTask task = new TransferTask(row, this);
                    q.addPending(task);
                    // Each new task is marked 10 and persisted before fillActive may start it.
                    task.setStatus(10);
                    task.execute();
                }
            }
            q.fillActive();
        }
        return true;
    }

    public void postCancelGroup(ConnectedDevice device) {
        handler.sendMessage(handler.obtainMessage(MSG_CANCEL_GROUP, device.getDeviceId()));
    }

    public final void startTask(ResourceGroup group) {
        // Without a connected client the group is ignored and nothing is inserted.
        ConnectedDevice device = WifiService.getInstance().getClient(group.clientId);
        if (device == null) {
            return;
        }

        for (ItemDescriptor item : group.getItems()) {
            if (item.extraBytes != null) {
                // For items with extraBytes, the checksum field is overwritten with the resolved
                // download path before the database insert.
                String targetPath = FilePaths.resolveDownload(item.extraBytes, group.clientId, item.checksum).getAbsolutePath();
                item.checksum = targetPath;
            }
        }

        final List<Row> tasks = CacheDatabase.getInstance().insertItems(group, device);

        TransferQueue q = getOrCreateQueue(group.clientId);
        for (Row task : tasks) {
            // Only rows whose id is not already queued become new tasks.
            if (!q.hasId(task.getId())) {
                TransferTask tt = new TransferTask(task, this);
                q.addPending(tt);
                tt.setStatus(10);
                tt.execute();
            }
        }
        q.fillActive();
    }

    /**
     * Writes the group header and then one header per item whose target file does not exist yet.
     * Items whose target already exists are removed from the group's own item list. The buffer is
     * sent to the client as data type -4.
     */
    public final void saveSession(ResourceGroup group) {
        Iterator<ItemDescriptor> iter = group.getItems().iterator();
        ByteArrayOutputStream bs = new ByteBufferStream(4096);
        DataOutputStream dos = new DataOutputStream(bs);
        // The group header is written before filtering, so it reflects the unfiltered group.
        group.writeTo(dos);
        while (iter.hasNext()) {
            ItemDescriptor item = iter.next();
            File f = FilePaths.resolveTarget(group.getSettings().getBaseDir(), item.checksum);
            if (f.exists()) {
                iter.remove();
            } else {
                item.writeHeader(dos);
            }
        }
        WifiService.getInstance().sendData(-4, bs.toByteArray(), group.clientId);
    }

    public final void removeFile(String path, String fromKey) {
        TaskQueue q = queues.get(fromKey);
        if (q != null) {
            // The database row is marked deleted even when no queue exists for fromKey.
            q.cancelByKey(path);
        }
        CacheDatabase.getInstance().markDeleted(path);
    }

    public final void applyBatchUpdate(ShareInfo info) {
        // Only type 0 updates are applied. Tags are matched with updateByTag, file keys with
        // updateByKey(..., true), and both use info.size as the value.
        if (info.type == 0) {
            TaskQueue q = queues.get(info.name);
            if (q != null) {
                for (String aliasCtx : info.getTags()) {
                    q.updateByTag(aliasCtx, info.size);
                }
                for (String fileCtx : info.getExtras()) {
                    q.updateByKey(fileCtx, info.size, true);
                }
            }
        }
    }

    public void postRemoveFile(String filePath, String clientKey) {
        handler.sendMessage(handler.obtainMessage(MSG_REMOVE_FILE, new String[]{filePath, clientKey}));
    }

    public void postRestore(String sessionKey, String clientKey) {
        handler.sendMessage(handler.obtainMessage(MSG_RESTORE_PENDING, new String[]{sessionKey, clientKey}));
    }

    public static class TransferQueue extends app.share3.TaskQueue<TransferTask> {

        public final int limit;

        public TransferQueue(String key, int limit) {
            super(key);
            this.limit = limit;
        }

        /**
         * Moves tasks from the front of pending to active until the limit is reached, starting
         * each one's worker. The iterator removes each task before it is added to active, so no
         * task sits in both lists.
         */
        public void fillActive() {
            if (activeTasks.size() < limit && pendingTasks.size() > 0) {
                Iterator<TransferTask> iterator = pendingTasks.iterator();
                while (activeTasks.size() < limit && iterator.hasNext()) {
                    TransferTask task = iterator.next();
                    iterator.remove();
                    activeTasks.add(task);
                    task.startWorker();
                }
            }
        }
    }

}
