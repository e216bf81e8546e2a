/*
 * Shows the received-files list in a screen with back navigation. Back presses go to the fragments
 * through FragmentBackHandler first. Results from a shared-element return are forwarded to the
 * list fragment, which is looked up from the container on first use.
 */
package com.jalnevo.xshare.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalnevo.xshare.R;

import app.util.FragmentBackHandler;

import base.BaseActivity;

import app.exchange.FileListFragment;

/**
 * Inbox screen; the history button opens HistoryActivity.
 */
public class InboxActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Cached on first use in onActivityReenter rather than kept from onCreate.
     */
    public FileListFragment resourceFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        setNavigationStyle(2);
        // Added once; after recreation the fragment manager restores it.
        if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.res_frag, FileListFragment.class, null, "INBOX").commit();
        setTitle(R.string.trans_inbox);
        findViewById(R.id.history).setOnClickListener(this);
    }

    @Override
    public boolean hasBackNavigation() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The default back runs only when no fragment handled the press.
        boolean handled = FragmentBackHandler.handleActivityBack(this);
        if (handled) {
            return;
        }
        super.onBackPressed();
    }



    @Override
    public void onActivityReenter(int resultCode,
                                  Intent data) {
        super.onActivityReenter(resultCode, data);
        if (null == resourceFragment) {
            resourceFragment = (FileListFragment) getSupportFragmentManager().findFragmentById(R.id.res_frag);

        }
        // Only an OK result with data is passed on, and only once the fragment has been found in
        // the container.
        if (resultCode == RESULT_OK && data != null && resourceFragment != null) {
            resourceFragment.handleIntent(data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this,HistoryActivity.class);
        startActivity(intent);
    }
}
