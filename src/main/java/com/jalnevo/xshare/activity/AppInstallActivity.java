/*
 * Installs an APK file, or a directory or file of split APKs, and finishes when the outcome is
 * known. onCreate registers installReceiver first and then reads the "path" and "split" extras
 * that createLaunchIntent puts in. A plain install hands the file to the system installer and
 * finishes at once. A split install copies every file into a PackageInstaller session on a
 * background executor and shows a progress dialog meanwhile. The session result, and any failure
 * reported before commit, arrive as an "install.action" broadcast that the receiver turns into a
 * confirmation screen, a finish, or a failure toast.
 */
package com.jalnevo.xshare.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import files.FileCollector;
import app.util.IoUtils;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.XShareApp;

import app.share2.TaskExecutor;

import app.util.FileUriUtils;
import app.util.StatusBarUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.dialog.ProgressDialog;

@SuppressLint("NewApi")
public class AppInstallActivity extends Activity {
    /**
     * Chooses the route in installApk: true streams the files through a PackageInstaller session,
     * false sends one file to the system installer.
     */
    public boolean splitInstall;
    public String installPath;


    /**
     * Handles both real session results and the synthetic failures from broadcastInstallFailure; a
     * missing status extra defaults to -999, which falls into the failure branch.
     */
    public BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (!"install.action".equals(intent.getAction())) return;
            int code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
            if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                try {
                    Intent request = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    ComponentName target = request.resolveActivity(getPackageManager());
                    // A confirmation request that resolves to no activity, or back to this app's
                    // own package, is treated as a failure instead of being started.
                    if (target == null || getPackageName().equals(target.getPackageName())) {
                        Toast.makeText(XShareApp.appContext, R.string.install_fail, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(request);
                } catch (Exception e) {
                    Toast.makeText(XShareApp.appContext, R.string.install_fail, Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else if (code == PackageInstaller.STATUS_SUCCESS) {
                finish();
            } else {
                Toast.makeText(XShareApp.appContext, R.string.install_fail, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    public static void reportInstallFailure(String installPath) {
        broadcastInstallFailure(installPath);
    }

    /**
     * setPackage limits delivery to this app, and STATUS_FAILURE makes installReceiver show the
     * failure toast and finish the activity.
     */
    public static void broadcastInstallFailure(String installPath) {
        Intent intent = new Intent("install.action");
        intent.setPackage(XShareApp.appContext.getPackageName());
        intent.putExtra("pkgPath", installPath);
        intent.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        XShareApp.appContext.sendBroadcast(intent);
    }

    /**
     * Returns true only when the package has a launch intent and an activity was given to start
     * it; any exception from the lookup or start yields false.
     */
    public static boolean launchPackage(String pkg, Activity activity) {
        PackageManager manager = XShareApp.appContext.getPackageManager();
        try {
            Intent pkgIntent = manager.getLaunchIntentForPackage(pkg);
            if (null != pkgIntent && null != activity) {
                activity.startActivity(pkgIntent);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * True when the installed versionCode is at least ver; for example installed 42 with ver 40
     * gives true, and an uninstalled package throws NameNotFoundException and gives false.
     */
    public static boolean hasPackageVersion(String pkg, int ver) {
        PackageManager manager = XShareApp.appContext.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(pkg, 0);
            if (null != info && info.versionCode >= ver) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below Android O the screen is locked to portrait and the status bar is set to white.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            StatusBarUtils.setStatusBarColorWithWindow(this, null, Color.WHITE);
        }

        IntentFilter filter = new IntentFilter("install.action");
        // From Android 13 the receiver is registered as not exported, so only broadcasts from
        // inside the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(installReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(installReceiver, filter);
        }

        // The receiver is registered before the install starts because the background session
        // thread can report failure almost at once.
        Intent intent = getIntent();
        if (intent != null) {
            readIntentExtras(intent);
        }
    }

    public final void readIntentExtras(Intent intent) {
        installPath = intent.getStringExtra("path");
        splitInstall = intent.getBooleanExtra("split", false);
        startInstallFlow();
    }

    public final void startInstallFlow() {
        // installApk returns true for a plain install, so the activity finishes at once; for a
        // split install it stays alive behind the dialog until installReceiver finishes it, and
        // dismissing the dialog also finishes it.
        if (installApk(installPath)) {
            finish();
        } else {
            ProgressDialog dlg = new ProgressDialog(AppInstallActivity.this);
            dlg.setMessage(R.string.installing);
            dlg.setCancelable(true);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            });
            dlg.show();
        }
    }


    /**
     * Returns whether the caller may finish now; a plain install that throws is only logged and
     * still returns true.
     */
    public final boolean installApk(String path) {
        boolean finished = true;
        if (splitInstall) {
            installWithSession(path);
            finished = false;
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                // Grants read permission on the intent so the system installer can open the file
                // URI built on the next line.
                FileUriUtils.grantReadPermission(intent);
                intent.setDataAndType(FileUriUtils.getFileUri(new File(path)), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                Log.e("install", "install:", e);
            }
        }
        return finished;
    }


    /**
     * Runs on the shared executor; a directory is expanded through FileCollector, a single file
     * becomes a one-item list, and an empty list is reported as a failure before any session is
     * created.
     */
    public final void installWithSession(final String installPath) {
        TaskExecutor.getInstance().getExecutor().execute(new Runnable() {
            public void run() {
                try {
                    File root = new File(installPath);
                    List<File> fileList;
                    if (root.isDirectory()) {
                        FileCollector c = new FileCollector(installPath);
                        fileList = c.listFiles();
                    } else {
                        fileList = new ArrayList<>();
                        fileList.add(root);
                    }
                    if (fileList.size() == 0) {
                        reportInstallFailure(installPath);
                        return;
                    }
                    PackageInstaller packageInstaller = XShareApp.appContext.getPackageManager().getPackageInstaller();
                    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    int sessionId = packageInstaller.createSession(params);
                    PackageInstaller.Session session = packageInstaller.openSession(sessionId);
                    // Each part is written under a name built from its index ("0.apk", "1.apk",
                    // ...), which keeps the names unique within the session.
                    int partIndex = 0;
                    for (File file : fileList) {
                        OutputStream out = session.openWrite(partIndex + ".apk", 0, file.length());
                        copyFile(file, out);
                        // fsync runs before the stream is closed so the written bytes are flushed
                        // to the session.
                        session.fsync(out);
                        IoUtils.closeQuietly(out);
                        partIndex++;
                    }
                    // commit returns immediately; the outcome is delivered later through this
                    // sender as an "install.action" broadcast to installReceiver.
                    IntentSender statusReceiver = createStatusIntentSender(installPath);
                    session.commit(statusReceiver);
                } catch (Exception e) {
                    reportInstallFailure(installPath);
                }
            }
        });
    }


    /**
     * Copies through a 1 MiB buffer until read returns no more bytes; only the input stream is
     * closed here, and the caller closes out.
     */
    public static void copyFile(File source, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024 * 1024];
        try (InputStream fis = new FileInputStream(source)) {
            int readCount = 0;
            while ((readCount = fis.read(buffer)) > 0) {
                out.write(buffer, 0, readCount);
            }
        }
    }

    public static IntentSender createStatusIntentSender(String path) {
        Intent intent = new Intent("install.action");
        intent.setPackage(XShareApp.appContext.getPackageName());
        intent.putExtra("pkgPath", path);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(XShareApp.appContext, 0, intent, 0);
        return pendingIntent.getIntentSender();
    }


    /**
     * Builds the intent whose "path" and "split" extras readIntentExtras reads; NEW_TASK lets it
     * be started from the application context.
     */
    public static Intent createLaunchIntent(String path, boolean split) {
        Intent launchIntent = new Intent(XShareApp.appContext, AppInstallActivity.class);
        launchIntent.putExtra("path", path);
        launchIntent.putExtra("split", split);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return launchIntent;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(installReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }
}
