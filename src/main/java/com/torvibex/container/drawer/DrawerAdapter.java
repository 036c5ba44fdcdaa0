/*
 * Feeds the navigation drawer's two-level list, where top-level DrawerItems are groups and their
 * children lists are child rows. Each row's view is created by its NavigationTarget. It is then
 * given a content description, icon, text, font styling, and a background whose color marks the
 * controller's selectedItem. The controller owns the list view and the selection. Besides binding,
 * the adapter offers lookups by type and revealItem, which expands a group and selects the row for
 * a given item.
 */
package com.torvibex.container.drawer;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.PurchaseHelper;

import java.util.ArrayList;

public class DrawerAdapter extends BaseExpandableListAdapter {

    protected DrawerController controller;
    private LayoutInflater inflater;
    private Resources resources;
    private ArrayList<DrawerItem> items;

    public DrawerAdapter(DrawerController controller, ArrayList<DrawerItem> items) {
        this.controller = controller;
        this.resources = controller.activity.getResources();
        this.items = items;
        this.inflater = LayoutInflater.from(controller.activity);
    }

    /**
     * Uses the sub-item background style, with the selection color when this child is the
     * controller's selectedItem.
     */
    private void applyItemBackground(DrawerItem child, View view) {
        int colorRes = childBackgroundColor(child);
        view.setBackgroundDrawable(PurchaseHelper.createBackground(controller.activity, resources.getColor(colorRes), PurchaseHelper.BackgroundType.SubItem));
    }

    private void bindChildText(DrawerItem child, View view) {
        TextView textView = (TextView) view.findViewById(R.id.drawer_child_item_title);
        // Titles that contain a line break may wrap; all others, including a null title, are kept
        // to one line.
        textView.setSingleLine(child.title == null || !child.title.toString().contains("\n"));
        textView.setText(child.title);
        DrawerController.styleItemView(view, textView, controller.activity);
    }

    private void bindChildIcon(DrawerItem child, View view) {
        ImageView imgView = (ImageView) view.findViewById(R.id.drawer_child_item_icon);
        // Child layouts without an icon view are left alone. A child with no icon has the view set
        // to GONE, so it takes no space.
        if (imgView != null) {
            if (child.icon != null) {
                imgView.setImageBitmap(child.type.getIconBitmap(child.icon));
                imgView.setVisibility(View.VISIBLE);
            } else {
                imgView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Searches only the top-level groups and returns the index of the first type match, or -1;
     * children are not examined.
     */
    int indexOfType(NavigationTarget type) {
        int i = 0, size = items.size();
        for (; i < size; i++) {
            DrawerItem item = items.get(i);
            if (item.type == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stores the list as given, not copied, so later changes by the caller show up on the next
     * rebind.
     */
    void setItems(ArrayList<DrawerItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public DrawerItem getGroupItem(int groupPosition) {
        return items.get(groupPosition);
    }

    public DrawerItem getChildItem(int groupPosition, int childPosition) {
        return getGroupItem(groupPosition).children.get(childPosition);
    }

    /**
     * For a child, expands its parent's group and selects the child at its position in the
     * parent's children. For a group, it expands and selects the group itself. The group is found
     * by type, so the first group of that type is used.
     */
    void revealItem(DrawerItem item) {
        // expand & highlight
        final int index = indexOfType(item.parent == null ? item.type : item.parent.type);
        controller.listView.expandGroup(index);
        if (item.parent != null) {
            controller.listView.setSelectedChild(index, item.parent.children.indexOf(item), true);
        } else {
            controller.listView.setSelectedGroup(index);
        }
    }

    /**
     * Returns true when any group, or any direct child of a group, matches one of the given types;
     * deeper levels are not searched.
     */
    public boolean containsType(NavigationTarget... types) {
        for (DrawerItem item : items) {
            if (item.type.isAnyOf(types)) {
                return true;
            }
            for (DrawerItem subItem : item.children) {
                if (subItem.type.isAnyOf(types)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected int childBackgroundColor(DrawerItem item) {
        return controller.selectedItem == item ? R.color.drawer_list_item_sel_bg : R.color.drawer_item_child_background;
    }

    /**
     * Searches only children, never the groups themselves, and returns the first child whose type
     * matches, or null.
     */
    DrawerItem findItem(NavigationTarget type) {
        for (int i = 0, size = items.size(); i < size; i++) {
            DrawerItem group = items.get(i);
            for (int j = 0, childCount = group.children.size(); j < childCount; j++) {
                if (group.children.get(j).type == type) {
                    return group.children.get(j);
                }
            }
        }
        return null;
    }

    protected int groupBackgroundColor(DrawerItem group) {
        return controller.selectedItem == group ? R.color.drawer_list_item_sel_bg : R.color.drawer_list_bg;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildItem(groupPosition, childPosition);
    }

    /**
     * Ids are plain positions. With hasStableIds true, an id stays tied to a slot, not to an item,
     * when the items change.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * The view type comes from the child's NavigationTarget, so the list recycles views only
     * between children of the same kind. The value must stay below getChildTypeCount.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return NavigationTarget.getViewType(getChildItem(groupPosition, childPosition).type);
    }

    @Override
    public int getChildTypeCount() {
        return NavigationTarget.getViewTypeCount();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        final DrawerItem child = getChildItem(groupPosition, childPosition);
        view = child.type.createChildView(inflater, view, parent, child);
        view.setContentDescription(child.type.getContentDescription(child.getDescriptionArg()));
        bindChildIcon(child, view);
        bindChildText(child, view);
        applyItemBackground(child, view);
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroupItem(groupPosition).children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupItem(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * All groups share one view type, so any recycled group view may be handed to a group's
     * createGroupView.
     */
    @Override
    public int getGroupType(int groupPosition) {
        return 0;
    }

    @Override
    public int getGroupTypeCount() {
        return 1;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        final DrawerItem group = getGroupItem(groupPosition);
        view = group.type.createGroupView(inflater, view, parent, group);
        view.setContentDescription(group.type.getContentDescription(group.getDescriptionArg()));

        if (group.icon != null) {
            ((ImageView) view.findViewById(R.id.drawer_group_item_icon)).setImageResource(group.icon);
        }

        TextView textView = (TextView) view.findViewById(R.id.drawer_group_item_title);
        textView.setText(group.title);

        ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
        // Groups without children keep the arrow's space but hide it. Other groups show the
        // collapse or expand image according to the current state.
        if (group.children.isEmpty()) {
            arrow.setVisibility(View.INVISIBLE);
        } else {
            arrow.setImageResource(isExpanded ? R.drawable.drawer_navigation_collapse : R.drawable.drawer_navigation_expand);
            arrow.setContentDescription(isExpanded ? "collapse" : "expand");
            arrow.setVisibility(View.VISIBLE);
        }
        DrawerController.styleItemView(view, textView, controller.activity);
        // Uses the selection color when this group is the controller's selectedItem, and the plain
        // drawer background otherwise.
        int colorRes = groupBackgroundColor(group);
        view.setBackgroundDrawable(PurchaseHelper.createDefaultBackground(controller.activity, resources.getColor(colorRes)));
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Lists the two-level tree by type, one line per item, with children prefixed by " |-- ".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(this.getClass().getCanonicalName());
        sb.append("\nitems:");
        for (int i = 0, size = items.size(); i < size; i++) {
            DrawerItem item = items.get(i);
            sb.append("\n ").append(item.type);
            for (int j = 0, childCount = item.children.size(); j < childCount; j++) {
                sb.append("\n |-- ").append(item.children.get(j).type);
            }
        }
        return sb.toString();
    }
}
