package startup;

import android.app.Activity;

import app.share2.WebServerSetup;

/**
 * The app's start-up work that needs the storage permission asked for first (MainActivity runs it
 * once the permission request is over).
 */
public class AppInitializer {

    /**
     * Sets up the storage folders and the transfer service with the content it serves.
     */
    public static void init(Activity activity) {
        WebServerSetup.initWebHandlers();
    }
}
