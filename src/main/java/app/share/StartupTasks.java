/*
 * Runs StartupInit.init; the app argument is not read.
 */
package app.share;

import com.jalnevo.xshare.XShareApp;

import app.ads.StartupInit;

public class StartupTasks {
    public static void initialize(XShareApp app) {
        StartupInit.init();
    }
}
