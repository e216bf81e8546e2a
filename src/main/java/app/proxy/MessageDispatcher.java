/*
 * Coordinates uploads and fetches with connected devices on a single handler thread. Public post
 * methods, and the listener callbacks that transfer threads call, only queue messages. All changes
 * to the session and loader maps happen in handleMessage, one at a time, which is why the maps are
 * plain HashMaps. Outgoing groups are registered as pending sessions and sent to the device. When
 * the device answers, the matching group is resolved and the requested content is sent back in
 * packets. Each item becomes a LoadTask queued per device, and the queue is then driven by the
 * ConnectionThread streams. On disconnect, the device's sessions and queues are dropped.
 */
package app.proxy;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.core.WifiService;
import device.ConnectedDevice;
import app.net.Request;
import app.share3.CacheDatabase;
import app.share3.ResourceGroup;
import app.share3.Row;
import app.share3.ShareInfo;
import app.share3.ShareMessage;
import app.share3.TaskQueue;
import app.transfer2.QueryBuilder;
import app.transfer2.TransferService;
import app.transfer2.TransferTask;
import app.transfer3.BaseItem;
import app.transfer3.ItemDescriptor;
import app.util.ByteBufferStream;

public class MessageDispatcher implements LoadTask.TaskListener, Handler.Callback {
    public final Handler handler;
    /**
     * Keyed by device id. Entries are created lazily by getSession and getLoader and removed when
     * a disconnect message arrives.
     */
    public final HashMap<String, Job> sessions;
    public final HashMap<String, TaskQueue<LoadTask>> loaders;

    public MessageDispatcher(HandlerThread handlerThread) {
        handler = new Handler(handlerThread.getLooper(), this);
        sessions = new HashMap<>();
        loaders = new HashMap<>();
    }

    @Override
    public void onFinish(LoadTask loadTask) {
        Message message = handler.obtainMessage(1, loadTask);
        handler.sendMessage(message);
    }

    @Override
    public void onStart(LoadTask loadTask) {
        Message message = handler.obtainMessage(0, loadTask);
        handler.sendMessage(message);
    }

    public final void enqueueTasks(List<Row> rows, String clientId) {
        TaskQueue<LoadTask> taskQueue = getLoader(clientId);
        for (Row entry : rows) {
            // Rows whose id is already queued for this device are skipped, so resumed or repeated
            // batches do not create duplicate tasks. New tasks get status 10 and are written to
            // the database at once.
            if (!taskQueue.hasId(entry.getId())) {
                LoadTask task = new LoadTask(entry);
                taskQueue.addPending(task);
                task.setStatus(10);
                task.execute();
            }
        }
    }

    public final Job getSession(String clientId) {
        Job session = sessions.get(clientId);
        if (session == null) {
            session = new Job();
            sessions.put(clientId, session);
        }
        return session;
    }

    public final TaskQueue<LoadTask> getLoader(String clientId) {
        TaskQueue<LoadTask> loader = loaders.get(clientId);
        if (loader == null) {
            loader = new TaskQueue<>(clientId);
            loaders.put(clientId, loader);
        }
        return loader;
    }

    public void postCancel(String key,String clientId) {
        Message message = handler.obtainMessage(9, new String[]{key, clientId});
        handler.sendMessage(message);
    }

    public void resumeGroup(String key, String clientId) {
        Message message = handler.obtainMessage(10, new String[]{key, clientId});
        handler.sendMessage(message);
    }

    public void postSync(TransferTask transferTask) {
        Message message = handler.obtainMessage(6, transferTask);
        handler.sendMessage(message);
    }

