package app.viewmodel;

import android.app.Application;

import monitor.ImageMonitor;

/**
 * Photos grouped by folder (ImageMonitor mode 0).
 */
public class PhotoListViewModel extends ImageMonitor {

    public PhotoListViewModel(Application application) {
        super(application);
        mode = 0;
    }
}
