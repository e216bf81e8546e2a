/*
 * Holds the app's storage directories and the path rules used for transfers as process-wide static
 * state. initDirs must run first: it fills the directory fields, the public directory list and
 * pathProvider, which reads those fields later. requestPermission then either creates the
 * directories at once through prepareDirs or waits for a local broadcast that the permission was
 * granted. The ready flag keeps directory creation from being submitted more than once until
 * unregisterPermissionReceiver clears it.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.share2.TaskExecutor;
import app.transfer2.TransferCallback;
import app.transfer3.ItemDescriptor;

import com.jalnevo.xshare.XShareApp;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AppStorage {
    /**
     * prepareDirs sets this before its background work runs, so true means creation was submitted,
     * not that the directories exist yet.
     */
    public static boolean ready;
    public static File rootDir;
    public static File appDir;
    public static File photoDir;
    public static File videoDir;
    public static File musicDir;
    public static File filesDir;
    public static File miscDir;
    public static File cacheDir;
    public static File internalDir;
    public static TransferCallback pathProvider;
    /**
     * Absolute paths that isAllowed accepts as prefixes. Only initDirs fills this, and only when
     * both the target SDK and the device are at level 30 or above.
     */
    public static final List<String> publicDirs = new LinkedList<>();

    public static void onPermissionGranted() {
        prepareDirs();
    }
    /**
     * requestPermission registers this for the local "perm.sto.action" broadcast. It stays
     * registered after firing, and prepareDirs' ready guard turns repeat broadcasts into no-ops.
     */
    public static BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPermissionGranted();
        }
    };
    /**
     * Returns the list object itself, so callers see later additions.
     */
    public static List getPublicDirs() {
        return publicDirs;
    }

    public static void ensureDir(File dir) {
        mkdirIfMissing(dir);
    }

    public static File getCacheDir() {
        return cacheDir;
    }

    public static File getRootDir() {
        return rootDir;
    }

    public static TransferCallback getPathProvider() {
        return pathProvider;
    }

    public static File getInternalDir() {
        return internalDir;
    }

    /**
     * Calling this again appends the public directories a second time, and the duplicate prefixes
     * leave isAllowed's answer unchanged.
     */
    public static void initDirs() {
        rootDir = new File(getPublicDir(Environment.DIRECTORY_DOWNLOADS), "XShare");
        appDir = new File(rootDir, "App");
        musicDir = new File(getPublicDir(Environment.DIRECTORY_MUSIC), "XShareMusic");
        videoDir = new File(getPublicDir(Environment.DIRECTORY_MOVIES), "XShareVideo");
        photoDir = new File(getPublicDir(Environment.DIRECTORY_PICTURES), "XSharePhoto");
        filesDir = new File(rootDir, "Files");
        miscDir = new File(rootDir, "Misc");
        cacheDir = new File(XShareApp.appContext.getExternalFilesDir(null), ".cache");
        internalDir = XShareApp.appContext.getFilesDir();
        // Uses the same two-part level check as isAllowed, so the list is filled exactly when
        // isAllowed consults it.
        if (XShareApp.targetSdk >= 30 && Build.VERSION.SDK_INT >= 30) {
            publicDirs.add(getPublicDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            publicDirs.add(getPublicDir(Environment.DIRECTORY_DCIM).getAbsolutePath());
            publicDirs.add(getPublicDir(Environment.DIRECTORY_MOVIES).getAbsolutePath());
            publicDirs.add(getPublicDir(Environment.DIRECTORY_PICTURES).getAbsolutePath());
            publicDirs.add(getPublicDir(Environment.DIRECTORY_AUDIOBOOKS).getAbsolutePath());
            publicDirs.add(getPublicDir(Environment.DIRECTORY_ALARMS).getAbsolutePath());
            publicDirs.add(getPublicDir(Environment.DIRECTORY_PODCASTS).getAbsolutePath());
            publicDirs.add(getPublicDir(Environment.DIRECTORY_NOTIFICATIONS).getAbsolutePath());
            publicDirs.add(getPublicDir(Environment.DIRECTORY_RINGTONES).getAbsolutePath());
        }
        pathProvider = new TransferCallback() {
            @Override
            public boolean isAllowed(String str) {
                // On Android 11+ only paths below the public directories are accepted
                if (XShareApp.targetSdk < 30 || Build.VERSION.SDK_INT < 30) {
                    return true;
                }
                Iterator it = getPublicDirs().iterator();
                while (it.hasNext()) {
                    if (str.startsWith((String) it.next())) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public String getBaseDir() {
                // The base directory is the hidden .cache folder under the app's external files
                // directory.
                return AppStorage.getCacheDir().getAbsolutePath();
            }

            @Override
            public String getNameFor(ItemDescriptor itemDescriptor) {
                // Maps the item kind to its destination: 5 to App, 1 to photos, 3 to videos, 2 to
                // music, and any other kind to Files.
                int i = itemDescriptor.kind;
                if (i == 5) {
                    return appDir.getAbsolutePath();
                }
                if (i == 1) {
                    return photoDir.getAbsolutePath();
                }
                if (i == 3) {
                    return videoDir.getAbsolutePath();
                }
                if (i == 2) {
                    return musicDir.getAbsolutePath();
                }
                return filesDir.getAbsolutePath();
            }

            @Override
            public String getCacheDir() {
                // Returns the Misc directory under the root, not the .cache directory held in
                // cacheDir.
                return miscDir.getAbsolutePath();
            }
        };
    }

    public static void requestPermission() {
        if (ready) {
            return;
        }
        // checkSelfPermission returns 0 when the permission is granted. In that case, or under
        // scoped storage, the directories are created now; otherwise creation waits for
        // permissionReceiver.
        if (StorageScope.isScoped() || ContextCompat.checkSelfPermission(XShareApp.appContext, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            prepareDirs();
        } else {
            LocalBroadcastManager.getInstance(XShareApp.appContext).registerReceiver(permissionReceiver, new IntentFilter("perm.sto.action"));
        }
    }

    public static void unregisterPermissionReceiver() {
        // Clearing ready lets a later requestPermission or broadcast prepare the directories
        // again. Any exception from unregistering is ignored.
        ready = false;
        try {
            LocalBroadcastManager.getInstance(XShareApp.appContext).unregisterReceiver(permissionReceiver);
        } catch (Exception e) {
        }
    }

    public static void prepareDirs() {
        if (ready) {
            return;
        }
        // Setting ready before submitting makes repeat calls return early instead of queuing
        // another creation task.
        ready = true;
        TaskExecutor.getInstance().getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                ensureDir(getRootDir());
                ensureDir(appDir);
                ensureDir(photoDir);
                ensureDir(videoDir);
                ensureDir(musicDir);
                ensureDir(filesDir);
                ensureDir(getCacheDir());
                ensureDir(miscDir);
            }
        });
    }

    public static File getPublicDir(String str) {
        return Environment.getExternalStoragePublicDirectory(str);
    }

    public static void mkdirIfMissing(File file) {
        if (file.exists()) {
            return;
        }
        // mkdirs also creates missing parent directories, and its result is not checked.
        file.mkdirs();
    }
}
