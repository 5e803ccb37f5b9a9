/*
 * Two-level expandable list adapter: each ExpandableGroup is a titled group row, and its children
 * are ChildItem rows with a check box. The adapter reads the group list it was given without
 * copying it and never changes item state itself. A check box therefore reflects
 * ChildItem.isChecked only after the click-handling code updates the item and the list is redrawn.
 * Group rows mirror the expanded state in their toggle button.
 */
package com.priratix.ganzhixingclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.adapter.model.ChildItem;
import com.priratix.ganzhixingclient.adapter.model.ExpandableGroup;

import java.util.List;

/**
 * Description:多级节点模版
 */
public class MultiChoiceAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<ExpandableGroup> groups;

    public MultiChoiceAdapter(Context context, List<ExpandableGroup> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Indexes straight into the group's child list, so an out-of-range position throws from
        // the list.
        return groups.get(groupPosition).getChildren().get(childPosition);
    }


    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are plain positions within the group, and group ids are likewise group
        // positions.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            // A new row is built only when no recycled one is offered; the holder stored in its
            // tag saves repeated view lookups.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_multichoice_content, null);
            holder = new ChildViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_content);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        ChildItem item = groups.get(groupPosition).getChildren().get(childPosition);
        holder.contentView.setText(item.getTitle());
        // Set on every bind because a recycled row still shows the previous child's state.
        holder.checkBox.setChecked(item.isChecked());
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getChildren().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_multichoice_title, null);
            holder = new GroupViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
            holder.toggleView = (ToggleButton) convertView.findViewById(R.id.tb_title);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        ExpandableGroup item = groups.get(groupPosition);
        holder.titleView.setText(item.getTitle());
        // The toggle shows the expanded state passed in by the list view and is refreshed each
        // time the row is bound.
        holder.toggleView.setChecked(isExpanded);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets ExpandableListView deliver child click events for every child.
        return true;
    }

    static class GroupViewHolder {
        TextView titleView;
        ToggleButton toggleView;
    }

    static class ChildViewHolder {
        TextView contentView;
        CheckBox checkBox;
    }
}
