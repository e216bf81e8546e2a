package app.transfer2;

import android.content.Context;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

import app.share3.JsonMessage;
import app.share3.ResourceGroup;
import app.transfer3.ShareItem;
import connection.ConnectionListener;
import connection.ConnectionManager;
import device.ConnectedDevice;
import receive.ReceiveManager;
import send.SendManager;
import session.Session;

/**
 * 一个排队传输的后台服务。
 */
public class TransferService
{
    public static Context context;
    public static TransferService instance;
    /**
     * Single thread for incoming data and send requests, created in init; calls before init throw
     * NullPointerException.
     */
    public static ExecutorService executor;
    public static TransferCallback callback;
    public static ContentSource contentSource;
    public boolean started;
    public ConnectionListener connectionListener = new ConnectionListener()
    {
        @Override
        public void onSessionOpened(ConnectedDevice device, Session session)
        {
            getInstance().sender.onSessionOpened(device, session);
        }

        @Override
        public void onData(final int type, final byte[] data, final String source)
        {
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
                JsonMessage msg = JsonMessage.parse(json);
                // Messages of type 1 go to the receiving side; all other types go to the sender.
                if (msg.type == 1)
                {
                    receiver.onMessage(msg);
                } else
                {
                    sender.onMessage(msg);
                }
            } catch (JSONException e)
            {
                // 无法解析的消息直接忽略
            }
        }

        @Override
        public void onDeviceLost(ConnectedDevice device)
        {
            sender.onDeviceLost(device);
            receiver.onDeviceLost(device);
        }

        @Override
        public void onDeviceAdded(ConnectedDevice device)
        {
        }
    };
    /**
     * Started in the constructor and shared by both managers.
     */
    public final HandlerThread workThread = new HandlerThread("transfer_work");
    public final SendManager sender;
    public final ReceiveManager receiver;

    public TransferService()
    {
        workThread.start();
        sender = new SendManager(workThread);
        receiver = new ReceiveManager(workThread);
    }

    public static TransferService getInstance()
    {
        // Double-checked creation, but instance is not volatile, so another thread may see it
        // before construction finishes.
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
        // Read once into a local so a concurrent setContentSource cannot null it between check and
        // use.
        ContentSource source = contentSource;
        if (source != null)
        {
            return source.getBytes();
        }
        return null;
    }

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
            ResourceGroup res = new ResourceGroup(data);
            res.source = source;
            // -1 is an incoming offer, -3 a cancel, -4 a reply to our send; other types are parsed
            // and then dropped.
            if (type == -1)
            {
                getInstance().receiver.handleOffer(res);
            } else if (type == -3)
            {
                getInstance().receiver.handleCancel(res);
            } else if (type == -4)
            {
                getInstance().sender.handleReply(res);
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

    public void retryTask(TransferTask task)
    {
        // Kind 0 tasks belong to the sender; every other kind is handed to the receiver.
        if (task.getKind() == 0)
        {
            sender.retryTask(task);
        } else
        {
            receiver.retryTask(task);
        }
    }

    public void stopGroup(TaskGroup group)
    {
        if (group.type == 0)
        {
            sender.stopGroup(group.key, group.taskId);
        } else
        {
            receiver.stopGroup(group.key, group.taskId);
        }
    }

    public void sendItems(final List<ShareItem> items, final String target, final int mode)
    {
        executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                sender.sendItems(items, target, mode);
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
            receiver.resumeGroup(group.key, group.taskId);
        }
    }

    public void acceptGroup(TaskGroup group)
    {
        receiver.acceptGroup(group.key, group.taskId);
    }

    public synchronized void start()
    {
        if (!started)
        {
            // Guarded by synchronized so the connection manager starts only once per instance.
            started = true;
            ConnectionManager.getInstance().start();
            // The listener is set after starting, so events raised during start may not reach it.
            ConnectionManager.setListener(connectionListener);
        }
    }
}
