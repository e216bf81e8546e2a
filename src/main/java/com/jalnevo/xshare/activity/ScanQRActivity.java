/*
 * Finds an access point to join, either by scanning a QR code or by picking one from the Wi-Fi
 * scan list. Either path returns the chosen APInfo under "ap_res" with RESULT_OK. The groupRole
 * extra sets targetType, which filters the list and rejects QR codes of the wrong group type. The
 * camera starts only after a permission check in onStart, which request 30864 can retry through
 * onActivityResult. The stopped flag keeps a late start from running after onStop.
 */
package com.jalnevo.xshare.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.qrcode.core.BarcodeType;
import com.jalnevo.qrcode.zbar.ZBarView;
import com.jalnevo.xshare.R;
import com.jalnevo.xshare.kp.APInfo;

import scan.ScanDelegate;

import app.util.ApLinks;
import app.util.PermissionChecker;

import base.BaseActivity;

import app.dialog.DialogBuilder;

import app.core.WifiCallback;
import app.core.WifiService;

import app.holder.ItemViewHolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ScanQRActivity extends BaseActivity implements ScanDelegate.Callback {

    public static final String TAG = ScanQRActivity.class.getName();

    public ZBarView zbarView;
    public DeviceAdapter adapter;
    public TextView titleText;
    /**
     * Set in onStop and cleared in onStart. The delayed camera start checks it.
     */
    public boolean stopped = false;
    public int groupRole;
    /**
     * The group type an access point must have to be listed or accepted.
     */
    public int targetType;

    public final WifiCallback apCallback = new WifiCallback() {
        @Override
        public void onScanResults(List<APInfo> infolist) {
            // A negative groupRole lists every result. Any other value, including the default 0,
            // keeps only access points whose mGroupType equals targetType. For example, groupRole
            // 2 lists only type-2 entries.
            if (groupRole<0)
                updateList(infolist);
            else {
                List<APInfo> newList = new LinkedList<>();
                for (APInfo apInfo : infolist) {
                    if (apInfo.mGroupType == targetType)
                        newList.add(apInfo);
                }
                updateList(newList);
            }
        }
    };

    /**
     * 点击事件--点击返回按钮关闭页面
     */
    public View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bar_back_btn:
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scanqrcode);

        // find viewById 通过id请求一个view
        View backBtn = findViewById(R.id.bar_back_btn);
        // 设置View的点击监听
        backBtn.setOnClickListener(backClickListener);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        adapter = new DeviceAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        titleText = findViewById(R.id.ble_title);

        zbarView = findViewById(R.id.zbarview);

        // Set the scan handling delegate
        zbarView.setDelegate(this);

        // Scan QR codes only.
        zbarView.setBarcodeType(BarcodeType.ONLY_QR_CODE, null);

        zbarView.getScanBoxView().setShowLocationPoint(false);

        // A missing extra gives 0, which leads to the join-group title and a targetType of 0.
        groupRole = getIntent().getIntExtra("groupRole", 0);
        targetType = 0; // 任意AP

        if (groupRole == 2) {
            targetType = 2;
            setTitle(R.string.exchange_old_phone);
        } else if (groupRole == 1) {
            targetType = 1;
            setTitle(R.string.exchange_new_phone);
        } else {
            setTitle(R.string.title_join_group);
        }

        // The callback is registered only when Wi-Fi is supported, but onDestroy removes it either
        // way.
        if (WifiService.isWifiSupported()) {
            WifiService.getInstance().addCallback(apCallback);
            WifiService.getInstance().resetConnection();
        }
    }

    @Override
    public void onDestroy() {
        zbarView.release();

        super.onDestroy();

        // The camera is released first. The callback is then removed and a scan started on the
        // shared service once this screen is gone.
        WifiService.getInstance().removeCallback(apCallback);
        WifiService.getInstance().startScan();
    }

    @Override
    public void onStart() {
        super.onStart();

        stopped = false;
        // The 30 ms delay runs after onStart returns. If onStop has happened by then, nothing
        // starts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!stopped) {
                    PermissionChecker checker = new PermissionChecker();
                    checker.addItem(6, getString(R.string.camera_qr_prompt));
                    // When requestIfNeeded returns true, scanning starts at once. Otherwise the
                    // result for request 30864 starts the camera and the scan in onActivityResult.
                    if (checker.requestIfNeeded(ScanQRActivity.this, 30864))
                        zbarView.startScan();
                }
            }
        }, 30);
    }

    @Override
    public void onStop() {
        stopped = true;

        zbarView.stopCamera();

        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK answer starts the camera, and any other answer leaves it off.
        if (requestCode == 30864 && resultCode == Activity.RESULT_OK) {
            zbarView.startCamera();
            zbarView.startScan();
        }
    }

    @Override
    public void onCameraError() {
        Log.e(TAG, "打开相机出错");
    }

    @Override
    public void onScanStateChanged(boolean open) {

    }

    public final void vibrate() {
        Vibrator vibrator = (Vibrator) this.getSystemService(this.VIBRATOR_SERVICE);
        // A 200 ms pulse is given for every result, including empty ones.
        vibrator.vibrate(200);

    }

    @Override
    public void onScanResult(String result) {
        vibrate();
        if (TextUtils.isEmpty(result)) {
            return;
        }

        // A string that does not parse to an APInfo is ignored.
        APInfo info = ApLinks.parseApInfo(result);

        if (info != null) {
            // An accepted code stops the scan and the camera before returning. A wrong group type
            // pauses the scan and explains which phone's code is expected. The scan resumes on any
            // dismissal, including a tap outside.
            if (groupRole < 0 || targetType == info.mGroupType) {
                zbarView.stopScan();
                zbarView.stopCamera();
                returnResult(info);
            } else {
                zbarView.pauseScan();
                DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
                if (targetType == 2) {
                    builder.setMessage(getString(R.string.error_qrcode_oldphone));
                } else if (targetType == 1) {
                    builder.setMessage(getString(R.string.error_qrcode_newphone));
                } else {
                    builder.setMessage(getString(R.string.error_qrcode_normal));
                }
                builder.setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .setTitle(R.string.error_qrcode_title)
                        .setPositiveButton(R.string.quit_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        zbarView.resumeScan();
                                    }
                                })
                        .create().show();
            }
        }
    }

    @Override
    public boolean handleBackPress() {
        // Only records a canceled result, so the caller gets no AP. The returned true goes to
        // BaseActivity's back handling.
        setResult(Activity.RESULT_CANCELED);
        return true;
    }

    public final void updateList(List<APInfo> infolist) {
        // An empty filtered list shows the searching text.
        titleText.setText(infolist.size() > 0 ? R.string.found_device : R.string.ble_searching);
        this.adapter.setItems(infolist);
    }

    public final void returnResult(APInfo info) {
        Intent data = new Intent();
        data.putExtra("ap_res", info);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * An inner class, so binding can use the activity's getString and returnResult.
     */
    public class DeviceAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        public List<APInfo> items = new ArrayList<>();
        public Context context;

        public DeviceAdapter(Context context) {
            this.context = context;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.item_ble, parent, false);
            return new ItemViewHolder(contentView);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int postion) {
            final APInfo info = items.get(postion);
            // Each row shows the owner display name through the auth_code format string. Its link
            // button returns that AP at once.
            holder.setText(R.id.name, getString(R.string.auth_code, info.mOwnerDisplayName));

            holder.findViewById(R.id.link_btn).setOnClickListener(
                    v -> this.onLinkClicked(info, v));
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Copies into the adapter's own cleared list, so later changes to the caller's list do not
         * reach the view. Then all rows are redrawn.
         */
        public void setItems(List<APInfo> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        private void onLinkClicked(APInfo info, View v) {
            returnResult(info);
        }
    }

}
