/*
 * Shows the local device's display name and a list of items handled in onClick: the storage path
 * screen, the policy and service pages in WebviewActivity, the update check and the invite screen.
 */
package com.jalnevo.xshare.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalnevo.xshare.R;

import base.BaseActivity;

import app.core.WifiService;

import startup.AppInitializer;

/**
 * MoreActivity, app相关共功能:
 * 1.边缘交换路径设置;
 * 2.服务条款
 * 3.隐私政策
 * 4.检查更新
 * 5.邀请朋友
 */
public class MoreActivity extends BaseActivity implements View.OnClickListener {

    private void init() {
        //show user name;
        String nickName = WifiService.getInstance().getDefaultDevice().getProfile().getDisplayName();
        TextView userTv = findViewById(R.id.user_name_tv);
        userTv.setText(getString(R.string.group_info_nick, nickName));
        //边缘交换路径设置，帮助，条款，检查更新
        findViewById(R.id.store_path_item).setOnClickListener(this);
        findViewById(R.id.help_item).setOnClickListener(this);
        findViewById(R.id.service_item).setOnClickListener(this);
        findViewById(R.id.privacy_item).setOnClickListener(this);
        findViewById(R.id.check_new_version).setOnClickListener(this);
        findViewById(R.id.about_us_item).setOnClickListener(this);
        findViewById(R.id.invite_friends).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.store_path_item:
                // goto sp activity
                intent = new Intent(this, StorePathActivity.class);
                startActivity(intent);
                break;
            // Both legal pages use WebviewActivity and differ only in their url extra.
            case R.id.privacy_item: {
                // goto pp webview
                intent = new Intent(this, WebviewActivity.class);
                intent.putExtra("url", "https://legal.example/app/s/policy.html");
                startActivity(intent);
            }
            break;
            case R.id.service_item:
                intent = new Intent(this, WebviewActivity.class);
                intent.putExtra("url", "https://legal.example/app/s/service.html");
                startActivity(intent);
                break;

            case R.id.check_new_version:
                //flow of check update;
                AppInitializer.checkUpdate(this);
                break;
            case R.id.invite_friends:
                intent = new Intent(this, InviteActivity.class);
                startActivity(intent);
                // This screen finishes after opening the invite screen, so backing out of
                // InviteActivity does not return here.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        setTitle(R.string.activity_more);
        init();
    }
}
