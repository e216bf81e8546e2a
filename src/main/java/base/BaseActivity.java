package base;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevo.xshare.R;

/**
 * Base of the titled screens. Every layout set on it holds the title bar (bar_back_btn, bar_title):
 * the title goes to bar_title, and the back button asks handleBackPress before the screen closes.
 */
public class BaseActivity extends AppCompatActivity {

    /** Style given to setNavigationStyle; 2 is the light bar (white bar, dark title and status bar icons). */
    public int navigationStyle;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        View back = findViewById(R.id.bar_back_btn);
        if (back != null) {
            back.setOnClickListener(v -> onBackButtonClicked());
        }
        onTitleChanged(getTitle(), getTitleColor());
    }

    public final void onBackButtonClicked() {
        // Screens whose fragments take back first route the title-bar button through onBackPressed.
        if (hasBackNavigation()) {
            onBackPressed();
        } else if (handleBackPress()) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (handleBackPress()) {
            super.onBackPressed();
        }
    }

    /** Called on the title-bar back button and the hardware back key; true lets the screen close. */
    public boolean handleBackPress() {
        return true;
    }

    /** True when back (title bar as well) goes through onBackPressed, so fragments see it first. */
    public boolean hasBackNavigation() {
        return false;
    }

    /** True for a screen that runs on its own; the base takes no action on it. */
    public boolean isStandalone() {
        return false;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        TextView titleView = findViewById(R.id.bar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    public void setNavigationStyle(int style) {
        navigationStyle = style;
        View bar = findViewById(R.id.bar_title);
        if (style == 2) {
            if (bar != null) {
                ((View) bar.getParent()).setBackgroundColor(Color.WHITE);
                ((TextView) bar).setTextColor(0xFF212121);
                View back = findViewById(R.id.bar_back_btn);
                if (back instanceof TextView) {
                    ((TextView) back).setTextColor(0xFF212121);
                }
            }
            if (Build.VERSION.SDK_INT >= 23) {
                getWindow().setStatusBarColor(Color.WHITE);
                View decor = getWindow().getDecorView();
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }
}
