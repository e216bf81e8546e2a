/*
 * Keeps a LiveData list of audio groups in step with the device's audio media store while the list
 * has active observers. Activation loads once and registers a media-store observer, which also
 * covers descendant URIs, plus a local storage-broadcast receiver. Each callback from either
 * queues another load, and going inactive unregisters both. Loads run on the shared TaskExecutor
 * and post the grouped result with postValue, so observers receive it on the main thread, choosing
 * songs or artists by the inherited mode.
 */
package monitor;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.lifecycle.MutableLiveData;

import app.share2.TaskExecutor;

import app.backup.FileGroupList;
import app.backup.FileManager;

public class AudioMonitor extends ReloadableSource {

    /**
     * Built with a Handler on the constructing thread, so onChange runs there; it ignores what
     * changed and simply reloads.
     */
    public final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean self) {
            refresh();
        }
    };

    public final BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    public AudioMonitor(Application application) {
        super(application);

        liveData = new MutableLiveData<FileGroupList>() {
            @Override
            public void onActive() {
                refresh();

                application.getContentResolver().registerContentObserver(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
                LocalBroadcastManager.getInstance(application).registerReceiver(storageReceiver,
                        new IntentFilter("perm.sto.action"));
            }

            @Override
            public void onInactive() {
                application.getContentResolver().unregisterContentObserver(contentObserver);
                LocalBroadcastManager.getInstance(application).unregisterReceiver(storageReceiver);
            }
        };
    }

    @Override
    public void refresh() {
        TaskExecutor.getInstance().getExecutor().execute(this::loadAudio);
    }

    private void loadAudio() {
        FileGroupList fileGroupList;
        // Mode 1 lists all songs; any other value, including the default 0, groups by artist.
        if (mode == 1) {
            fileGroupList = FileManager.loadAllSongs(application);
        } else {
            fileGroupList = FileManager.loadArtists(application);
        }
        fileGroupList.prepare();

        liveData.postValue(fileGroupList);
    }
}
