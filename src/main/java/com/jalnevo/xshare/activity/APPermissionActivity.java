/*
 * Walks the user through the system requirements for a sharing feature and reports back whether
 * they may continue. Callers use checkPermissions, which builds an ordered list of PermissionType
 * entries from a bit set and starts this activity for a result only when an entry is unmet. The
 * activity rebuilds that list from the "type" extra and shows one PermissionItem row for each
 * unmet entry. While resumed, and after permission results, it re-checks every row every two
 * seconds. When no required row is unmet it sets RESULT_OK, asking the user first if an optional
 * row is still unmet. PermissionInfo supplies each row's text and icon.
 */
package com.jalnevo.xshare.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnevo.xshare.R;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import app.util.BluetoothUtils;
import app.util.PermissionChecker;
import app.util.OsVersion;

import base.BaseActivity;

import java.util.LinkedList;
import java.util.List;

import app.dialog.DialogBuilder;

import app.core.CapabilityFlags;
import app.core.TetherUtils;
import app.wifi.WifiUtils;

public class APPermissionActivity extends BaseActivity implements Handler.Callback {

    /**
     * Rows only for entries that were unmet in onCreate, kept in buildPermissionList order; a row
     * stays in the list after it is met and only changes its display.
     */
    public List<PermissionItem> items;

    public ScrollView scrollView;
    public View nextButton;

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread where the row views can be
     * changed.
     */
    public Handler handler;

    /**
     * Stops at the first unmet requirement and starts this activity for a result. The flags are
     * passed along as the "type" extra.
     */
    public static boolean checkPermissions(Activity activity, int requestCode, int flags) {
        // The list always contains the VPN entry, and optional entries count here as well, so an
        // active VPN alone is enough to open this screen.
        for (APPermissionActivity.PermissionType p : APPermissionActivity.buildPermissionList(flags)) {
            if (!p.isGranted(activity)) {
                Intent intent = new Intent(activity, APPermissionActivity.class);
                intent.putExtra("type", flags);
                activity.startActivityForResult(intent, requestCode);

                return false;
            }
        }

        return true;
    }

    /**
     * Bits 1, 2 and 4 merge capability sets, and the set decides which entries are added; bit 8
     * adds Bluetooth, and bit 1 also adds the Wi-Fi assistant entry. For example, flags 2 merges
     * only getFlagsForMode(2), giving storage (unless the device is flagged unsupported),
     * whichever capability-driven entries apply, and VPN, but no Bluetooth or Wi-Fi assistant
     * entry.
     */
    public static List<PermissionType> buildPermissionList(int flags) {
        List<PermissionType> permissions = new LinkedList<>();
        // Starts with no flags set; each merge below adds to it.
        CapabilityFlags caps = new CapabilityFlags(0);

        if ((flags & 1) == 1) {
            caps.merge(CapabilityFlags.getFlagsForTether(1));
        }

        if ((flags & 2) == 2) {
            caps.merge(CapabilityFlags.getFlagsForMode(2));
        }

        if ((flags & 4) == 4) {
            caps.merge(CapabilityFlags.getLegacyFlags());
        }

        if (!OsVersion.isUnsupportedDevice()) {
            permissions.add(new PermissionType(TYPE_STORAGE));
        }

        // The order of these checks sets the order of rows on screen and which unmet entry
        // checkPermissions finds first.
        if (caps.hasFlag8()) {
            permissions.add(new PermissionType(TYPE_WIFI_OPEN));
        }

        if (caps.hasFlag16()) {
            permissions.add(new PermissionType(TYPE_HOTSPOT_CLOSED));
        }

        if (caps.hasFlag1()) {
            permissions.add(new PermissionType(TYPE_LOCATION_DENIED));
        }

        if (caps.hasFlag4()) {
            permissions.add(new PermissionType(TYPE_GPS_STATE));
        }

        if (caps.hasFlag2()) {
            permissions.add(new PermissionType(TYPE_WRITE_SETTING_DENIED));
        }

        // Added for every flag value.
        permissions.add(new PermissionType(TYPE_VPN_STATE));

        if ((flags & 8) == 8) {
            permissions.add(new PermissionType(TYPE_BLUETOOTH_CLOSED));
        }

        if ((flags & 1) == 1) {
            permissions.add(new PermissionType(TYPE_WIFI_ASSISTANT));
        }

        return permissions;
    }

