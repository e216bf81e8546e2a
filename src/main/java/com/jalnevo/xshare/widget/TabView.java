/*
 * Single tab with a title and an indicator. Selection is mirrored onto the title, and the
 * indicator is shown only while the tab is selected.
 */
package com.jalnevo.xshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalnevo.xshare.R;

public class TabView extends FrameLayout {
    public View indicatorView;
    public TextView titleView;

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onFinishInflate() {
        super.onFinishInflate();
        // Children are found only after inflation, so setSelected and setText need the tab
        // inflated from its layout first.
        this.titleView = findViewById(R.id.tv);
        this.indicatorView = findViewById(R.id.indicator);
    }

    public void setSelected(boolean selected) {
        super.setSelected(selected);
        this.titleView.setSelected(selected);
        if (selected) {
            this.indicatorView.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the indicator from the layout while the tab is unselected.
            this.indicatorView.setVisibility(View.GONE);
        }
    }

    public void setText(String text) {
        this.titleView.setText(text);
    }

    public void setText(int resid) {
        this.titleView.setText(resid);
    }
}
