/*
 * Hosts the transfer history fragment in a screen with back navigation. Back presses are offered
 * to the fragments through FragmentBackHandler first, and the default back runs only when none
 * handles it.
 */
package com.jalnevo.xshare.activity;

import android.os.Bundle;

import com.jalnevo.xshare.R;

import app.util.FragmentBackHandler;

import base.BaseActivity;

import app.exchange.TransferFragment;

public class HistoryActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        setTitle(R.string.history);
        setNavigationStyle(2);
        // Added only on a fresh start; after recreation the fragment manager restores it.
        if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.res_frag, TransferFragment.class, null, "HISTORY").commit();
    }

    @Override
    public boolean hasBackNavigation() {
        return true;
    }

    @Override
    public void onBackPressed() {
        boolean handled = FragmentBackHandler.handleActivityBack(this);
        if (handled) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