    @Override
    public void finish() {
        super.finish();

        // Only rows for entries that were unmet at creation exist, so the broadcast is sent only
        // when storage access was missing at start and has been granted since. The break sends it
        // at most once.
        for (PermissionItem item : items) {
            if (item.permission.type == TYPE_STORAGE && item.permission.isGranted(this)) {
                PermissionChecker.sendBroadcast("perm.sto.action");
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_fragment);

        // checkPermissions writes the flags as "type"; without it 0xff sets all four bits.
        int typeFlags = getIntent().getIntExtra("type", 0xff);
        scrollView = findViewById(R.id.scrollView);

        LinearLayout contentView = findViewById(R.id.scrollView_child);
        nextButton = findViewById(R.id.next_btn);

        items = new LinkedList<>();
        // Entries already met at creation get no row and are not checked again in this activity.
        for (APPermissionActivity.PermissionType p : APPermissionActivity.buildPermissionList(typeFlags)) {
            if (!p.isGranted(this)) {
                View itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.permission_item, null);
                contentView.addView(itemView);

                items.add(new PermissionItem(this, itemView, p));
            }
        }

        handler = new Handler(Looper.getMainLooper(), this);

        // Everything is already met, so success is reported at once.
        if (items.size() == 0) {
            setResult(RESULT_OK, new Intent());
            finish();
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAll();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing every pending message stops the polling loop while the screen is in the
        // background; onResume starts it again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as when a request is interrupted, only triggers a refresh.
        if (grantResults.length == 0) {
            refreshItems();
            return;
        }

        // Only the first result is checked. A denial where no rationale should be shown means the
        // system will not ask again, so the user is sent to the app's settings screen instead.
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            Intent dialogActivity = PermissionRequestActivity.createAppSettingsIntent(getApplicationContext());
            dialogActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(dialogActivity);
        }

        refreshItems();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshItems();
        // Starts the two-second polling chain. onPause clears the queue, so only one chain runs at
        // a time.
        handler.sendEmptyMessageDelayed(0, 2000);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each message schedules the next before refreshing, so polling repeats every 2000 ms
        // until onPause.
        handler.sendEmptyMessageDelayed(0, 2000);
        refreshItems();

        return true;
    }

    public final void refreshItems() {
        for (PermissionItem item : items) {
            // Each row checks its state again and redraws only if the state changed.
            item.update(this);
        }
    }

