/*
 * Shows a read-only list of the directory where each kind of received content is stored. A fixed
 * table of icon, title and id rows gives the RecyclerView its row count and content. The adapter
 * maps each row's id to an AppStorage directory and shows that directory's absolute path. onCreate
 * sets the layout, the navigation style and the title, then init attaches the list and adapter.
 */
package com.jalnevo.xshare.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.xshare.R;

import java.io.File;

import base.BaseActivity;

import app.util.AppStorage;

public class StorePathActivity extends BaseActivity
{
    // [n][0]=icon, [n][1]=title, [n][2]=id
    public int[][] itemConfigs = {
            {R.drawable.exchange_ic_apk, R.string.app_title, 0},
            {R.drawable.exchange_ic_pic, R.string.gallery_title, 1},
            {R.drawable.exchange_ic_music, R.string.music_title, 2},
            {R.drawable.exchange_ic_video, R.string.video_title, 3},
            {R.drawable.exchange_ic_folder, R.string.file_title, 4},
            {R.drawable.exchange_ic_doc, R.string.misc_title, 5}
    };

    /**
     * Found and given an adapter in init, which onCreate calls after setContentView.
     */
    public RecyclerView pathList = null;

    public static class PathViewHolder extends RecyclerView.ViewHolder
    {
        public PathViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Shows one row per itemConfigs entry, with no click handling.
     */
    public class PathAdapter extends RecyclerView.Adapter<PathViewHolder>
    {
        public PathAdapter() {
        }

        @Override
        public void onBindViewHolder(PathViewHolder holder, int position) {
            // The row comes from the holder's adapter position, not from position, and indexes
            // itemConfigs; it must stay below itemConfigs.length.
            int i = holder.getAdapterPosition();
            int iconResId = itemConfigs[i][0];
            int titleResId = itemConfigs[i][1];
            int pathId = itemConfigs[i][2];
            File path;
            // Ids map to directories: 0 apps, 1 photos, 2 music, 3 video, 4 files, and 5 or any
            // other id to misc. For example, row 2 has id 2 and shows musicDir.
            if (pathId == 0) {
                path = AppStorage.appDir;
            } else if (pathId == 2) {
                path = AppStorage.musicDir;
            } else if (pathId == 3) {
                path = AppStorage.videoDir;
            } else if (pathId == 1) {
                path = AppStorage.photoDir;
            } else if (pathId == 4) {
                path = AppStorage.filesDir;
            } else {
                path = AppStorage.miscDir;
            }

            // Child views are looked up on every bind rather than cached in the holder.
            ImageView icon = holder.itemView.findViewById(R.id.item_img);
            TextView title = holder.itemView.findViewById(R.id.item_title);
            TextView pathTV = holder.itemView.findViewById(R.id.item_path);
            icon.setImageResource(iconResId);
            title.setText(titleResId);
            // The AppStorage directory for the row must already be set when the list binds, since
            // its path is read here.
            pathTV.setText(path.getAbsolutePath());
        }

        @Override
        public PathViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.path_item, parent, false);
            return new PathViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // The row count follows the table length, which keeps every adapter position a valid
            // index into itemConfigs.
            return itemConfigs.length;
        }
    }

    public final void init() {
        pathList = findViewById(R.id.path_container);
        pathList.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        PathAdapter adapter = new PathAdapter();
        pathList.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_path);

        setNavigationStyle(2);

        setTitle(R.string.store_path);

        init();
    }
}
