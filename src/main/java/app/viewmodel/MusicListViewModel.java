package app.viewmodel;

import android.app.Application;

import monitor.AudioMonitor;

/**
 * Songs grouped by artist (AudioMonitor mode 0).
 */
public class MusicListViewModel extends AudioMonitor {

    public MusicListViewModel(Application application) {
        super(application);
        mode = 0;
    }
}
