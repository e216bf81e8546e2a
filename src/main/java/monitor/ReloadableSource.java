package monitor;

import android.app.Application;

import androidx.lifecycle.LiveData;

import data.ObservableData;

import app.backup.FileGroupList;

/**
 * Base for sources that reload a FileGroupList in the background and publish it through liveData.
 */
public abstract class ReloadableSource {

    public Application application;

    public int mode;

    public ObservableData<FileGroupList> liveData;

    /**
     * Lets the first setMode call skip reloading, since activation already triggers a refresh.
     */
    public boolean firstLoad = true;

    public ReloadableSource(Application application) {
        this.application = application;
    }

    public abstract void refresh();

    public LiveData<FileGroupList> getLiveData() {
        return liveData;
    }

    /**
     * Refresh is queued before mode is stored, so a fast background load may still read the old
     * mode.
     */
    public void setMode(int mode) {
        if (this.firstLoad) {
            this.firstLoad = false;
        } else {
            refresh();
        }
        this.mode = mode;
    }
}
