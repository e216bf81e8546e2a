/*
 * Base view model for sources that publish a FileGroupList through LiveData and reload it on
 * request; subclasses assign liveData in their constructor and implement refresh.
 */
package monitor;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.backup.FileGroupList;

public abstract class ReloadableSource extends AndroidViewModel {

    public Application application;

    public int mode;

    public MutableLiveData<FileGroupList> liveData;

    /**
     * The first setMode call only records the mode, leaving the initial load to LiveData
     * activation; every later call reloads.
     */
    public boolean firstLoad = true;

    public ReloadableSource(Application application) {
        super(application);
        this.application = application;
    }

    public abstract void refresh();

    public LiveData<FileGroupList> getLiveData() {
        return liveData;
    }

    /**
     * The mode is stored before the refresh is queued, so the background load reads the new mode.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (this.firstLoad) {
            this.firstLoad = false;
        } else {
            refresh();
        }
    }
}
