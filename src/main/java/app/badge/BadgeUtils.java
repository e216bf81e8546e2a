package app.badge;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

/** Static helper methods for setting badge drawables' bounds and attaching them to anchor views. */
public class BadgeUtils {

  /**
   * Views gain getOverlay() only from API 18, so older devices need a custom badge parent to draw
   * the badge.
   */
  public static final boolean legacyOverlay = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2);

  /** Attach the badge drawable to the provided view. */
  public static void attach(BadgeDrawable badgeDrawable, View anchor, FrameLayout customBadgeParent) {
    // Bounds are set before attaching, so the first draw uses the anchor's current size.
    updateBounds(badgeDrawable, anchor, customBadgeParent);

    if (badgeDrawable.getCustomBadgeParent() != null) {
      badgeDrawable.getCustomBadgeParent().setForeground(badgeDrawable);
    }
    else if (legacyOverlay) {
      throw new IllegalArgumentException("Trying to reference null customBadgeParent");
    }
    else {
      anchor.getOverlay().add(badgeDrawable);
    }
  }

  /** Detach the badge drawable from the provided view. */
  public static void detach(BadgeDrawable badgeDrawable, View anchor) {
    if (badgeDrawable != null) {
      if (!legacyOverlay && badgeDrawable.getCustomBadgeParent() == null) {
        anchor.getOverlay().remove(badgeDrawable);
      } else {
        badgeDrawable.getCustomBadgeParent().setForeground(null);
      }
    }
  }

  /** Update the provided badge drawable bounds. */
  public static void updateBounds(BadgeDrawable badgeDrawable, View anchor, FrameLayout customBadgeParent) {
    Rect rect = new Rect();
    anchor.getDrawingRect(rect);
    // Starts from the anchor's drawing rect, in its own scrolled coordinates, before the
    // drawable's own update runs.
    badgeDrawable.setBounds(rect);
    badgeDrawable.updateBounds(anchor, customBadgeParent);
  }

  /** Sets the bounds of the provided rect based on the center coordinate provided. */
  public static void setRectAroundCenter(Rect rect, float centerX, float centerY, float halfWidth, float halfHeight) {
    // Casts truncate toward zero: center 10 with half-width 2.5 gives left 7 and right 12.
    rect.set((int)(centerX - halfWidth), (int)(centerY - halfHeight), (int)(centerX + halfWidth), (int)(centerY + halfHeight));
  }
}
