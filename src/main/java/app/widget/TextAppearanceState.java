/*
 * Keeps a TextPaint styled from a Material TextAppearance and caches the width of measured text. A
 * weakly held callback is told when the font changes, and the same happens when an asynchronously
 * loaded font arrives or fails. Each of those events sets needsMeasure, which makes the next
 * measureCachedWidth call measure again instead of returning the old width.
 */
package app.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

public class TextAppearanceState {
    public TextAppearance font;
    /**
     * Starts true so that the first measureCachedWidth call measures.
     */
    public boolean needsMeasure = true;
    public final TextPaint paint;
    public final TextAppearanceFontCallback fontCallback = new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int reason) {
            TextAppearanceState.this.needsMeasure = true;
            TextAppearanceCallback callback = (TextAppearanceCallback) TextAppearanceState.this.callbackRef.get();
            if (callback != null) {
                callback.onFontUpdated();
            }
        }

        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResourceUpdated) {
            // When fontResourceUpdated is true, nothing is marked or notified.
            if (!fontResourceUpdated) {
                TextAppearanceState.this.needsMeasure = true;
                TextAppearanceCallback callback = (TextAppearanceCallback) TextAppearanceState.this.callbackRef.get();
                if (callback != null) {
                    callback.onFontUpdated();
                }
            }
        }
    };
    /**
     * Held weakly so this state does not keep its owner alive; it starts empty until setCallback
     * runs.
     */
    public WeakReference<TextAppearanceCallback> callbackRef = new WeakReference(null);
    public float cachedWidth;

    public TextAppearanceState(TextAppearanceCallback callback) {
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.paint = new TextPaint(1);
        setCallback(callback);
    }

    public final float measureText(CharSequence str) {
        return str == null ? 0.0F : this.paint.measureText(str, 0, str.length());
    }

    public TextAppearance getFont() {
        return this.font;
    }

    public TextPaint getPaint() {
        return this.paint;
    }

    /**
     * Returns the cached width while needsMeasure is false, whatever string is passed; a null
     * string measures as 0.
     */
    public float measureCachedWidth(String str) {
        if (this.needsMeasure) {
            this.cachedWidth = this.measureText(str);
            this.needsMeasure = false;
        }
        return this.cachedWidth;
    }

    public void setCallback(TextAppearanceCallback callback) {
        this.callbackRef = new WeakReference(callback);
    }

    public void updateFont(TextAppearance font, Context context) {
        // Passing the same instance does nothing. A null font still notifies the callback but
        // leaves the paint unchanged.
        if (this.font != font) {
            this.font = font;
            if (font != null) {
                font.updateMeasureState(context, this.paint, this.fontCallback);
                TextAppearanceCallback callback = (TextAppearanceCallback) this.callbackRef.get();
                if (callback != null) {
                    // Assigned between the updateMeasureState and updateDrawState calls, so updateDrawState runs with the owner's current
                    // drawable state.
                    this.paint.drawableState = callback.getState();
                }
                font.updateDrawState(context, this.paint, this.fontCallback);
                this.needsMeasure = true;
            }

            TextAppearanceCallback callback = (TextAppearanceCallback) this.callbackRef.get();
            if (callback != null) {
                callback.onFontUpdated();
                callback.onStateChange(callback.getState());
            }
        }
    }

    public void setNeedsMeasure(boolean needsMeasure) {
        this.needsMeasure = needsMeasure;
    }

    /**
     * Requires a font set earlier through updateFont, because it dereferences the font without a
     * check.
     */
    public void applyFont(Context context) {
        this.font.updateDrawState(context, this.paint, this.fontCallback);
    }

    public interface TextAppearanceCallback {
        void onFontUpdated();

        int[] getState();

        boolean onStateChange(int[] state);
    }
}
