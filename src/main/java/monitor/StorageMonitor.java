/*
 * Publishes the contents of the location held in path as LiveData and re-lists it when that
 * location changes. Each refresh queues a background load of the current path, then rebuilds the
 * watchers for it: a volume receiver for media mount events on the "vol:" pseudo-path, a
 * FileObserver plus a local storage-broadcast receiver for an absolute directory, and nothing for
 * "inbox:". Watcher events call refresh again, so the listing and the watchers are rebuilt
 * together. Going inactive tears all watchers down, and setPath switches location and reloads.
 */
package monitor;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.FileObserver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalnevo.xshare.XShareApp;

import androidx.lifecycle.MutableLiveData;

import app.share2.TaskExecutor;

import app.backup.FileGroupList;
import app.backup.FileManager;

import java.io.File;

public class StorageMonitor extends ReloadableSource {

    /**
     * At most one watcher set is live at a time; refresh and onInactive null each field after
     * stopping it, so nothing is stopped twice.
     */
    public PathObserver fileObserver;
    public VolumeReceiver volumeReceiver;
    public VolumeReceiver storageReceiver;

    public class VolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    }

    public class PathObserver extends FileObserver {
        public PathObserver(String path) {
            // Subscribes only to moves in, creations and deletions, so edits to existing files
            // trigger no reload.
            super(path, FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE);
        }

        @Override
        public void onEvent(int event, String path) {
            // 0x40000000 marks events that concern a directory
            switch (event) {
                case MOVED_TO:
                case CREATE:
                case DELETE:
                case MOVED_TO | 0x40000000:
                case CREATE | 0x40000000:
                case DELETE | 0x40000000:
                    refresh();
                    break;
                default:
                    // do nothing
            }
        }
    }

    public String path;

    public StorageMonitor(Application application) {
        super(application);
        path = "vol:";

        liveData = new MutableLiveData<FileGroupList>() {
            @Override
            public void onActive() {
                refresh();
            }

            @Override
            public void onInactive() {
                if (fileObserver != null) {
                    fileObserver.stopWatching();
                    fileObserver = null;
                }
                if (volumeReceiver != null) {
                    unregisterReceiver(volumeReceiver);
                    volumeReceiver = null;
                }
                if (storageReceiver != null) {
                    LocalBroadcastManager.getInstance(XShareApp.context).unregisterReceiver(storageReceiver);
                    storageReceiver = null;
                }
            }
        };
    }

    @Override
    public void refresh() {
        // The load is queued before the watchers are swapped; it reads path when it runs, so a
        // path set just before this call is already used.
        TaskExecutor.getInstance().getExecutor().execute(this::loadStorage);

        if (fileObserver != null) {
            fileObserver.stopWatching();
            fileObserver = null;
        }
        if (volumeReceiver != null) {
            unregisterReceiver(volumeReceiver);
            volumeReceiver = null;
        }
        if (storageReceiver != null) {
            LocalBroadcastManager.getInstance(XShareApp.context).unregisterReceiver(storageReceiver);
            storageReceiver = null;
        }

        // A path that is neither a pseudo-path nor absolute gets no watcher, but is still loaded
        // above.
        if ("inbox:".equals(path)) {
            // do nothing
        } else if ("vol:".equals(path)) {
            volumeReceiver = new VolumeReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addDataScheme(ContentResolver.SCHEME_FILE);
            XShareApp.context.registerReceiver(volumeReceiver, filter);
        } else if (path.startsWith(File.separator)) {
            fileObserver = new PathObserver(path);
            fileObserver.startWatching();
            storageReceiver = new VolumeReceiver();
            LocalBroadcastManager.getInstance(XShareApp.context).registerReceiver(storageReceiver,
                    new IntentFilter("perm.sto.action"));
        }
    }

    private void loadStorage() {
        FileGroupList fileGroupList = FileManager.loadDirectory(application, path);
        fileGroupList.prepare();

        liveData.postValue(fileGroupList);
    }

    public void setPath(String text) {
        path = text;
        refresh();
    }

    private static void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            // Unregistering throws if the receiver is not registered with this context; the
            // exception is swallowed so teardown goes on.
            XShareApp.context.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }
}
