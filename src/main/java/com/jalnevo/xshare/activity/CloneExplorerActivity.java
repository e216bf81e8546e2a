/*
 * Lets the user pick content in clone mode and reports the chosen category back to the caller. The
 * "category" extra picks which fragment is hosted, and all incoming extras are passed to it with
 * "cloneMode" set. Pressing the confirm button returns that category with RESULT_OK.
 */
package com.jalnevo.xshare.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalnevo.xshare.R;

import base.BaseActivity;

import app.exchange.AppGridFragment;
import app.exchange.ResourceFragment;
import app.exchange.GalleryListFragment;
import app.exchange.FileBrowserFragment;
import app.exchange.MusicListFragment;
import app.exchange.VideoListFragment;

/**
 * Explorer
 */
public class CloneExplorerActivity extends BaseActivity {
    public ResourceFragment resourceFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloneexplorer);
        setNavigationStyle(2);
        // Extras may be absent, so an empty bundle is created to carry the clone-mode flag.
        Bundle args = getIntent().getExtras();
        final int cate = getIntent().getIntExtra("category", 5);
        if (null == args) {
            args = new Bundle();
        }
        args.putBoolean("cloneMode", true);
        // the category picks the fragment: 3 images, 2 music, 5 apps, 1 videos
        Class frag = FileBrowserFragment.class;
        if (cate == 3) {
            frag = GalleryListFragment.class;
            args.putInt("galleryType", 1);
        } else if (cate == 2) {
            frag = MusicListFragment.class;
            args.putInt("musicType", 1);
        } else if (cate == 5) {
            frag = AppGridFragment.class;
        } else if (cate == 1) {
            frag = VideoListFragment.class;
            args.putInt("videoType", 1);
        }
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.res_frag, frag, args, "INBOX").commit();
        setTitle(R.string.select_file);
        findViewById(R.id.btn_sure).setOnClickListener(v -> finishWithCategory(cate, v));
    }


    /**
     * The result carries only the category; the selection itself is not put in the returned
     * intent.
     */
    private void finishWithCategory(int cate, View v) {
        Intent data = new Intent();
        data.putExtra("category", cate);
        setResult(RESULT_OK, data);
        finish();
    }


    @Override
    public void onActivityReenter(int resultCode,
                                  Intent data) {
        super.onActivityReenter(resultCode, data);
        // The fragment is looked up once and cached, then handed any OK result that comes back
        // through a shared-element return.
        if (null == resourceFragment) {
            resourceFragment = (ResourceFragment) getSupportFragmentManager().findFragmentById(R.id.res_frag);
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
