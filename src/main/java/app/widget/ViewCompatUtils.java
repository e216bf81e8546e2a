/*
 * Static view helpers for window insets padding, dp conversion, ancestor elevation, layout
 * direction and blend mode mapping. applyInitialPadding records a view's padding once, then hands
 * each insets dispatch a fresh copy of it, so padding does not build up across repeated
 * dispatches. requestInsetsWhenAttached makes sure an insets pass runs even for a view that is not
 * yet attached.
 */
package app.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class ViewCompatUtils {
    public static void applyInitialPadding(final View view, final PaddingListener listener) {
        // Start and end padding go into the left and right fields, so in RTL layouts left holds
        // the visual right padding.
        final RelativePadding initialPadding = new RelativePadding(
                ViewCompat.getPaddingStart(view),
                view.getPaddingTop(),
                ViewCompat.getPaddingEnd(view),
                view.getPaddingBottom()
        );

        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override // androidx.core.view.OnApplyWindowInsetsListener
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // A new copy on every dispatch lets the listener change it without altering the
                // recorded baseline.
                return listener.onApplyPadding(v, insets, new RelativePadding(initialPadding));
            }
        });

        requestInsetsWhenAttached(view);
    }

    public static float dpToPx(Context context, int dp) {
        // For example, 8 dp on a display with density 2 gives 16 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float sumAncestorOffsets(View view) {
        float offset = 0.0f;
        ViewParent parent = view.getParent();
        // Walks up while each parent is a View; parents of elevation 2 and 4 give 6.
        while (parent instanceof View) {
            offset += ViewCompat.getElevation((View) parent);
            parent = parent.getParent();
        }
        return offset;
    }

    public static boolean isRtl(View view) {
        // True only when getLayoutDirection returns exactly 1 (RTL).
        return ViewCompat.getLayoutDirection(view) == 1;
    }

    public static PorterDuff.Mode toPorterDuffMode(int mode, PorterDuff.Mode fallback) {
        if (mode == 3) {
            return PorterDuff.Mode.SRC_OVER;
        }

        if (mode == 5) {
            return PorterDuff.Mode.SRC_IN;
        }

        if (mode == 9) {
            return PorterDuff.Mode.SRC_ATOP;
        }

        if (mode == 14) {
            return PorterDuff.Mode.MULTIPLY;
        }

        if (mode == 15) {
            return PorterDuff.Mode.SCREEN;
        }

        // Any value not listed, for example 7, returns the fallback.
        return mode != 16 ? fallback : PorterDuff.Mode.ADD;
    }

    public static void requestInsetsWhenAttached(final View view) {
        if (ViewCompat.isAttachedToWindow(view)) {
            ViewCompat.requestApplyInsets(view);
        } else {
            // Until the view is attached, the requestApplyInsets call is deferred. The listener removes itself
            // first, so it runs at most once, even if the view is attached again.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override // android.view.View.OnAttachStateChangeListener
                public void onViewAttachedToWindow(View v) {
                    view.removeOnAttachStateChangeListener(this);
                    ViewCompat.requestApplyInsets(view);
                }

                @Override // android.view.View.OnAttachStateChangeListener
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    public static class RelativePadding {
        public int left;
        public int top;
        public int right;
        public int bottom;

        public RelativePadding(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        /**
         * Copies the fields, so changes to the copy leave the original untouched.
         */
        public RelativePadding(RelativePadding original) {
            this.left = original.left;
            this.top = original.top;
            this.right = original.right;
            this.bottom = original.bottom;
        }
    }

    public interface PaddingListener {
        WindowInsetsCompat onApplyPadding(View view, WindowInsetsCompat insets, RelativePadding originalPadding);
    }
}
