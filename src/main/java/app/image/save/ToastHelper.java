/*
 * Keeps one shared Toast so each show cancels the message still on screen before showing the new
 * one. The application context is used so the toast keeps no activity alive.
 */
package app.image.save;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts; a new message replaces the one still on screen.
 */
public class ToastHelper {
    private static final ToastHelper INSTANCE = new ToastHelper();
    private Toast toast;

    public static ToastHelper getInstance() {
        return INSTANCE;
    }

    public void show(Context context, CharSequence text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }
}
