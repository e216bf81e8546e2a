/*
 * Tracks which app held the default SMS role so it can be handed back. requestDefaultSms stores
 * the previous holder in the static previousPackage and launches the role request.
 * restoreDefaultSms later reads and clears that field and launches the matching system screen.
 * Both calls start activities for a result, so the caller's onActivityResult must expect the
 * request codes it passes. The static field is shared state: a restore without an earlier request
 * does nothing.
 */
package app.util;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;

import com.jalnevo.xshare.XShareApp;

/**
 * Makes the app the default SMS app while SMS are restored (only the default app may write the SMS
 * provider) and hands the role back to the app that held it before.
 */
public class DefaultSmsChecker {

    /** The default SMS app found when the role was requested; null when there is nothing to hand back. */
    public static String previousPackage;

    public static boolean isDefaultSmsApp() {
        Context context = XShareApp.appContext;
        // From Android 10 the SMS role is checked through RoleManager; earlier versions compare
        // the default SMS package with this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            // A missing RoleManager service counts as not holding the role.
            return roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_SMS);
        }
        return TextUtils.equals(Telephony.Sms.getDefaultSmsPackage(context), context.getPackageName());
    }

    /** Remembers the current default SMS app, then asks the user to make this app the default. */
    public static void requestDefaultSms(Activity activity, int requestCode) {
        String current = Telephony.Sms.getDefaultSmsPackage(activity);
        // Only another app is remembered. When this app is already default, or no default exists,
        // the previously stored value is left unchanged.
        if (!TextUtils.isEmpty(current) && !TextUtils.equals(current, activity.getPackageName())) {
            previousPackage = current;
        }
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later the system role dialog replaces the older change-default
            // intent.
            intent = activity.getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS);
        } else {
            // Before Android 10 the intent names this package as the requested new default.
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                    .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns true when there is nothing to hand back (the caller may finish); false when a system
     * screen was started for requestCode. The remembered app is forgotten first, so a second call
     * does not start the screen again.
     */
    public static boolean restoreDefaultSms(Activity activity, int requestCode) {
        String previous = previousPackage;
        previousPackage = null;
        // There is nothing to restore if no app was remembered, or if this app already lost the
        // role; true tells the caller to proceed.
        if (TextUtils.isEmpty(previous) || !isDefaultSmsApp()) {
            return true;
        }
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the role is given back by the user in the default-apps settings.
            intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
        } else {
            // Before Android 10 the change-default screen can name the remembered package
            // directly.
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                    .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, previous);
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            return true;
        }
        return false;
    }
}
