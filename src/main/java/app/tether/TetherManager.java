/*
 * Wraps a Context and lazily obtains the ConnectivityManager from it.
 */
package app.tether;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Holds the connectivity service through which the app's tethering is managed.
 */
public class TetherManager {

    public Context context;

    public ConnectivityManager connectivityManager;

    public TetherManager(Context context) {
        this.context = context;
    }

    /**
     * Must run before connectivityManager is used; until then the field is null.
     */
    public void init() {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
