/*
 * A node of the two-level drawer tree. The target and argument are fixed at creation, and the
 * shown title and icon are derived from them then; parent and children are filled in as the groups
 * are put together.
 */
package com.torvibex.container.drawer;

import com.torvibex.container.product.Product2;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the drawer: a group, or a child of one. The argument (a product, a purchase state,
 * a login flag) goes along to NavigationHelper; the extra text is shown on a second line.
 */
public class DrawerItem {
    public final NavigationTarget type;
    public final Object arg;
    public DrawerItem parent;
    public final List<DrawerItem> children = new ArrayList<DrawerItem>();
    public final CharSequence title;
    public final Integer icon;

    public DrawerItem(NavigationTarget type) {
        this(type, null);
    }

    public DrawerItem(NavigationTarget type, Object arg) {
        this(type, arg, null);
    }

    public DrawerItem(NavigationTarget type, Object arg, Object extra) {
        this.type = type;
        this.arg = arg;
        CharSequence title = type.getContentDescription(arg);
        // E.g. title "History" with extra "12" becomes "History\n12"; adding an extra turns the
        // CharSequence into a plain String, dropping any spans.
        this.title = extra != null ? title + "\n" + extra : title;
        // Only product items get an icon; all others keep null.
        this.icon = arg instanceof Product2 ? ((Product2) arg).getIconRes() : null;
    }

    public Object getDescriptionArg() {
        return arg;
    }

    /**
     * Returns the group, not the child, so several children can be chained onto it.
     */
    public DrawerItem addChild(DrawerItem child) {
        child.parent = this;
        children.add(child);
        return this;
    }

    public void insertChild(int index, DrawerItem child) {
        child.parent = this;
        children.add(index, child);
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }
}
