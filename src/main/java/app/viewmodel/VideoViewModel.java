package app.viewmodel;

import android.app.Application;

import monitor.VideoMonitor;

/**
 * Videos grouped by folder (VideoMonitor mode 0).
 */
public class VideoViewModel extends VideoMonitor {

    public VideoViewModel(Application application) {
        super(application);
        mode = 0;
    }
}
