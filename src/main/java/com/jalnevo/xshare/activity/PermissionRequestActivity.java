/*
 * Walks a list of permission items passed in the intent, one item at a time. For each item it asks
 * the system for runtime permissions or, for type-3 items that carry no permission names, for the
 * default SMS role. Each refusal shows an explanation dialog whose confirm button either retries
 * the request or opens the app's settings screen. The shared state field tells the result
 * callbacks, onResume and a Handler poll which stage is active, so requests and the dialog do not
 * overlap. When every item is granted, the activity returns RESULT_OK with the caller's groupRole.
 * A refused mandatory item returns RESULT_CANCELED naming its type.
 */
package com.jalnevo.xshare.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.ActivityCompat;

import com.jalnevo.xshare.R;

import app.util.DefaultSmsChecker;
import app.util.PermissionChecker;
import app.util.PermissionChecker.PermissionItem;
import app.util.StatusBarUtils;

import app.dialog.DialogBuilder;

import java.util.List;

public class PermissionRequestActivity extends Activity implements Handler.Callback {
    public int state; // 1（正在申请权限），2（展示权限说明弹框），0（不显示权限）
    /**
     * Items are requested in the order of this list. It is read from the "items" extra in onCreate
     * and may be null, in which case the activity finishes at once.
     */
    public List<PermissionItem> items;
    /**
     * The item being requested or explained. The dialog, the result callbacks and the poll all
     * read it.
     */
    public PermissionItem currentItem;
    public Dialog dialog;
    /**
     * Message 0 is the re-check poll and message 1 advances to the next item.
     */
    public Handler handler;
    /**
     * Copied from the intent and echoed back in the success result.
     */
    public int groupRole;

    public PermissionRequestActivity() {
    }

