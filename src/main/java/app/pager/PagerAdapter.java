/*
 * Abstract base for page adapters: subclasses supply the page count, create and destroy page
 * objects, and match views to them. notifyDataSetChanged first tells the single observer held by
 * setObserver, under the adapter's lock. It then tells every observer registered with the
 * DataSetObservable.
 */
package app.pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    public final DataSetObservable observable = new DataSetObservable();

    public DataSetObserver observer;


    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    public CharSequence getPageTitle(int position) {
        return null;
    }

    public float getPageWidth(int position) {
        return 1f;
    }

    public abstract int getItemPosition(Object object);

    public void startUpdate(ViewGroup container) {
        startUpdate((View) container);
    }

    @Deprecated
    public void startUpdate(View container) {
    }

    public abstract Object instantiateItem(ViewGroup container, int position);

    public void finishUpdate(ViewGroup container) {
        finishUpdate((View) container);
    }

    @Deprecated
    public void finishUpdate(View container) {
    }

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /**
     * Calls the View overload, which does nothing unless a subclass overrides it; the abstract
     * ViewGroup overload is not reached from here.
     */
    public void destroyItemCompat(ViewGroup container, int position, Object object) {
        destroyItem((View) container, position, object);
    }

    @Deprecated
    public void destroyItem(View container, int position, Object object) {
    }

    /**
     * Null means no state is saved, and restoreState ignores its input by default.
     */
    public Parcelable saveState() {
        return null;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
        // Do nothing.
    }

    public void notifyDataSetChanged() {
        synchronized (this) {
            if (observer != null) {
                observer.onChanged();
            }
        }
        observable.notifyChanged();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    public void setObserver(DataSetObserver observer) {
        synchronized (this) {
            this.observer = observer;
        }
    }
}
