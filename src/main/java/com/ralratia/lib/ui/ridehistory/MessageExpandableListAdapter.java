/*
 * Adapts a list of group titles, plus a map from each title to its lines, to an
 * ExpandableListView. Counts and items are looked up through the group's title, so every title in
 * groups must be a key of the map. Each row is a single text view, reused when one is passed in.
 * The optional resize listener is called after every expand or collapse.
 */
package com.ralratia.lib.ui.ridehistory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Shows the driver's messages of a booking row as expandable groups of text lines. Expanding or
 * collapsing a group tells the resize listener, so the row can make room for the list.
 */
public class MessageExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Told only that some group opened or closed, not which one.
     */
    public interface ResizeListener {
        void resize();
    }

    private final Context context;
    private final List<String> groups;
    /**
     * Keyed by group title, so two groups with the same title share one list of lines.
     */
    private final Map<String, List<String>> children;
    private ResizeListener resizeListener;

    public MessageExpandableListAdapter(Context context, List<String> groups, Map<String, List<String>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    public void setResizeListener(ResizeListener resizeListener) {
        this.resizeListener = resizeListener;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Requires the group's title to be a key of children.
        return children.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so ids are not kept across data
        // changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return textView(android.R.layout.simple_expandable_list_item_1, (String) getGroup(groupPosition), convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return textView(android.R.layout.simple_list_item_1, (String) getChild(groupPosition, childPosition), convertView, parent);
    }

    private View textView(int layout, String text, View convertView, ViewGroup parent) {
        // Both layouts used have a TextView root, so the cast holds for new and reused views
        // alike.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(layout, parent, false));
        view.setText(text);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Lines are for reading only; tapping one selects nothing.
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // The base class runs first, then the listener, which is called only when one is set.
        super.onGroupExpanded(groupPosition);
        if (resizeListener != null) {
            resizeListener.resize();
        }
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        if (resizeListener != null) {
            resizeListener.resize();
        }
    }
}
