/*
 * Joins another phone's group after getting its details from a QR scan, then returns them to the
 * caller once a device connects. With scanFirst the scan runs first and permissions are checked
 * afterwards; without it, permissions come first and the scan follows. Either way, joinAp hands a
 * HotspotEntry to the shared WifiService. The WifiService callback shows a retry panel when the
 * group stops, and finishes the screen with the joined group as the "grp" result when a device
 * connects. Leaving the screen any other way stops all WifiService work in onDestroy.
 */
package com.jalnevo.xshare.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APState;

import base.BaseActivity;

import app.core.HotspotEntry;
import app.core.WifiCallback;
import app.core.WifiService;

import device.ConnectedDevice;

import app.link.SequencedItem;

public class JoinAPActivity extends BaseActivity {

    private View            progressImg = null;
    private Animation       rotateAnim = null;

    /**
     * Read from the launching intent. It decides whether the QR scan or the permission check comes
     * first.
     */
    private boolean         scanFirst;
    private APInfo          scannedInfo;
    /**
     * A value of 1 or 2 picks the new-phone or old-phone title. A negative value, as sent by
     * MainActivity.openJoinAp, lets the scanned group type set the title instead.
     */
    private int             groupRole;
    private APInfo          joinedInfo;
    /**
     * Set when the group must outlive this screen: after a device connects, or after
     * handleBackPress has already stopped the service itself.
     */
    private boolean         keepGroupOnExit;
    /**
     * Passed to setAttempts on every join. It starts at 1 and becomes 0 once the group stops, so a
     * retry from the retry panel joins with 0.
     */
    private int             apRole = 1;

    private View            retryLayout;
    private View            animView;

    private final WifiCallback apStateListener = new WifiCallback(){

        @Override
        public void onStateChanged(int code, APState apState, int detail) {
            if(apState == APState.STATE_GROUP_STOPPED){
                apRole = 0;
                showRetryLayout();
            }
            else if(apState == APState.STATE_GROUP_JOINED){
                // Cached because onDeviceConnected returns it as "grp". If a device connects
                // before this state arrives, the result carries null.
                joinedInfo = WifiService.getInstance().getApInfo();
            }
        }

        @Override
        public void onDeviceConnected(ConnectedDevice device) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("grp",joinedInfo);
            setResult(RESULT_OK,resultIntent);
            keepGroupOnExit = true;
            finish();
        }
    };

    private void checkPermissionAndStart(){
        // If checkPermissions returns false, nothing more happens here. onActivityResult picks the
        // flow up again on request code 22136 and follows the same scanFirst branches.
        int neededPermission = scanFirst ? 1 : 9;
        if(APPermissionActivity.checkPermissions(this,22136,neededPermission)){
            if(scanFirst){
                joinAp(scannedInfo);
            }else {
                startScanQr();
            }
        }
    }

    private void startScanQr(){
        Intent intent = new Intent(this,ScanQRActivity.class);
        intent.putExtra("groupRole",groupRole);
        startActivityForResult(intent, 22137);
    }

    private void joinAp(APInfo apInfo){
        HotspotEntry entry = new HotspotEntry(apInfo,true);
        entry.setAttempts(apRole);
        // The task is built and run through the shared WifiService instance. Progress does not
        // come back from this call; it arrives through apStateListener.
        SequencedItem helper = WifiService.getInstance().createTask(entry);
        int lsc = helper.serialId;
        WifiService.getInstance().execute(helper);
    }

    private void showRetryLayout(){
        rotateAnim.cancel();
        retryLayout.setVisibility(View.VISIBLE);
        animView.setVisibility(View.GONE);
        progressImg.setVisibility(View.GONE);
    }

    @Override
    public boolean handleBackPress(){
        // The service is stopped here, and keepGroupOnExit keeps onDestroy from stopping it a
        // second time.
        WifiService.getInstance().stopAll();
        keepGroupOnExit = true;
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 22136 is the permission result. Success resumes the step checkPermissionAndStart would
        // have taken; any other result closes the screen.
        if(requestCode == 22136){
            if(resultCode == RESULT_OK) {
                if(scanFirst) {
                    joinAp(scannedInfo);
                }
                else {
                    startScanQr();
                }
            }
            else{
                finish();
            }
        }
        else if(requestCode == 22137){
           // 22137 is the QR scan started by startScanQr. A cancelled scan, or one with no
           // "ap_res", closes the screen, and onDestroy then stops the service.
           if(resultCode == RESULT_OK){
               APInfo apInfo = (APInfo)data.getSerializableExtra("ap_res");
               scannedInfo = apInfo;
               if(apInfo != null) {
                   // In scan-first mode the permission check still has to run. Otherwise
                   // permissions were already granted before scanning, so the join starts at once.
                   if(scanFirst) {
                       checkPermissionAndStart();
                   }
                   else{
                       joinAp(apInfo);
                   }
                   // Only a caller that passes a negative groupRole gets its title set here. A
                   // scanned group type of 2 shows the old-phone title and 1 the new-phone title;
                   // any other type keeps the join-group title from onCreate.
                   if(groupRole < 0) {
                       if (scannedInfo.mGroupType == 2) {
                           setTitle(R.string.exchange_old_phone);
                       }
                       else if (scannedInfo.mGroupType == 1) {
                           setTitle(R.string.exchange_new_phone);
                       }
                   }
               }
               else {
                   finish();
               }
           }else{
               finish();
           }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_joinap);
        progressImg = findViewById(R.id.progress_img);
        animView = findViewById(R.id.animView);
        // One full turn around the view's centre every 1500 ms, restarting forever until it is
        // cancelled by showRetryLayout or onDestroy.
        rotateAnim = new RotateAnimation(0f, 359f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnim.setDuration(1500);
        rotateAnim.setRepeatMode(Animation.RESTART);
        rotateAnim.setRepeatCount(Animation.INFINITE);
        progressImg.startAnimation(rotateAnim);
        retryLayout = findViewById(R.id.retry_layout);
        // Registered before any scan or join can start, and removed again in onDestroy.
        WifiService.getInstance().addCallback(apStateListener);
        retryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry undoes showRetryLayout and joins the last scanned group again, now with
                // apRole 0.
                retryLayout.setVisibility(View.GONE);
                animView.setVisibility(View.VISIBLE);
                progressImg.setVisibility(View.VISIBLE);
                progressImg.startAnimation(rotateAnim);
                joinAp(scannedInfo);
            }
        });
        scanFirst = getIntent().getBooleanExtra("scanFirst",false);
        groupRole = getIntent().getIntExtra("groupRole", 0);
        if(groupRole == 1){
            setTitle(R.string.exchange_new_phone);
        }
        else if(groupRole == 2){
            setTitle(R.string.exchange_old_phone);
        }
        else{
            setTitle(R.string.title_join_group);
        }
        if(scanFirst){
            startScanQr();
        }
        else {
            checkPermissionAndStart();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rotateAnim.cancel();
        WifiService.getInstance().removeCallback(apStateListener);
        // Unless the group was handed to the caller or already stopped on back, leaving this
        // screen tears down all WifiService work.
        if(!keepGroupOnExit) {
            WifiService.getInstance().stopAll();
        }
    }

}
