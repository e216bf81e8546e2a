package app.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

import l0.f0_2;
import l0.q_2;
import l0.x_2;

public class ViewCompatUtils {
    public static void applyInitialPadding(final View view, final PaddingListener listener) {
        // The padding is captured once, here, so later inset passes start from the original values
        // rather than from padding an earlier pass applied.
        final RelativePadding initialPadding = new RelativePadding(
                x_2.J(view),
                view.getPaddingTop(),
                x_2.I(view),
                view.getPaddingBottom()
        );

        x_2.B0(view, new q_2() {
            @Override // l0.q_2
            public f0_2 a(View v, f0_2 insets) {
                // A fresh copy is passed on every pass, so the listener can change it without
                // altering the captured baseline.
                return listener.onApplyPadding(v, insets, new RelativePadding(initialPadding));
            }
        });

        requestInsetsWhenAttached(view);
    }

    public static float dpToPx(Context context, int dp) {
        // Scales by display density; for example, 8 dp at density 2.0 gives 16.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float sumAncestorOffsets(View view) {
        float offset = 0.0f;
        ViewParent parent = view.getParent();
        // The walk stops at the first parent that is not a View. The view's own value is not
        // included.
        while (parent instanceof View) {
            offset += x_2.x((View) parent);
            parent = parent.getParent();
        }
        return offset;
    }

    public static boolean isRtl(View view) {
        // True only when x_2.D returns exactly 1.
        return x_2.D(view) == 1;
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

        // Any value not matched above, including negatives, returns fallback unchanged, and that
        // may be null.
        return mode != 16 ? fallback : PorterDuff.Mode.ADD;
    }

    public static void requestInsetsWhenAttached(final View view) {
        if (x_2.U(view)) {
            x_2.n0(view);
        } else {
            // Until the view is attached, the n0 call is deferred. The listener removes itself
            // first, so it runs at most once, even if the view is attached again.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override // android.view.View.OnAttachStateChangeListener
                public void onViewAttachedToWindow(View v) {
                    view.removeOnAttachStateChangeListener(this);
                    x_2.n0(view);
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

        public RelativePadding(RelativePadding original) {
            this.left = original.left;
            this.top = original.top;
            this.right = original.right;
            this.bottom = original.bottom;
        }
    }

    public interface PaddingListener {
        f0_2 onApplyPadding(View view, f0_2 insets, RelativePadding originalPadding);
    }
}
