/*
 * Process-wide singleton that ties connection events to a sending side, a MessageDispatcher, and a
 * receiving side, a TransferManager, which share one HandlerThread. Static state is set through
 * init, setCallback and setContentSource; init also creates the single-thread executor that raw
 * data parsing and sendItems run on, so it must be called before those paths are used. start,
 * effective once, starts WifiService and FileServer and installs connectionListener, whose
 * callbacks route messages, data and device removals to the two sides. The task and group methods
 * pick a side by kind or type, 0 choosing the sender, except acceptGroup, which always uses the
 * receiver.
 */
package app.transfer2;

import android.content.Context;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

import app.core.TaskCallback;
import app.core.WifiService;
import app.link.LinkEvents;
import app.net.FileServer;
import app.net.Request;
import app.proxy.MessageDispatcher;
import app.share3.ShareInfo;
import app.share3.ResourceGroup;
import app.transfer.TransferManager;
import app.transfer3.BaseItem;
import device.ConnectedDevice;

/**
 * 一个排队传输的后台服务。
 */
public class TransferService
{
    public static Context context;
    public static TransferService instance;
    public static ExecutorService executor;
    public static TransferCallback callback;
    public static ContentSource contentSource;
    public boolean started;
    /**
     * Installed through LinkEvents in start; each callback forwards to the sender or receiver
     * rather than doing the work itself.
     */
    public TaskCallback connectionListener = new TaskCallback()
    {
        @Override
        public void onTaskUpdate(ConnectedDevice device, Request session)
        {
            getInstance().sender.startConnection(device, session);
        }

        @Override
        public void onRawData(final int type, final byte[] data, final String source)
        {
            // Parsing moves off the calling thread onto the static executor, in arrival order
            // since it has one thread.
            executor.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    handleData(type, data, source);
                }
            });
        }

        @Override
        public void onMessage(String json)
        {
            try
            {
                ShareInfo msg = ShareInfo.parse(json);
                // Messages sent by the peer's sending side (t = 1) go to the receiving side; the
                // others to the sender.
                if (msg.total == 1)
                {
                    receiver.postBatchUpdate(msg);
                } else
                {
                    sender.postControl(msg);
                }
            } catch (JSONException e)
            {
                // 无法解析的消息直接忽略
            }
        }

        @Override
        public void onDeviceRemoved(ConnectedDevice device)
        {
            // A lost device closes its outgoing side and cancels its incoming groups.
            sender.postClose(device);
            receiver.postCancelGroup(device);
        }

        @Override
        public void onDeviceAdded(ConnectedDevice device)
        {
        }
    };
    public final HandlerThread workThread = new HandlerThread("transfer_work");
    public final MessageDispatcher sender;
    public final TransferManager receiver;

    /**
     * The thread is started before it is handed to the sender and receiver.
     */
    public TransferService()
    {
        workThread.start();
        sender = new MessageDispatcher(workThread);
        receiver = new TransferManager(workThread);
    }

    /**
     * The fast path returns an existing instance without locking; only early callers take the
     * class lock, where the null check is repeated so one instance is built.
     */
    public static TransferService getInstance()
    {
        TransferService current = instance;
        if (current != null)
        {
            return current;
        }
        synchronized (TransferService.class)
        {
            if (instance == null)
            {
                instance = new TransferService();
            }
            return instance;
        }
    }

    public static Context getContext()
    {
        return context;
    }

    public static byte[] getSourceBytes()
    {
        // Reads the field once so the null check and the call use the same source.
        ContentSource source = contentSource;
        if (source != null)
        {
            return source.getBytes();
        }
        return null;
    }

    /**
     * Returns false when no source is set or the path is null or empty; otherwise the source's own
     * result.
     */
    public static boolean writeContent(String path, OutputStream stream)
    {
        if (contentSource != null && !TextUtils.isEmpty(path))
        {
            return contentSource.writeTo(path, stream);
        }
        return false;
    }

    public static TransferCallback getCallback()
    {
        return callback;
    }

    public static void handleData(int type, byte[] data, String source)
    {
        try
        {
            // The source string is recorded as clientId on the parsed group before it is routed.
            ResourceGroup res = new ResourceGroup(data);
            res.clientId = source;
            // -1 is an incoming offer, -3 an offer's thumbnail probe, -4 the reply to our probe;
            // other types are parsed and then dropped.
            if (type == -1)
            {
                getInstance().receiver.postStart(res);
            } else if (type == -3)
            {
                getInstance().receiver.postSave(res);
            } else if (type == -4)
            {
                getInstance().sender.postResult(res);
            }
        } catch (Exception e)
        {
            // 无法解析的数据直接忽略
        }
    }

    public static void setContentSource(ContentSource source)
    {
        contentSource = source;
    }

    public static void init(Context ctx)
    {
        context = ctx;
        executor = Executors.newSingleThreadExecutor();
    }

    public static void setCallback(TransferCallback cb)
    {
        callback = cb;
    }

    /**
     * Kind 0 goes to the sender as a sync, any other kind to the receiver as a status update.
     */
    public void retryTask(TransferTask task)
    {
        if (task.getKind() == 0)
        {
            sender.postSync(task);
        } else
        {
            receiver.postStatusUpdate(task);
        }
    }

    public void stopGroup(TaskGroup group)
    {
        if (group.type == 0)
        {
            sender.postCancel(group.key, group.taskId);
        } else
        {
            receiver.postFileRemoved(group.key, group.taskId);
        }
    }

    /**
     * Queued on the static executor so the caller returns at once; needs init to have run.
     */
    public void sendItems(final List<BaseItem> items, final String target, final int mode)
    {
        executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                sender.postUpload(items, target, mode);
            }
        });
    }

    public void resumeGroup(TaskGroup group)
    {
        if (group.type == 0)
        {
            sender.resumeGroup(group.key, group.taskId);
        } else
        {
            receiver.postRestore(group.key, group.taskId);
        }
    }

    /**
     * Same receiver call as resumeGroup's receiver branch, made whatever the group's type.
     */
    public void acceptGroup(TaskGroup group)
    {
        receiver.postRestore(group.key, group.taskId);
    }

    /**
     * synchronized together with started makes every call after the first do nothing.
     */
    public synchronized void start()
    {
        if (!started)
        {
            started = true;
            WifiService.getInstance().startService();
            LinkEvents.setSharedEvents(connectionListener);
            // Peers fetch the offered items from this device's file port.
            FileServer.getInstance().start();
        }
    }
}
