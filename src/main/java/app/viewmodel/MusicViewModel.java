package app.viewmodel;

import android.app.Application;

import monitor.AudioMonitor;

/**
 * All songs A to Z (AudioMonitor mode 1).
 */
public class MusicViewModel extends AudioMonitor {

    public MusicViewModel(Application application) {
        super(application);
        mode = 1;
    }
}
