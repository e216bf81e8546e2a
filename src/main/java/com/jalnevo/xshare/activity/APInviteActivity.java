/*
 * Shows the details another device needs to connect to this one, in one of two modes picked by the
 * "wlan" intent extra. In the default mode it registers groupListener with the WifiService
 * singleton and passes through APPermissionActivity.checkPermissions, then createGroup sends a
 * request. State events whose serial id matches that request fill in the SSID, passphrase, address
 * with port and a QR code. In wlan mode a broadcast receiver for network state changes fills the
 * same views from the current Wi-Fi connection instead. onDestroy undoes whichever registration
 * onCreate made, and in the default mode also calls stopAll on the service.
 */
package com.jalnevo.xshare.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APState;

import app.util.QrUtils;

import base.BaseActivity;

import app.core.ApConfig;
import app.core.TetherUtils;
import app.core.WifiCallback;
import app.core.WifiService;
import app.link.SequencedItem;
import app.wifi.WifiUtils;

import app.link.PortConfig;

public class APInviteActivity extends BaseActivity {

    /**
     * Serial id of the request made by createGroup. Until createGroup runs it stays 0, so only
     * events with serial 0 get through the listener.
     */
    public int groupId;
    /**
     * Width and height in pixels of every QR bitmap, read once in onCreate.
     */
    public int qrSize;

    /**
     * Set once in onCreate from the "wlan" extra; it picks the layout, the listener that is
     * registered and the cleanup that onDestroy runs.
     */
    public boolean wlanMode;
    public WifiCallback groupListener = new WifiCallback() {
        @Override
        public void onStateChanged(int serialId, APState state, int errCode) {
            // The service is shared, so events for any other request are dropped here.
            if (APInviteActivity.this.groupId != serialId) {
                return;
            }

            if (state == APState.STATE_GROUP_STARTED) {
                updateApState(true);
            } else if (state == APState.STATE_GROUP_CANCELLED || state == APState.STATE_GROUP_STOPPED) {
                updateApState(false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wlanMode = getIntent().getBooleanExtra("wlan", false);
        if (wlanMode) {
            setContentView(R.layout.activity_invite_wlan);
            setTitle(R.string.invite_wlan_title);
        } else {
            setContentView(R.layout.activity_invite_ap);
            setTitle(R.string.invite_ap_title);
        }

        setNavigationStyle(2);

        qrSize = getResources().getDimensionPixelSize(R.dimen.invite_qr_size);

        if (wlanMode) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(wifiReceiver, intentFilter);
        } else {
            // Registered before createGroup sends the request, so the listener is already in place
            // for that request's events.
            WifiService.getInstance().addCallback(groupListener);

            // If something is unmet, checkPermissions starts APPermissionActivity for request code
            // 22136 and returns false; creating the group then waits for onActivityResult.
            if (APPermissionActivity.checkPermissions(this, 22136, 2)) {
                createGroup();
            }
        }
    }

    public BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A missing NetworkInfo extra is treated the same as being disconnected.
                if (wifiInfo != null && wifiInfo.isConnected()) {
                    updateWlanState(true);
                } else {
                    updateWlanState(false);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Mirrors the branch taken in onCreate, so each registration is undone exactly once.
        if (!wlanMode) {
            WifiService.getInstance().removeCallback(groupListener);
            WifiService.getInstance().stopAll();
        } else {
            unregisterReceiver(wifiReceiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK closes the screen, because no group can be created
        // without the requirements.
        if (requestCode == 22136) {
            if (resultCode == RESULT_OK) {
                createGroup();
            } else {
                finish();
            }
        }
    }

    public final void createGroup() {
        ApConfig cfg = new ApConfig();
        cfg.setPriority(3);
        cfg.setSsid("12345678");
        cfg.setConnectionType(2);

        cfg.setSecured(TetherUtils.isHotspotProvisioned(this));

        // The serial id is stored before execute, so groupListener can match the events this
        // request produces.
        SequencedItem item = WifiService.getInstance().createRequest(cfg);
        groupId = item.serialId;

        WifiService.getInstance().execute(item);
    }

    @Override
    public boolean isStandalone() {
        return true;
    }

    public void updateApState(boolean success) {
        APInfo apInfo = WifiService.getInstance().getApInfo();
        // A success event that arrives while getApInfo returns null still shows the failure text.
        if (success && apInfo != null) {
            TextView tvSsid = findViewById(R.id.tv_ssid);
            TextView tvPwd = findViewById(R.id.tv_password);

            tvSsid.setText(apInfo.mOwnerSSID);
            tvPwd.setText(apInfo.mPassphrase);

            // Fall back to the default group owner address when none is reported
            String address = TextUtils.isEmpty(apInfo.mOwnerIpAddress) ?
                    apInfo.isWifiDirect() ? "192.168.49.1" : "192.168.43.1"
                    : apInfo.mOwnerIpAddress;

            TextView tvAddress = findViewById(R.id.tv_step2_ip);
            tvAddress.setText(address + ":" + PortConfig.getPort());

            ImageView qrCode = findViewById(R.id.iv_code);
            // The QR code carries the address alone, without the port.
            qrCode.setImageBitmap(QrUtils.createBitmap(address, qrSize, qrSize, null));
        } else {
            // Only the SSID line is overwritten; the other views keep whatever they showed before.
            TextView tv = findViewById(R.id.tv_ssid);
            tv.setText(R.string.invite_ap_fail);
        }
    }

    public void updateWlanState(boolean success) {
        if (success) {
            TextView tvSsid = findViewById(R.id.tv_ssid);
            String ssid = WifiUtils.getCurrentSsid();
            // An empty SSID, or the placeholder "<unknown ssid>", is shown as generic connected
            // text.
            if (TextUtils.isEmpty(ssid) || ssid.equals("<unknown ssid>")) {
                tvSsid.setText(R.string.invite_wlan_connected);
            } else {
                tvSsid.setText(ssid);
            }

            TextView tvAddress = findViewById(R.id.tv_step2_ip);
            String address = WifiUtils.getIpAddress()
                    + ":" + PortConfig.getPort();
            tvAddress.setText(address);

            ImageView qrCode = findViewById(R.id.iv_code);
            // In this mode the QR code encodes the same "ip:port" string that the text view shows.
            qrCode.setImageBitmap(QrUtils.createBitmap(address, qrSize, qrSize, null));
        } else {
            TextView tv = findViewById(R.id.tv_ssid);
            tv.setText(R.string.invite_wlan_disconnect);

            TextView tvInvalidIP = findViewById(R.id.tv_step2_ip);
            // Placeholder shown while there is no connection, and the QR image is cleared.
            tvInvalidIP.setText("---.---.---.---:----");

            ImageView qrCode = findViewById(R.id.iv_code);
            qrCode.setImageBitmap(null);
        }
    }
}
