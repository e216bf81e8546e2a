/*
 * Shows the directory named by the "path" extra in a read-only file list, titled with the
 * directory name. The activity closes at once when the path is missing or empty. Results from a
 * shared-element return are forwarded to the list fragment.
 */
package com.jalnevo.xshare.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalnevo.xshare.R;

import base.BaseActivity;

import java.io.File;

import app.exchange.FileListFragment;

/**
 * Explorer
 */
public class FileExplorerActivity extends BaseActivity {
    public FileListFragment resourceFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explorer);
        setNavigationStyle(2);
        final String path = getIntent().getStringExtra("path");
        if (TextUtils.isEmpty(path)) {
            finish();
            return;
        }
        // Extras exist here because the non-empty path was read from them.
        Bundle args = getIntent().getExtras();
        args.putBoolean("isReadOnly", true);
        if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.res_frag, FileListFragment.class, args, "INBOX").commit();
        if (null != path) {
            final File root = new File(path);
            // The title is the last path segment, for example "Download" for "/sdcard/Download".
            setTitleText(root.getName());
        }
    }


    @Override
    public void onActivityReenter(int resultCode,
                                  Intent data) {
        super.onActivityReenter(resultCode, data);
        // The fragment is looked up once and cached, then given any OK result with data.
        if (null == resourceFragment) {
            resourceFragment = (FileListFragment) getSupportFragmentManager().findFragmentById(R.id.res_frag);
        }
        if (resultCode == RESULT_OK && data != null && resourceFragment != null) {
            resourceFragment.handleIntent(data);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }
}
