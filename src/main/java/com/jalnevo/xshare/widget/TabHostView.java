/*
 * Row of tabs built by setTabCount, each tagged with its index. Clicking an unselected tab selects
 * it and notifies the listener, while selectTab changes the selection silently. setTabCount must
 * run before selectTab or setTabText, since both read the tabs array.
 */
package com.jalnevo.xshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jalnevo.xshare.R;

public class TabHostView extends LinearLayout implements View.OnClickListener {
    public OnTabSelectListener tabSelectListener;
    /**
     * -1 means no tab is selected yet, so the first click always notifies.
     */
    public int selectedIndex = -1;
    public TabView[] tabs;

    public interface OnTabSelectListener {
        void onTabSelected(View view, int index);
    }

    public TabHostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void selectTab(int index) {
        for (TabView tv : this.tabs) {
            // Tags are the boxed Integers set in setTabCount, so equals compares indexes.
            if (tv.getTag().equals(Integer.valueOf(index))) {
                tv.setSelected(true);
            } else {
                tv.setSelected(false);
            }
        }
        this.selectedIndex = index;
    }

    public void setTabText(int index, String text) {
        if (index < this.tabs.length) {
            this.tabs[index].setText(text);
        }
    }

    public void onClick(View view) {
        int index = ((Integer) view.getTag()).intValue();
        if (index != this.selectedIndex) {
            selectTab(index);
            if (this.tabSelectListener != null) {
                // The listener receives the host view, not the clicked tab.
                this.tabSelectListener.onTabSelected(this, index);
            }
        }
    }

    public void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setOnTabSelectListener(OnTabSelectListener tabSelectListener) {
        this.tabSelectListener = tabSelectListener;
    }

    // Each tab is tagged with its index
    public void setTabCount(int count) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        tabs = new TabView[count];
        for (int i = 0; i < count; i++) {
            TabView child = (TabView) inflater.inflate(R.layout.tab_view, null);
            // -2 and -1 are WRAP_CONTENT width and MATCH_PARENT height.
            addView(child, -2, -1);
            child.setTag(i);
            child.setOnClickListener(this);
            tabs[i] = child;
        }
    }
}