    public void startConnection(ConnectedDevice connectedDevice, Request connection) {
        ConnectionThread thread = new ConnectionThread(connection, connectedDevice, this);
        thread.start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 0) {
            // task started
            LoadTask task = (LoadTask) msg.obj;
            TaskQueue<LoadTask> taskQueue = getLoader(task.row.getPath());
            taskQueue.addActive(task);
            taskQueue.takePendingById(task.row.getId());
        } else if (msg.what == 1) {
            // task finished
            LoadTask task = (LoadTask) msg.obj;
            // get rather than getLoader, so that a queue already dropped on disconnect is not
            // recreated just to remove a task.
            TaskQueue<LoadTask> taskQueue = loaders.get(task.row.getPath());
            if (taskQueue != null) {
                taskQueue.removeActive(task);
            }
            if (task.isDeleted()) {
                CacheDatabase.deleteTreeAndList(task.row.getKey(), task.row.getId());
            }
        } else if (msg.what == 2) {
            // answer to a pending request
            ResourceGroup request = (ResourceGroup) msg.obj;
            Job session = sessions.get(request.clientId);
            if (session != null) {
                ResourceGroup response = session.take(request.sessionId);
                if (response != null) {
                    sendMissingBlocks(response, request);
                }
            }
        } else if (msg.what == 3) {
            // client disconnected
            ConnectedDevice client = (ConnectedDevice) msg.obj;
            // Status 600 is the same code ChunkSender uses when the peer has quit. The second
            // argument passed to finishAll is true.
            Job session = sessions.remove(client.getDeviceId());
            if (session != null) {
                session.clear();
            }
            TaskQueue<LoadTask> taskQueue = loaders.remove(client.getDeviceId());
            if (taskQueue != null) {
                taskQueue.finishAll(600, true);
            }
        } else if (msg.what == 4) {
            // outgoing request
            ResourceGroup group = (ResourceGroup) msg.obj;
            // A group for a device that is no longer connected is not sent, and its files are
            // deleted instead.
            if (WifiService.getInstance().getClient(group.clientId) != null) {
                ByteBufferStream initialBuffer = new ByteBufferStream(4096);
                DataOutputStream dos = new DataOutputStream(initialBuffer);
                group.writeTo(dos);
                for (ItemDescriptor item : group.getItems()) {
                    item.writeInfo(dos);
                }
                getSession(group.clientId).add(group);
                // Only one timeout check is scheduled at a time. The check keeps rescheduling
                // itself every 5 s while any session still has pending groups, and then stops.
                if (!handler.hasMessages(5)) {
                    handler.sendEmptyMessageDelayed(5, 5000);
                }
                WifiService.getInstance().sendData(-3, initialBuffer.toByteArray(), group.clientId);
            } else {
                group.deleteFiles();
            }
        } else if (msg.what == 5) {
            // periodic session check
            boolean continueTimer = false;
            for (Map.Entry<String, Job> entry : sessions.entrySet()) {
                Job session = entry.getValue();
                session.checkTimeouts();
                if (session.hasPending()) {
                    continueTimer = true;
                }
            }
            if (continueTimer) {
                handler.sendEmptyMessageDelayed(5, 5000);
            }
        } else if (msg.what == 6) {
            TransferTask transferTask = (TransferTask) msg.obj;
            TaskQueue<LoadTask> taskQueue = loaders.get(transferTask.getPath());
            if (taskQueue != null) {
                // Marks the queued task with status 30 locally and tells the peer the same for the
                // task's alias.
                taskQueue.updateById(transferTask.getId(), 30, false);
            }
            ShareMessage sessionMessage = new ShareMessage(0, 30, 1);
            sessionMessage.addTag(transferTask.getAlias());
            sessionMessage.send(transferTask.getPath());
        } else if (msg.what == 7) {
            ShareInfo resourceResponse = (ShareInfo) msg.obj;
            applyControl(resourceResponse);
        } else if (msg.what == 8) {
            String[] resourcePacket = (String[]) msg.obj;
            removeLoad(resourcePacket[0], resourcePacket[1]);
        } else if (msg.what == 9) {
            String[] resourcePacket = (String[]) msg.obj;
            TaskQueue<LoadTask> loader = loaders.get(resourcePacket[1]);
            if (loader != null) {
                loader.updateByKey(resourcePacket[0], 30, false);
            }
            ShareMessage response = new ShareMessage(0, 30, 1);
            response.addExtra(resourcePacket[0]);
            response.send(resourcePacket[1]);
        } else if (msg.what == 10) {
            // resume: the group's stopped or failed loads wait again, so the peer's fetches are served
            String[] resourcePacket = (String[]) msg.obj;
            // Selects rows for this key whose column 7 is 0, with a further condition on column 12
            // against 30. The matching rows are queued again for the device.
            QueryBuilder query = new QueryBuilder();
            QueryBuilder.Criterion criterion = new QueryBuilder.Criterion(0, 18);
            criterion.setValue(resourcePacket[0]);
            query.addCriterion(criterion);
            criterion = new QueryBuilder.Criterion(0, 7);
            criterion.setValue(0);
            query.addCriterion(criterion);
            criterion = new QueryBuilder.Criterion(4, 12);
            criterion.setValue(30);
            query.addCriterion(criterion);
            enqueueTasks(new ArrayList<Row>(CacheDatabase.getInstance().queryEntries(query)), resourcePacket[1]);
        }
        return true;
    }

    public void postResult(ResourceGroup item) {
        Message message = handler.obtainMessage(2, item);
        handler.sendMessage(message);
    }

    public void postControl(ShareInfo shareInfo) {
        Message message = handler.obtainMessage(7, shareInfo);
        handler.sendMessage(message);
    }

    public void postClose(ConnectedDevice connectedDevice) {
        Message message = handler.obtainMessage(3, connectedDevice);
        handler.sendMessage(message);
    }

    public final void removeLoad(String key, String clientId) {
        TaskQueue<LoadTask> loader = loaders.get(clientId);
        if (loader != null) {
            loader.cancelByKey(key);
        }
        CacheDatabase.getInstance().markDeleted(key);
    }

    public final void applyControl(ShareInfo response) {
        // Only type 0 is handled. Tags update tasks by tag and extras update tasks by key, each
        // with response.size as the new value.
        if (response.type == 0) {
            TaskQueue<LoadTask> loader = loaders.get(response.name);
            if (loader != null) {
                for (String tag : response.getTags()) {
                    loader.updateByTag(tag, response.size);
                }
                for (String extra : response.getExtras()) {
                    loader.updateByKey(extra, response.size, true);
                }
            }
        }
    }

    public void postUpload(List<BaseItem> list, String clientId, int operation) {
        ConnectedDevice client = WifiService.getInstance().getClient(clientId);
        if (client != null) {
            ResourceGroup item = new ResourceGroup();
            item.clientId = clientId;
            item.mode = operation;
            for (BaseItem file : list) {
                ItemDescriptor task = file.buildTask();
                // Items whose buildTask returns null are left out. The file name is stored in
                // checksum, which sendMissingBlocks later uses to read the content.
                if (task != null) {
                    task.checksum = file.getName();
                    item.addItem(task);
                }
            }
            Message message = handler.obtainMessage(4, item);
            handler.sendMessage(message);
        }
    }

    /**
     * Writes the group header and then one entry per item. Content is attached only for the ids
     * listed in response; the other entries go out empty. Every packet that is sent has its items
     * inserted into the database and queued as load tasks for the device.
     */
    public final void sendMissingBlocks(ResourceGroup request, ResourceGroup response) {
        ConnectedDevice connectedDevice = WifiService.getInstance().getClient(request.clientId);
        if (connectedDevice != null) {
            List<ItemDescriptor> items = new LinkedList<>();
            ByteBufferStream protocolStream = new ByteBufferStream(4096);
            ByteBufferStream sizeBuffer =new ByteBufferStream(4096);
            DataOutputStream dos = new DataOutputStream(protocolStream);
            request.writeTo(dos);
            for (ItemDescriptor task : request.getItems()) {
                items.add(task);
                sizeBuffer.reset();
                // Content is read into a buffer that is reused for each item, so the entry must be
                // written before the next reset.
                if (response.containsKey(task.id)) {
                    TransferService.writeContent(task.checksum, sizeBuffer);
                    task.writeEntry(dos, sizeBuffer.getBuffer(), sizeBuffer.getCount());
                } else {
                    task.writeEntry(dos, null, 0);
                }
                // split into packets of about 2 MB
                if (protocolStream.getCount() > 2097152 && request.mode == 0) {
                    List<Row> entries = CacheDatabase.getInstance().insertItemsAndFiles(items, connectedDevice, request);
                    enqueueTasks(entries, connectedDevice.getDeviceId());
                    WifiService.getInstance().sendData(-1, protocolStream.toByteArray(), request.clientId);
                    items.clear();
                    protocolStream.reset();
                    request.regenerateId();
                    request.writeTo(dos);
                }
            }
            // The last, partial packet is sent only when items remain after the loop, so a group
            // whose size ends exactly on a split sends nothing more.
            if (items.size() > 0) {
                List<Row> entries = CacheDatabase.getInstance().insertItemsAndFiles(items, connectedDevice, request);
                enqueueTasks(entries, connectedDevice.getDeviceId());
                WifiService.getInstance().sendData(-1, protocolStream.toByteArray(), request.clientId);
            }
        }
    }

    public void postRemove(String key, String clientId) {
        Message message = handler.obtainMessage(8, new String[]{key, clientId});
        handler.sendMessage(message);
    }
}
