/*
 * Shows an update prompt for the UpdateInfo passed in the launching intent. On confirmation it
 * either opens the Play Store or downloads the new APK and hands it to AppInstallActivity. The
 * download runs as an RxJava Observable: DownloadTask does the HTTP transfer on the IO scheduler
 * and emits percent values, while DownloadObserver, on the main thread, updates the progress
 * dialog, launches the installer or shows a toast. Both sides share the activity's
 * downloadCancelled flag and downloadDir, and every dismissal of the progress dialog finishes the
 * activity.
 */
package com.jalnevo.xshare.update;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.XShareApp;
import com.jalnevo.xshare.activity.AppInstallActivity;
import com.jalnevo.xshare.http.bean.UpdateInfo;

import app.resources.BooleanValues;
import app.util.PreferenceStore;

import app.util.IoUtils;

import base.BaseActivity;

import app.dialog.DialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.Request;
import okhttp3.Response;

import api.ApiClient;

/************************************************************ 
 * android update
 * <p>
 * 
 *******************************************************************************/
public class UpdateActivity extends BaseActivity {

    /**
     * Read from the "info" intent extra in onCreate; a null value makes the activity finish at
     * once, so later code relies on it being set.
     */
    public UpdateInfo updateInfo;
    /**
     * True when the launching intent says the user asked for this check; only prompts opened
     * otherwise count toward the stored dismiss counter.
     */
    public boolean fromUser = false;
    /**
     * Shared by all instances: set in onCreate and cleared in onDestroy, so it shows whether an
     * update screen currently exists.
     */
    public static boolean running = false;
    /**
     * Created by startDownload; the observer reaches it through getProgressDialog, so no download
     * event may arrive before startDownload has run.
     */
    public DialogBuilder progressDialog;
    public String downloadDir;
    /**
     * Set by the dialog's cancel button on the main thread and polled by DownloadTask after each
     * read on the IO thread.
     */
    public boolean downloadCancelled;

    public static boolean isRunning() {
        return running;
    }

