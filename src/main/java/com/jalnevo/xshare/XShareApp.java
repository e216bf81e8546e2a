package com.jalnevo.xshare;

import android.app.Application;
import android.content.Context;

import app.core.WifiService;
import app.util.AppStorage;
import app.util.PreferenceStore;
import app.share.StartupTasks;

/**
 * The Application class: holds the process-wide context and starts the app's parts.
 */
public class XShareApp extends Application {
    public static Context appContext;
    public static Context context;
    public static XShareApp instance;
    public static XShareApp app;
    public static volatile boolean exchangeRunning;
    public static int targetSdk;
    public static String oaid;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = app = this;
        appContext = context = getApplicationContext();
        targetSdk = getApplicationInfo().targetSdkVersion;
        AppStorage.initDirs();
        WifiService.init(this);
        WifiService.register(this);
        WifiService.getInstance().startService();
        if (PreferenceStore.getInstance().getBoolean("PREF_poly", false)) {
            initSdks();
        }
    }

    /** Starts the analytics and ad SDKs, once the user has agreed to the privacy policy. */
    public static void initSdks() {
        StartupTasks.initialize(instance);
    }

    /** This launch's number: MainActivity counts the launches before it in "PREF_stt". */
    public static int getLaunchCount() {
        return PreferenceStore.getInstance().getInt("PREF_stt", 0) + 1;
    }

    public static XShareApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return appContext;
    }
}
