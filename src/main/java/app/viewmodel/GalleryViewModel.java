package app.viewmodel;

import android.app.Application;

import monitor.ImageMonitor;

/**
 * Camera photos grouped by day (ImageMonitor mode 1).
 */
public class GalleryViewModel extends ImageMonitor {

    public GalleryViewModel(Application application) {
        super(application);
        mode = 1;
    }
}