    /**
     * Meizu devices get their own security-center action with the package as an extra. All others
     * get the standard app-details screen.
     */
    public static Intent createAppSettingsIntent(Context context) {
        Intent intent;
        if(Build.MANUFACTURER.equalsIgnoreCase("Meizu")) {
            intent = new Intent();
            intent.setAction("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("packageName", context.getPackageName());
        } else {
            intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

    /**
     * Returns true only when shouldShowRequestPermissionRationale is true for every name, so an
     * empty array gives true. A permission the system will no longer prompt for gives false, and
     * the dialog then offers the settings screen instead of a new request.
     */
    public static boolean allGranted(Activity activity, String[] names) {
        for (String name : names)
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, name))
                return false;
        return true;
    }

    private void requestPermissions() {
        PermissionItem item = null;
        // Picks the first item not yet granted. Items with no permission names count only when
        // their type is 3, so other empty items are skipped.
        for (PermissionItem failedPermission : items) {
            if (failedPermission.getPermissions().length != 0) {
                if (!failedPermission.isGranted(this)) {
                    item = failedPermission;
                    break;
                }
            } else if (failedPermission.type == 3) {
                if (!failedPermission.isGranted(this)) {
                    item = failedPermission;
                    break;
                }
            }
        }

        if (item != null) {
            state = 1;
            currentItem = item;
            // Any explanation dialog is closed before the system prompt appears, while the state
            // and dialog fields keep their values.
            Dialog dialog = this.dialog;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (currentItem.getPermissions().length != 0) {
                // Request code 1000 comes back in onRequestPermissionsResult, and 1001 below comes
                // back in onActivityResult.
                ActivityCompat.requestPermissions(this, currentItem.getPermissions(), 1000);
            } else {
                DefaultSmsChecker.requestDefaultSms(this, 1001);
            }
        } else {
            Intent data = new Intent();
            data.putExtra("groupRole", groupRole);
            setResult(RESULT_OK, data);
            finish();
        }

    }

    /**
     * Resets state and stops the poll only when a dialog is actually showing. An already-dismissed
     * dialog leaves both untouched.
     */
    public final void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            state = 0;
            dialog = null;
            handler.removeMessages(0);
        }

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);

        // items is null when onCreate finishes early, so an empty list stands in. The broadcast
        // goes out at most once, and only if a type-7 item is now granted.
        for (PermissionItem item : items != null ? items : java.util.Collections.<PermissionItem>emptyList()) {
            if (item.type == 7 && item.isGranted(this)) {
                PermissionChecker.sendBroadcast("perm.sto.action");
                break;
            }
        }

    }

    public final void showPermissionDialog() {
        dismissDialog();

        // Type-3 items always count as whole, so their dialog retries the role request. For a
        // permission the system still shows a rationale for, this is true and confirm re-requests.
        // For one it no longer prompts, it is false and confirm opens settings.
        final boolean wholeGranted = currentItem.type == 3 ?
                true : allGranted(this, currentItem.getPermissions());
        PermissionRequestActivity.DialogConfig config = new PermissionRequestActivity.DialogConfig();
        config.message = currentItem.getLabel();
        config.positiveRes = !wholeGranted ? R.string.permission_go_setting : R.string.permission_authorization;
        config.listener = new ActionListener() {
            @Override
            public void onCancel() {
                // A mandatory item ends the flow with RESULT_CANCELED and its type under
                // "permission". An optional item is marked granted, and message 0 is sent at once
                // so the handler re-checks it.
                if (!currentItem.isOptional()) {
                    Intent data = new Intent();
                    data.putExtra("permission", currentItem.type);
                    setResult(RESULT_CANCELED, data);
                    PermissionRequestActivity.this.finish();
                } else {
                    currentItem.markGranted();
                    handler.removeMessages(0);
                    handler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onConfirm() {
                if (!wholeGranted) {
                    // If the app-details intent fails, the general settings screen is tried. If
                    // that is missing too, the dialog simply stays.
                    try {
                        Intent intent = createAppSettingsIntent(PermissionRequestActivity.this.getApplicationContext());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PermissionRequestActivity.this.startActivity(intent);
                    } catch (Exception e) {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            PermissionRequestActivity.this.startActivity(intent);
                        } catch (ActivityNotFoundException ignored) {

                        }
                    }

                } else {
                    requestPermissions();
                }
            }
        };
        dialog = config.show(this);
        // Set after show, so resumeRequest re-checks this item when the user comes back from
        // settings.
        state = 2;
    }

    /**
     * In state 2, a now-granted item advances the flow. Otherwise the dialog is rebuilt so its
     * button matches the current rationale answer.
     */
    public final void resumeRequest() {
        if (state > 2) {
            requestPermissions();
        } else if (state == 2) {
            if (currentItem.isGranted(this)) {
                dismissDialog();
                requestPermissions();
            } else {
                showPermissionDialog();
            }
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 0 repeats the resume check and re-posts itself every 1000 ms while state is not
        // 0. onPause removes it.
        if (msg.what == 0) {
            if (state > 2) {
                requestPermissions();
            } else if (state == 2) {
                if (currentItem.isGranted(this)) {
                    dismissDialog();
                    requestPermissions();
                }
            }

            if (state != 0) {
                handler.sendEmptyMessageDelayed(0, 1000L);
            }
        } else if (msg.what == 1) {
            requestPermissions();
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the default SMS role request is handled here. State 1 drops to 0 before the grant
        // is checked.
        if (requestCode == 1001) {
            if (state == 1) {
                state = 0;
            }
            if (currentItem.isGranted(this)) {
                // The 100 ms delay lets this callback return before message 1 starts the next
                // request.
                handler.sendEmptyMessageDelayed(1, 100L);
            } else {
                showPermissionDialog();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT < 26 ) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (Build.VERSION.SDK_INT < 26 ) {
            StatusBarUtils.setStatusBarColorWithWindow(this, null, Color.WHITE);
        }
        handler = new Handler(this);
        items = this.getIntent().getParcelableArrayListExtra("items");
        groupRole = this.getIntent().getIntExtra("groupRole",0);
        if (items != null) {
            requestPermissions();
        } else {
            // No result is set, so the caller sees the default RESULT_CANCELED.
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeMessages(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (state == 1) {
            state = 0;
        }
        // True only for a non-empty array in which every entry is 0 (PERMISSION_GRANTED). For
        // example, [0, -1] shows the dialog, and so does an empty array.
        boolean allGranted = grantResults.length > 0;
        int[] results = grantResults;
        int count = grantResults.length;

        for(int index = 0; index < count; ++index) {
            int granted = results[index];
            if (granted != 0) {
                allGranted = false;
            }
        }

        if (allGranted) {
            handler.sendEmptyMessageDelayed(1, 100L);
        } else {
            showPermissionDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeRequest();
    }

    /**
     * The listener must be set before show, because both buttons call it.
     */
    public static class DialogConfig {
        public int positiveRes;
        public int negativeRes;
        public String message;
        /**
         * When false, the default, the positive button leaves the dialog up while onConfirm runs.
         * The dialog itself is always non-cancelable.
         */
        public boolean cancelable;
        public ActionListener listener;

        public DialogConfig() {
            positiveRes = R.string.dialog_ok;
            negativeRes = R.string.dialog_cancel;
            cancelable = false;
            message = "";
        }

        public Dialog show(Activity activity) {
            DialogBuilder.Builder builder = new DialogBuilder.Builder(activity);
            builder.setTitle(R.string.permission_dialog_prompt);
            builder.setMessage(message);
            builder.setPositiveButton(positiveRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cancelable)
                        dialog.dismiss();
                    listener.onConfirm();
                }
            }).setNegativeButton(negativeRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    listener.onCancel();
                }
            }).setCancelable(false).setCanceledOnTouchOutside(false);
            Dialog dialog = builder.create();
            dialog.show();
            return dialog;
        }
    }

    public interface ActionListener {
        void onCancel();

        void onConfirm();
    }
}
