/*
 * Shows a dialog asking the user to turn on a hotspot by hand, with a button that opens the system
 * tethering settings. One SoftApManager, reached through getInstance, owns the open dialogs and
 * shows or dismisses them on the main thread through a Handler. Message 0 carries a ShowRequest,
 * and any other message dismisses the dialogs whose requestId matches arg1. The manager also
 * listens to WifiService and dismisses matching dialogs when a hotspot switch change arrives. The
 * id is handed back to WifiService.setMode whenever a request ends or cannot be shown.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.XShareApp;

import app.core.WifiCallback;
import app.core.WifiService;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SoftApDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * Created lazily in getInstance and shared by every dialog.
     */
    public static SoftApManager instance;
    /**
     * Set by the manager before show. onDismiss passes it back so the manager can end that
     * request.
     */
    public int requestId;

    /**
     * Locks on the manager class so that concurrent first calls still create only one instance.
     */
    public static SoftApManager getInstance() {
        synchronized (SoftApManager.class) {
            if (SoftApDialog.instance == null) {
                SoftApDialog.instance = new SoftApManager();
            }
            return SoftApDialog.instance;
        }
    }

    public SoftApDialog(Context context) {
        super(context, R.style.CustomThemeAlertDialog);
        setContentView(R.layout.softap_manual_alert_layout);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.softap_manual_content);
        ((TextView) findViewById(R.id.tv_hint)).setText(R.string.softap_manual_hint);
        ((TextView) findViewById(R.id.edit_ok)).setText(R.string.softap_manual_goto_setting);
        this.setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.edit_ok)).setOnClickListener(this);
        this.setOnDismissListener(this);
    }

    @Override
    public void onClick(View v) {
        // Tries the tethering screen by explicit component first. If starting it throws, for
        // example when no such activity exists, it falls back to the general settings screen. The
        // dialog stays open either way.
        if (v.getId() == R.id.edit_ok) {
            try {
                Intent intent = new Intent();
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                intent.setComponent(cn);
                intent.setAction("android.intent.action.VIEW");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getContext().startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent("android.settings.SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getContext().startActivity(intent);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal, whether by the manager or by the user, goes through requestDismiss, so
        // WifiService.setMode receives this id.
        SoftApDialog.getInstance().requestDismiss(this.requestId);
    }

    public static class ShowRequest {

        public int requestCode;
        /**
         * Held weakly so a queued request does not keep the activity alive; handleMessage checks
         * it before use.
         */
        public WeakReference<Activity> activityRef;

        public ShowRequest(Activity activity, int requestCode) {
            this.activityRef = new WeakReference<>(activity);
            this.requestCode = requestCode;
        }
    }

    public static class SoftApManager implements Handler.Callback {

        /**
         * Changed in handleMessage on the main thread, and also cleared in registerListener.
         */
        public List<SoftApDialog> dialogs;
        public Handler handler;
        public WifiCallback listener = new WifiCallback() {

            @Override
            public void onSwitchChanged(int apType, boolean enableWifiAp) {
                SoftApManager.this.requestDismiss(apType);
                if (enableWifiAp) {
                    SoftApManager.this.onContextAvailable(XShareApp.context);
                }
            }
        };

        public SoftApManager() {
            this.dialogs = new LinkedList();
            // Uses the main looper, so dialogs are created and dismissed on the UI thread
            // whichever thread calls showDialog or requestDismiss.
            this.handler = new Handler(Looper.getMainLooper(), this);
            this.registerListener();
        }

        public final void onContextAvailable(Context ctx) {
        }

        public void requestDismiss(int requestId) {
            // The dismiss is posted rather than done directly, while setMode runs at once on the
            // calling thread.
            this.handler.sendMessage(this.handler.obtainMessage(1, requestId, 0));
            WifiService.getInstance().setMode(requestId);
        }

        public void registerListener() {
            dialogs.clear();
            WifiService.getInstance().addCallback(this.listener);
        }

        /**
         * With no activity, no dialog can be shown, so the request ends at once through setMode.
         */
        public void showDialog(Activity activity, int requestCode) {
            if (activity == null) {
                WifiService.getInstance().setMode(requestCode);
            } else {
                this.handler.sendMessage(this.handler.obtainMessage(0, new ShowRequest(activity, requestCode)));
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                ShowRequest request = (ShowRequest) msg.obj;
                // The activity may have been collected while the message was queued. In that case
                // the request ends through setMode, as in showDialog with a null activity.
                if (request.activityRef.get() != null) {
                    // If creating or showing throws, the dialog is not added to the list.
                    try {
                        SoftApDialog dialog = new SoftApDialog(request.activityRef.get());
                        dialog.requestId = request.requestCode;
                        dialog.show();
                        this.dialogs.add(dialog);
                    } catch (Exception ignored) {
                        // The dialog could not be shown; nothing to do.
                    }
                } else {
                    WifiService.getInstance().setMode(request.requestCode);
                }
            } else {
                try {
                    Iterator iterator = this.dialogs.iterator();

                    // Removes through the iterator so the list can shrink during the loop, and
                    // dismisses every dialog with the same id. Each dismiss also reaches
                    // onDismiss, which calls requestDismiss with that id again.
                    while (iterator.hasNext()) {
                        SoftApDialog dialog = (SoftApDialog) iterator.next();
                        if (dialog.requestId == msg.arg1) {
                            dialog.dismiss();
                            iterator.remove();
                        }
                    }
                } catch (Exception ignored) {
                    // The dialogs could not be dismissed; nothing to do.
                }
            }

            return true;
        }
    }
}