    /***
     * load Archive info
     * 
     * @param archiveFilePath
     * @return PackageInfo
     */
    public static PackageInfo loadArchivePackageInfo(String archiveFilePath) {
        // Parses the APK at the given path without installing it; any exception yields null, which
        // DownloadTask treats as no usable cached file.
        PackageInfo packageInfo = null;
        try {
            PackageManager pm = XShareApp.app.getPackageManager();
            packageInfo = pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
        }
        return packageInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setFinishOnTouchOutside(false);
        } catch (Exception e) {
        }
        // Set before the null check below; finishing still reaches onDestroy, which clears it
        // again.
        running = true;
        updateInfo = getIntent().getParcelableExtra("info");
        fromUser = getIntent().getBooleanExtra("fromUser", false);
        if (updateInfo == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_upgrade);
        ((TextView) findViewById(R.id.ver_text)).setText(updateInfo.getVersionName());
        ((TextView) findViewById(R.id.desc_text)).setText(updateInfo.getDesc());
        View closeBtn = findViewById(R.id.close);
        // A forced update hides the close button, and onKeyDown swallows Back, so the update
        // button is the only way forward.
        if (updateInfo.isForce()) {
            closeBtn.setVisibility(View.GONE);
        } else {
            closeBtn.setVisibility(View.VISIBLE);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Prompts opened automatically raise upgrade_dlg_show_count by one, e.g. 2
                    // becomes 3; prompts the user asked for leave it unchanged.
                    if (!fromUser) {
                        // 初始值是0
                        int showCount = PreferenceStore.getInstance().getInt("upgrade_dlg_show_count",
                                0);
                        PreferenceStore.getInstance().putInt("upgrade_dlg_show_count", showCount + 1);
                    }
                    UpdateActivity.this.finish();
                }
            });
        }
        TextView upgradeBtn = ((TextView) findViewById(R.id.update_btn));
        upgradeBtn.setText(upgradeBtn.getText().toString().toUpperCase());
        upgradeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When BooleanValues.falseValue is true the store page opens and the screen
                // closes; otherwise the APK is downloaded in the app.
                if (BooleanValues.falseValue) {
                    openMarket();
                    finish();
                } else {
                    startDownload();
                }
            }
        });

        // Prefers the app's external files directory; getExternalFilesDir returns null when shared
        // storage is unavailable, so the internal files directory is used instead.
        File dirFile = getExternalFilesDir("Update");
        if (dirFile == null) {
            downloadDir = getFileStreamPath("Update").getAbsolutePath();
        } else {
            downloadDir = dirFile.getAbsolutePath();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back presses are consumed, and only for forced updates; everything else gets the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (updateInfo.isForce()) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public final void startDownload() {
        findViewById(R.id.content_ll).setVisibility(View.INVISIBLE);
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
        builder.setTitle(R.string.update_dlg_download_title).setCancelable(false).setCanceledOnTouchOutside(false);
        builder.setShowProgress(true);
        // Cancel only raises the flag; the running transfer notices it after its next read and
        // ends with a CancelException.
        builder.setNegativeButton(R.string.quit_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                downloadCancelled = true;
            }
        });

        // The observer dismisses the dialog in both onComplete and onError, so success, error and
        // cancel all end by finishing the activity here.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        progressDialog = builder.create();
        progressDialog.show();
        progressDialog.setProgressTitle(getString(R.string.update_dlg_downloading));
        progressDialog.setProgress(0);
        // Starts at 0 of the size announced in UpdateInfo, in whole KB, e.g. 3,145,728 bytes shows
        // " 0/3072KB".
        progressDialog.setProgressNumber(String.format("%2d/%2dKB", 0, updateInfo.getSize() / 1024));

        // The file name must match the one DownloadObserver.onComplete passes to
        // AppInstallActivity.
        DownloadTask downloadTask = new DownloadTask(updateInfo.getUrl(), downloadDir, "xShareUpdate.apk",
                updateInfo.getVersionCode());
        DownloadObserver downloadObserver = new DownloadObserver(this);
        // subscribeOn moves the blocking transfer to the IO scheduler; observeOn delivers
        // progress, completion and errors on the main thread, where the dialog and toasts may be
        // touched.
        Observable.create(downloadTask).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(downloadObserver);
    }

    public final void openMarket() {
        String pkgName = getPackageName();
        // Tries the market scheme and targets the Play Store app among its handlers; if no
        // resolved activity belongs to com.android.vending, the web page for the same package is
        // opened instead.
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(it, 0);
        boolean started = false;
        for (ResolveInfo info : list) {
            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                final ActivityInfo activityInfo = info.activityInfo;
                ComponentName comp = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                it.setComponent(comp);
                started = true;
                startActivity(it);
                break;
            }
        }
        if (!started) {
            it = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName));
            startActivity(it);
        }
    }

    /**
     * Blocking download body for Observable.create; emits whole percentages, then completes once
     * the APK is in place or reports an error.
     */
    public class DownloadTask implements ObservableOnSubscribe<Integer> {

        public String url;
        public String saveDir;
        public int versionCode;
        public String fileName;

        public DownloadTask(String url, String saveDir, String fileName, int versionCode) {
            this.url = url;
            this.saveDir = saveDir;
            this.fileName = fileName;
            this.versionCode = versionCode;
        }

        @Override
        public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
            try {
                File rootDir = new File(saveDir);
                if (!rootDir.exists()) {
                    rootDir.mkdirs();
                }

                File apkFile = new File(rootDir, fileName);
                File tmpFile = new File(rootDir, fileName + ".tmp");
                // A leftover partial file from an earlier run is always removed, so every transfer
                // starts from zero.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                // An APK already at the target path is reused without downloading when its
                // versionCode equals the expected one and its package name equals this app's;
                // otherwise it is replaced below.
                if (apkFile.exists()) {
                    PackageInfo info = loadArchivePackageInfo(apkFile.getAbsolutePath());
                    if (info != null && info.versionCode == versionCode && TextUtils.equals(info.packageName,
                            XShareApp.app.getPackageName())) {
                        // success
                        emitter.onComplete();
                        return;
                    }
                }

                InputStream input = null;
                FileOutputStream output = null;
                byte[] data = new byte[2 * 1024];
                try {
                    Request request = new Request.Builder().url(url).build();
                    // execute blocks, which is why subscribe runs on the IO scheduler; a non-2xx
                    // status closes the response and is reported through onError.
                    Response resp = ApiClient.httpClient.newCall(request).execute();
                    if (!resp.isSuccessful()) {
                        resp.close();
                        throw new Exception("HTTP " + resp.code());
                    }
                    input = resp.body().byteStream();
                    long totalSize = resp.body().contentLength();
                    // Bytes go to the .tmp file first, so the final name only appears after the
                    // whole body was written and renamed.
                    output = new FileOutputStream(tmpFile);
                    long totalLen = 0;
                    long lastPublishPrecent = 0;
                    long lastPublishTime = System.currentTimeMillis();
                    while (true) {
                        int len = input.read(data);
                        if (len == -1) {
                            break;
                        }
                        // Checked after each read, so cancellation takes effect within one 2 KB
                        // buffer; the partial .tmp file stays until the next run deletes it.
                        if (downloadCancelled) {
                            emitter.onError(new CancelException("Cancel download"));
                            return;
                        }

                        output.write(data, 0, len);
                        totalLen += len;
                        // Percent of contentLength, e.g. 512,000 of 1,024,000 bytes gives 50.
                        int progress = (int) (totalLen * 1.0f / totalSize * 100);
                        long now = System.currentTimeMillis();
                        // Throttles updates: a value is emitted once it is at least 5 points above
                        // the last emitted one or a second has passed, e.g. after 10, a reading of
                        // 14 within 400 ms is skipped but 15 is emitted.
                        if (progress - lastPublishPrecent >= 5 || now - lastPublishTime >= 1000) {
                            emitter.onNext(progress);
                            lastPublishPrecent = progress;
                            lastPublishTime = now;
                        }
                    }
                    // Closed and nulled before the rename so the file is complete when renamed and
                    // the finally block does not close it again.
                    output.flush();
                    IoUtils.closeQuietly(output);
                    output = null;
                    // Removes an old or mismatched APK so the rename can take its name.
                    apkFile.delete();
                    tmpFile.renameTo(apkFile);
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                } finally {
                    // Runs on every exit, including the cancel return and errors.
                    IoUtils.closeQuietly(input);
                    IoUtils.closeQuietly(output);
                }

            } catch (Exception e) {
                // Catches failures from the directory and cached-file checks that come before the
                // inner try.
                emitter.onError(e);
            }
        }
    }

    /**
     * Receives DownloadTask's events on the main thread and reads the dialog, UpdateInfo and
     * download directory through the activity's static accessors.
     */
    public class DownloadObserver implements Observer<Integer> {
        public Context context;
        public Disposable disposable;

        public DownloadObserver(Context context) {
            this.context = context;
        }

        @Override
        public void onComplete() {
            try {
                // Dismissing triggers the dismiss listener, which finishes the activity, before
                // the installer is launched from the stored context.
                getProgressDialog(UpdateActivity.this).dismiss();
                // 启动安装
                Intent intent = AppInstallActivity.createLaunchIntent(getDownloadDir(UpdateActivity.this) + "/xShareUpdate.apk", false);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onNext(Integer integer) {
            // 下载进度
            getProgressDialog(UpdateActivity.this).setProgress(integer);
            // Converts the percent back to KB of the announced size, e.g. 50% of 2,048,000 bytes
            // gives 50 * 2048000 / 100 / 1024 = 1000, shown as "1000/2000KB".
            long totalLen = integer * getUpdateInfo(UpdateActivity.this).getSize() / 100 / 1024;
            getProgressDialog(UpdateActivity.this)
                    .setProgressNumber(String.format("%2d/%2dKB", totalLen, (getUpdateInfo(UpdateActivity.this).getSize() / 1024)));

        }

        @Override
        public void onSubscribe(Disposable d) {
            this.disposable = d;
        }

        @Override
        public void onError(Throwable e) {

            try {
                getProgressDialog(UpdateActivity.this).dismiss();

                // A user cancel gets its own message; every other failure shares the generic
                // download error.
                if (e instanceof CancelException) {
                    Toast.makeText(context, R.string.update_dlg_cancel_download, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.update_dlg_download_error, Toast.LENGTH_SHORT).show();
                }
            } catch (Resources.NotFoundException e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * Marks a download stopped by the user so onError can tell it apart from a real failure.
     */
    public class CancelException extends Exception {

        public CancelException(String message) {
            super(message);
        }
    }

    /**
     * The static accessors below take the activity explicitly and only read or write its fields or
     * call its methods.
     */
    public static boolean isFromUser(UpdateActivity activity) {
        return activity.fromUser;
    }

    /**
     * Only delegates to openMarket; the activity is left open.
     */
    public static void openMarketAndFinish(UpdateActivity activity) {
        activity.openMarket();
    }

    public static void startDownloadFromButton(UpdateActivity activity) {
        activity.startDownload();
    }

    public static boolean isDownloadCancelled(UpdateActivity activity) {
        return activity.downloadCancelled;
    }

    /**
     * Returns the value just stored, not the previous one.
     */
    public static boolean setDownloadCancelled(UpdateActivity activity, boolean cancelled) {
        activity.downloadCancelled = cancelled;
        return cancelled;
    }

    public static PackageInfo getArchivePackageInfo(String filePath) {
        return loadArchivePackageInfo(filePath);
    }

    public static DialogBuilder getProgressDialog(UpdateActivity activity) {
        return activity.progressDialog;
    }

    public static UpdateInfo getUpdateInfo(UpdateActivity activity) {
        return activity.updateInfo;
    }

    public static String getDownloadDir(UpdateActivity udpateActivity) {
        return udpateActivity.downloadDir;
    }
}
