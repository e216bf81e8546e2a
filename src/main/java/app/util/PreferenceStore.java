/*
 * Wraps the app's default SharedPreferences in a lazily created singleton bound to the application
 * context. The constructor opens the preferences and one shared editor. If that fails the fields
 * stay null, so getters return the caller's default and puts do nothing. Each put applies at once,
 * so getters see the value immediately while the disk write happens in the background.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.wifi.NetworkUtils;

import com.jalnevo.xshare.XShareApp;

public final class PreferenceStore implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static PreferenceStore instance;
    public android.content.Context context;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;


    public PreferenceStore(Context context) {
        this.context = context;
        openEditor();
        // Registered as a change listener, but onSharedPreferenceChanged ignores every change.
        if (this.prefs != null) {
            this.prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public static synchronized PreferenceStore getInstance() {
        PreferenceStore store;
        synchronized (PreferenceStore.class) {
            if (instance == null) {
                instance = new PreferenceStore(XShareApp.appContext);
            }
            store = instance;
        }
        return store;
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String str) {
    }

    /**
     * Generates the id with NetworkUtils.getDeviceId on first use and stores it. An empty stored
     * value counts as missing, and when puts are disabled a fresh id is generated on every call.
     */
    public String getDeviceId() {
        String string = getString("DEVICE_ID", "");
        if (string.length() == 0) {
            string = NetworkUtils.getDeviceId();
            putString("DEVICE_ID", string);
        }
        return string;
    }
    public String getString(String key, String defValue) {
        return (this.prefs != null) ? this.prefs.getString(key, defValue) : defValue;
    }

    public int getInt(String key, int defValue) {
        return (this.prefs != null) ? this.prefs.getInt(key, defValue) : defValue;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return (this.prefs != null) ? this.prefs.getBoolean(key, defValue) : defValue;
    }

    public long getLong(String key, long defValue) {
        return (this.prefs != null) ? this.prefs.getLong(key, defValue) : defValue;
    }

    /**
     * If edit() throws after the preferences load, prefs is set but editor stays null, so reads
     * work and writes are dropped.
     */
    public final void openEditor() {
        try {
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            this.editor = this.prefs.edit();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void putLong(String key, long value) {
        if (this.editor != null) {
            this.editor.putLong(key, value);
            this.editor.apply();
        }
    }

    public void putString(String key, String value) {
        if (this.editor != null) {
            this.editor.putString(key, value);
            this.editor.apply();
        }
    }

    public void putInt(String key, int value) {
        if (this.editor != null) {
            this.editor.putInt(key, value);
            this.editor.apply();
        }
    }

    public void putBoolean(String key, boolean value) {
        if (this.editor != null) {
            this.editor.putBoolean(key, value);
            this.editor.apply();
        }
    }
}
