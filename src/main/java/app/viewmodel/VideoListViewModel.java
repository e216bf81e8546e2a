package app.viewmodel;

import android.app.Application;

import monitor.VideoMonitor;

/**
 * Camera videos (VideoMonitor mode 1).
 */
public class VideoListViewModel extends VideoMonitor {

    public VideoListViewModel(Application application) {
        super(application);
        mode = 1;
    }
}
