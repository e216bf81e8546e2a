package app.viewmodel;

import android.app.Application;

import monitor.PackageMonitor;

/**
 * Installed apps (PackageMonitor); mode 1 adds the "recently updated" group.
 */
public class AppSelectionViewModel extends PackageMonitor {

    public AppSelectionViewModel(Application application) {
        super(application);
    }
}