    /**
     * Rows are scanned in list order, and the first unmet required row stops the scan, scrolls to
     * that row, shakes it and toasts its title. For example, with rows [storage met, VPN unmet,
     * location unmet], VPN is kept as the first optional miss, then location stops the scan and no
     * dialog appears. With no required miss, the first optional miss is named in a warning; with
     * no miss at all, the result is RESULT_OK.
     */
    public final void checkAll() {
        PermissionItem emptyItem = null;
        for (PermissionItem item : items) {
            // The row is refreshed first, so the check uses the current state and not the last
            // poll.
            item.update(this);

            if (!PermissionItem.isGranted(item)) {
                if (item.permission.isOptional()) {
                    if (emptyItem == null) {
                        emptyItem = item;
                    }
                } else {
                    scrollView.smoothScrollTo(0, item.getItemTop());
                    item.playShake(this);
                    Toast.makeText(this, item.resources.titleRes, Toast.LENGTH_SHORT). show();

                    return;
                }
            }
        }

        if (emptyItem != null) {
            showOptionalWarning(getString(R.string.permission_optional_warn,
                    getString(emptyItem.resources.titleRes)));
        } else {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * The positive button accepts and reports RESULT_OK; the negative button only dismisses the
     * dialog and leaves the user on this screen.
     */
    public final void showOptionalWarning(String warning) {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
        builder.setTitle(R.string.permission_dialog_prompt);
        builder.setMessage(warning);

        builder.setPositiveButton(R.string.next_step, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });

        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(true);

        builder.create().show();
    }

    /**
     * Type codes shared by PermissionType, PermissionInfo, finish and the list builder; the values
     * serve only to tell the types apart.
     */
    static final int TYPE_LOCATION_DENIED = 1;
    static final int TYPE_GPS_STATE = 2;
    static final int TYPE_WIFI_OPEN = 3;
    static final int TYPE_WRITE_SETTING_DENIED = 4;
    static final int TYPE_HOTSPOT_CLOSED = 5;
    static final int TYPE_BLUETOOTH_CLOSED = 6;
    static final int TYPE_WIFI_ASSISTANT = 7;
    static final int TYPE_VPN_STATE = 8;
    static final int TYPE_STORAGE = 9;

    public static class PermissionType {
        public int type;

        public PermissionType(int type) {
            this.type = type;
        }

        public boolean isOptional() {
            // Unmet optional entries never block checkAll; they only lead to the warning dialog.
            return type == TYPE_WIFI_ASSISTANT || type == TYPE_BLUETOOTH_CLOSED || type == TYPE_VPN_STATE;
        }

        /**
         * For state types, "granted" means the device is in the state the feature needs: for the
         * hotspot and VPN types that means off or absent. Any code not listed counts as met.
         */
        public boolean isGranted(Context context) {
            if (type == TYPE_LOCATION_DENIED) {
                return ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            } else if (type == TYPE_GPS_STATE) {
                return TetherUtils.isLocationEnabled();
            } else if (type == TYPE_WIFI_OPEN) {
                return WifiUtils.isWifiEnabled();
            } else if (type == TYPE_WRITE_SETTING_DENIED) {
                return TetherUtils.canWriteSettings();
            } else if (type == TYPE_HOTSPOT_CLOSED) {
                return !WifiUtils.isApEnabled();
            } else if (type == TYPE_BLUETOOTH_CLOSED) {
                return BluetoothUtils.isBluetoothEnabled();
            } else if (type == TYPE_WIFI_ASSISTANT) {
                // A setting that is missing reads as 0, so it counts as met.
                return Settings.System.getInt(context.getContentResolver(), "wifi_assistant", 0) != 1;
            } else if (type == TYPE_VPN_STATE) {
                return !TetherUtils.hasVpnInterface();
            } else if (type == TYPE_STORAGE) {
                return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
            }

            return true;
        }

        /**
         * Each type either asks for a runtime permission with request code 1000, which
         * onRequestPermissionsResult handles without checking the code, or opens a settings
         * screen. Bluetooth is switched on through BluetoothUtils instead. Any exception falls
         * back to the main settings screen, and a failure there is ignored.
         */
        public void request(Activity activity) {
            try {
                if (type == TYPE_LOCATION_DENIED) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 1000);
                } else if (type == TYPE_GPS_STATE) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } else if (type == TYPE_WIFI_OPEN) {
                    Intent intent = TetherUtils.getWifiSettingsIntent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } else if (type == TYPE_WRITE_SETTING_DENIED) {
                    Intent intent = TetherUtils.getWriteSettingsIntent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } else if (type == TYPE_HOTSPOT_CLOSED) {
                    Intent intent = new Intent();
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_MAIN);
                    // An explicit component in the system Settings app; if the device lacks it,
                    // startActivity throws and the catch below opens the main settings screen.
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
                    activity.startActivity(intent);
                } else if (type == TYPE_BLUETOOTH_CLOSED) {
                    BluetoothUtils.enableBluetoothAsync();
                } else if (type == TYPE_WIFI_ASSISTANT) {
                    activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                } else if (type == TYPE_VPN_STATE) {
                    Intent intent = new Intent();
                    // Below API 24 this falls back to the main settings screen.
                    if (Build.VERSION.SDK_INT >= 24) {
                        intent.setAction(Settings.ACTION_VPN_SETTINGS);
                    } else {
                        intent.setAction(Settings.ACTION_SETTINGS);
                    }

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } else if (type == TYPE_STORAGE) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1000);
                }
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ignore) { }
            }
        }
    }

    public static class PermissionInfo {
        public int iconRes;
        public int titleRes;
        public int tipsRes;
        public int buttonRes;

        /**
         * Fills four resource ids for each known type; any other code leaves all four at 0.
         */
        public static PermissionInfo forType(int type) {
            final PermissionInfo info = new PermissionInfo();

            if (type == TYPE_LOCATION_DENIED) {
                info.titleRes = R.string.perm_loc_title;
                info.tipsRes = R.string.perm_loc_tips;
                info.buttonRes = R.string.perm_btn_grant;
                info.iconRes = R.drawable.perm_loc_on;
            } else if (type == TYPE_GPS_STATE) {
                info.titleRes = R.string.perm_gps_title;
                info.tipsRes = R.string.perm_gps_tips;
                info.buttonRes = R.string.perm_btn_set;
                info.iconRes = R.drawable.perm_loc_on;
            } else if (type == TYPE_WIFI_OPEN) {
                info.titleRes = R.string.perm_wifi_title;
                info.tipsRes = R.string.perm_wifi_tips;
                info.buttonRes = R.string.perm_btn_open;
                info.iconRes = R.drawable.perm_wifi_open;
            } else if (type == TYPE_WRITE_SETTING_DENIED) {
                info.titleRes = R.string.perm_ws_title;
                info.tipsRes = R.string.perm_ws_tips;
                info.buttonRes = R.string.perm_btn_set;
                info.iconRes = R.drawable.perm_setting;
            } else if (type == TYPE_HOTSPOT_CLOSED) {
                info.titleRes = R.string.perm_hs_title;
                info.tipsRes = R.string.perm_hs_tips;
                info.buttonRes = R.string.perm_btn_set;
                info.iconRes = R.drawable.perm_hotspot_close;
            } else if (type == TYPE_WIFI_ASSISTANT) {
                info.titleRes = R.string.perm_wa_title;
                info.tipsRes = R.string.perm_wa_tips;
                info.buttonRes = R.string.perm_btn_set;
                info.iconRes = R.drawable.perm_wifi_open;
            } else if (type == TYPE_BLUETOOTH_CLOSED) {
                info.titleRes = R.string.perm_bt_title;
                info.tipsRes = R.string.perm_bt_tips;
                info.buttonRes = R.string.perm_btn_open;
                info.iconRes = R.drawable.perm_bt_open;
            } else if (type == TYPE_STORAGE) {
                info.titleRes = R.string.perm_sdcard_title;
                info.tipsRes = R.string.perm_sdcard_tips;
                info.buttonRes = R.string.perm_btn_grant;
                info.iconRes = R.drawable.perm_sdcard;
            } else if (type == TYPE_VPN_STATE) {
                info.titleRes = R.string.perm_vpn_title;
                info.tipsRes = R.string.perm_vpn_tips;
                info.buttonRes = R.string.perm_btn_grant;
                info.iconRes = R.drawable.perm_vpn;
            }

            return info;
        }
    }

    /**
     * One on-screen row. It owns its views and keeps a cached granted state plus whether its tip
     * is expanded.
     */
    public static class PermissionItem implements View.OnClickListener {

        public final View itemView;
        public final View actionLayout;
        public final ImageView iconView;
        public final TextView titleView;
        public final ImageView indicatorView;
        public final ImageView okView;
        public final TextView actionButton;
        public final TextView tipView;

        /**
         * Changed only by update. expanded is true while the tip is visible.
         */
        public boolean granted;
        public boolean expanded;
        public PermissionType permission;
        public PermissionInfo resources;

        public PermissionItem(final Activity activity, View itemView, PermissionType type) {
            this.itemView = itemView;

            iconView = itemView.findViewById(R.id.perm_icon);
            titleView = itemView.findViewById(R.id.perm_title);
            indicatorView = itemView.findViewById(R.id.perm_ind);
            okView = itemView.findViewById(R.id.perm_act_ok);
            actionButton = itemView.findViewById(R.id.perm_act_btn);
            tipView = itemView.findViewById(R.id.perm_tip_2);

            resources = PermissionInfo.forType(type.type);
            actionLayout = itemView.findViewById(R.id.perm_action);

            permission = type;
            actionButton.setText(resources.buttonRes);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The outcome is not read here; the next refresh or poll picks it up.
                    permission.request(activity);
                }
            });

            if (permission.isOptional()) {
                // Optional rows get a different background and text colour so they stand apart
                // from required ones.
                actionButton.setBackgroundResource(R.drawable.qz_cu2);
                actionButton.setTextColor(0xFFFB8C00);
            }

            tipView.setText(resources.tipsRes);
            titleView.setText(resources.titleRes);
            iconView.setImageResource(resources.iconRes);

            itemView.findViewById(R.id.perm_content).setOnClickListener(this);
            tipView.setOnClickListener(this);

            // Rows are created only for unmet entries, so starting at false matches the real
            // state, and the first update redraws only if it has changed since.
            granted = false;
            updateViews();
        }

        /**
         * Also resets expanded: a met row collapses its tip and an unmet row shows it.
         */
        public void updateViews() {
            if (granted) {
                actionButton.setVisibility(View.GONE);
                okView.setVisibility(View.VISIBLE);
                tipView.setVisibility(View.GONE);
                indicatorView.setImageResource(R.drawable.perm_up_arr);
                expanded = false;
            } else {
                actionButton.setVisibility(View.VISIBLE);
                okView.setVisibility(View.GONE);
                tipView.setVisibility(View.VISIBLE);
                indicatorView.setImageResource(R.drawable.perm_down_arr);
                expanded = true;
            }
        }

        public void playShake(Context context) {
            this.actionLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
        }

        public static boolean isGranted(PermissionItem item) {
            return item.granted;
        }

        @Override
        public void onClick(View v) {
            // Tapping the row content or the tip toggles the tip, whether or not the row is met.
            expanded = !expanded;
            if (!expanded) {
                tipView.setVisibility(View.GONE);
                indicatorView.setImageResource(R.drawable.perm_up_arr);
            } else {
                tipView.setVisibility(View.VISIBLE);
                indicatorView.setImageResource(R.drawable.perm_down_arr);
            }
        }

        public int getItemTop() {
            // The offset is relative to the scroll view's child layout, so it can be passed
            // straight to smoothScrollTo.
            return this.itemView.getTop();
        }

        public void update(Context context) {
            boolean g = permission.isGranted(context);
            // Redrawing only on change keeps an expansion the user toggled from being reset by
            // every two-second poll.
            if (g != granted) {
                granted = g;
                updateViews();
            }
        }
    }
}
