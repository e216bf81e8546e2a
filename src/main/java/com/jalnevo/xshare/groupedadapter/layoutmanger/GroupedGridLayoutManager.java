package com.jalnevo.xshare.groupedadapter.layoutmanger;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import app.adapter.GroupedAdapter;

/**
 * Grid manager where only child rows may share a row; every other item type takes the full span
 * count.
 */
public class GroupedGridLayoutManager extends GridLayoutManager {
    /**
     * GroupedGridLayoutManager 获取显示 Group 的 Adapter
     */
    public GroupedAdapter mGroupAdapter;

    public GroupedGridLayoutManager(Context context, int spanCount, GroupedAdapter groupAdapter) {
        super(context, spanCount);
        this.mGroupAdapter = groupAdapter;
        // Installs the lookup at construction so the grouped span rule applies from the first
        // layout pass.
        initSpanSizeLookup();
    }

    public final void initSpanSizeLookup() {
        super.setSpanSizeLookup(new SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // V2 supplies the span count returned for any non-child item, making headers,
                // footers and all items without an adapter fill the whole row.
                int spanCount = getSpanCount();

                if (mGroupAdapter != null && mGroupAdapter.getItemType(position) == GroupedAdapter.TYPE_CHILD) {  // 若是 child，其余项占满整行
                    int groupPosition = mGroupAdapter.getGroupPosition(position);
                    int childPosition = mGroupAdapter.getChildPosition(groupPosition, position);

                    // Child width comes from the overridable getSpanSize below, which defaults to
                    // one column each.
                    return GroupedGridLayoutManager.this.getSpanSize(groupPosition, childPosition);
                }

                return spanCount;
            }
        });
    }

    /**
     * 显示在 Grid 中 child 显示列数
     * @param groupPosition group 在列表中的位置
     * @param childPosition child 在 group 中的位置
     * @return child 所对应的 spanCount 的 列数
     */
    public int getSpanSize(int groupPosition, int childPosition) { return 1; }
}
