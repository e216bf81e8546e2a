/*
 * Keeps, in userVisibility, the last visibility passed through the public setVisibility, apart
 * from visibility changed through setVisibilityInternal with isUserSet false.
 */
package app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageButton;

@SuppressLint({"AppCompatCustomView"})
public class UserVisibilityImageButton extends ImageButton {

    protected UserVisibilityImageButton(Context context) {
        super(context);
    }

    public final void setVisibilityInternal(int visibility, boolean isUserSet) {
        super.setVisibility(visibility);
        if (isUserSet) {
            this.userVisibility = visibility;
        }
    }
    // Starts at 0, which is View.VISIBLE, until the first user-set change.
    public int userVisibility;
    public final int getUserSetVisibility() {
        return this.userVisibility;
    }

    @Override // android.widget.ImageButton, android.widget.ImageView, android.view.View
    public void setVisibility(int visibility) {
        setVisibilityInternal(visibility, true);
    }
}
