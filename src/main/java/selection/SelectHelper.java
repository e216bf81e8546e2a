package selection;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Long-press drag selection: after startSelection the touch stream is taken over and every
 * adapter position between the start and the row under the finger is reported as selected;
 * positions the drag leaves again are reported as deselected.
 */
public class SelectHelper implements RecyclerView.OnItemTouchListener {
    private Callback callback;
    private boolean enabled;
    private boolean active;
    private int start = RecyclerView.NO_POSITION;
    private int lo;
    private int hi;

    public interface Callback {
        void onPress(int position);

        void onTap(int position);

        void onRangeSelected(int start, int end, boolean select);
    }

    public SelectHelper setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public SelectHelper setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public void startSelection(int position) {
        if (!enabled || position == RecyclerView.NO_POSITION || callback == null) {
            return;
        }
        active = true;
        start = lo = hi = position;
        callback.onPress(position);
        callback.onRangeSelected(position, position, true);
    }

    private void dragTo(int position) {
        int newLo = Math.min(start, position);
        int newHi = Math.max(start, position);
        if (newLo == lo && newHi == hi) {
            return;
        }
        if (lo < newLo) {
            callback.onRangeSelected(lo, newLo - 1, false);
        }
        if (hi > newHi) {
            callback.onRangeSelected(newHi + 1, hi, false);
        }
        lo = newLo;
        hi = newHi;
        callback.onRangeSelected(lo, hi, true);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return active;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!active) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    int position = rv.getChildAdapterPosition(child);
                    if (position != RecyclerView.NO_POSITION) {
                        dragTo(position);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                start = RecyclerView.NO_POSITION;
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
