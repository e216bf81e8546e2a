/*
 * Publishes the list of installed apps as LiveData, reloading it whenever the set of packages
 * changes while the data is observed. On activation it loads once, registers a context receiver
 * for package added, removed and replaced broadcasts, and a local receiver for an in-app action;
 * going inactive unregisters both. Each reload runs on the shared executor and passes mode == 1 to
 * the loader as a flag.
 */
package monitor;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.lifecycle.MutableLiveData;

import app.share2.TaskExecutor;

import app.backup.FileGroupList;
import app.backup.FileManager;

public class PackageMonitor extends ReloadableSource {

    public final BroadcastReceiver addedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    public final BroadcastReceiver replacedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    public final IntentFilter packageFilter;

    public PackageMonitor(Application application) {
        super(application);

        packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // The package data scheme is required because these system broadcasts carry a package:
        // URI; without it the filter would match none of them.
        packageFilter.addDataScheme("package");

        liveData = new MutableLiveData<FileGroupList>() {
            @Override
            public void onActive() {
                refresh();

                // Registered on the application context, so onInactive must unregister it through
                // that same context.
                application.registerReceiver(addedReceiver, packageFilter);
                LocalBroadcastManager.getInstance(application).registerReceiver(replacedReceiver,
                        new IntentFilter("perm.app.action"));
            }

            @Override
            public void onInactive() {
                application.unregisterReceiver(addedReceiver);
                LocalBroadcastManager.getInstance(application).unregisterReceiver(replacedReceiver);
            }
        };
    }

    @Override
    public void refresh() {
        TaskExecutor.getInstance().getExecutor().execute(this::loadPackages);
    }

    private void loadPackages() {
        FileGroupList fileGroupList = FileManager.loadInstalledApps(application, mode == 1);
        fileGroupList.prepare();

        liveData.postValue(fileGroupList);
    }
}
