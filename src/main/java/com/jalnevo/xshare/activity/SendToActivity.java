/*
 * Receives a share intent, either SEND or SEND_MULTIPLE, that carries stream uris, and shows it as
 * a window 90% of the screen wide. The uris are parsed on a shared background executor, and the
 * parsed list is then handed to MainActivity with the action "opShare". onCreate checks the
 * intent, registers the finish receiver, and stamps startTime and shareId, all before parsing
 * starts. loadShareUris moves the work off the UI thread, and dispatchShareList posts the result
 * back through handler so the dialog stays up for at least one second. onDestroy cancels pending
 * posts, unregisters the receiver and broadcasts "remove_share_action" with shareId.
 */
package com.jalnevo.xshare.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalnevo.xshare.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

import app.backup.ApInfoParser;

import app.share2.TaskExecutor;

public class SendToActivity extends Activity
{
    /**
     * Any broadcast with this action reaches finishReceiver and closes the share dialog.
     */
    public static final String ACTION_FINISH = "share_finish_action";

    /**
     * Taken from elapsedRealtime in onCreate; it sets the one-second minimum display and forms the
     * suffix of shareId.
     */
    public long startTime;
    /**
     * A random UUID, then '-', then startTime; it is null when onCreate exits early, and it is
     * still sent in the destroy broadcast.
     */
    public String shareId;
    /**
     * Created on the main thread in onCreate, so a Runnable posted from the executor thread runs
     * on the UI thread.
     */
    public Handler handler;

    /**
     * Called on the executor thread; it pads the time since onCreate up to one second. For
     * example, a parse taking 300 ms gives a 700 ms delay, and one taking 1500 ms gives a delay of
     * 0.
     */
    public final void dispatchShareList(final ArrayList<ApInfoParser> shares)
    {
        long delay = 0;
        long cost = SystemClock.elapsedRealtime() - startTime;
        if (cost < 1000) {
            delay = 1000 - cost;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A dialog cancelled or closed while the uris were parsed opens nothing.
                if (isFinishing()) {
                    return;
                }
                // An empty parse result closes the dialog without opening MainActivity.
                if (shares.size() == 0) {
                    finish();
                } else {
                    Intent intent = new Intent(SendToActivity.this, MainActivity.class);
                    // If MainActivity is already in the task, the activities above it are cleared
                    // and it receives this intent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("action", "opShare");
                    intent.putParcelableArrayListExtra("ShareData", shares);
                    startActivity(intent);
                }
            }
        }, delay);
    }

    /**
     * Wraps the uris in a Runnable on the executor, so parsing never blocks the UI thread.
     */
    public final void loadShareUris(final ArrayList<Uri> uris)
    {
        // The background task holds only a weak reference, so a destroyed activity can be
        // collected; one that is still held but finishing opens nothing (dispatchShareList).
        final WeakReference<SendToActivity> self = new WeakReference<>(this);
        TaskExecutor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SendToActivity thiz = self.get();
                if (thiz == null) {
                    return;
                }

                // Parsing runs here, off the main thread, with the activity as Context and
                // shareId, and its list goes straight to dispatchShareList.
                thiz.dispatchShareList(ApInfoParser.fromUris(uris, thiz, thiz.shareId));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendto);

        WindowManager m = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = new DisplayMetrics();
        m.getDefaultDisplay().getMetrics(d);
        // The window is 90% of the display width; for example, 1080 px gives 972.
        lp.width = (int) (0.9 * d.widthPixels);
        dialogWindow.setAttributes(lp);

        findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        String action = intent.getAction();
        // Any other action closes immediately, before the receiver is registered and before
        // handler exists; onDestroy handles both by checking handler for null and catching the
        // unregister exception.
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            finish();
            return;
        }

        // A share without EXTRA_STREAM cannot be parsed, so the user sees a toast and the dialog
        // closes.
        if (!intent.hasExtra(Intent.EXTRA_STREAM)) {
            Toast.makeText(this, R.string.share_no_support, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_FINISH);
        registerReceiver(finishReceiver, filter);

        handler = new Handler();
        startTime = SystemClock.elapsedRealtime();
        shareId = UUID.randomUUID().toString() + '-' + startTime;
        // SEND_MULTIPLE carries a uri list, and SEND carries one uri, which is wrapped in a
        // one-element list so both cases share loadShareUris.
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            loadShareUris(intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        } else {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
            loadShareUris(uris);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            // Drops any pending dispatch so MainActivity is not launched after destruction.
            handler.removeCallbacksAndMessages(null);
        }

        try {
            unregisterReceiver(finishReceiver);
        } catch (Exception e) {
        }

        // Sent on every destroy, including the early exits where shareId is null.
        Intent intent = new Intent("remove_share_action");
        intent.putExtra("UUID", shareId);
        sendBroadcast(intent);
    }

    public BroadcastReceiver finishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
}
