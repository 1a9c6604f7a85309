/*
 * Plain in-memory MenuItem that stores ids, order, title, icon, intent, shortcuts, visibility and
 * a click listener, set through fluent setters that return this. Checkable, checked and enabled
 * share one int of bit flags. Icons and titles given by resource id are resolved at once through
 * the Context passed to the constructor. Action views, action providers, submenus and menu info
 * are not kept, and their getters return null or false.
 */
package com.evrarel.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

public class MenuItemImpl implements MenuItem {

    private Context context;
    private MenuItem.OnMenuItemClickListener clickListener;

    private int groupId;
    private int itemId;
    private int order;

    /**
     * Bit 0x1 is checkable, 0x2 checked and 0x10 enabled. It starts at 0, so a new item reports
     * not enabled and not checkable until the setters run.
     */
    private int flags;
    private Drawable icon;
    private CharSequence title;
    private CharSequence titleCondensed;
    /**
     * Starts false, so isVisible() stays false until setVisible(true).
     */
    private boolean visible;
    private Intent intent;

    private char numericShortcut;
    private char alphabeticShortcut;

    /**
     * Only ids, order and Context are fixed here; title, icon and flags come later from setters.
     */
    public MenuItemImpl(Context context, int groupId, int itemId, int order) {
        this.context = context;
        this.groupId = groupId;
        this.itemId = itemId;
        this.order = order;
    }

    public MenuItemImpl loadIcon(int resId) {
        // Loads the drawable right away from the Context's resources; an unknown id throws from
        // Resources instead of storing null.
        this.icon = context.getResources().getDrawable(resId);
        return this;
    }

    @Override
    public boolean collapseActionView() {
        return false;
    }

    @Override
    public boolean expandActionView() {
        return false;
    }

    @Override
    public ActionProvider getActionProvider() {
        return null;
    }

    @Override
    public View getActionView() {
        return null;
    }

    @Override
    public char getAlphabeticShortcut() {
        return alphabeticShortcut;
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public int getItemId() {
        return itemId;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return null;
    }

    @Override
    public char getNumericShortcut() {
        return numericShortcut;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public SubMenu getSubMenu() {
        return null;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public CharSequence getTitleCondensed() {
        return titleCondensed;
    }

    @Override
    public boolean hasSubMenu() {
        return false;
    }

    @Override
    public boolean isActionViewExpanded() {
        return false;
    }

    @Override
    public boolean isCheckable() {
        return (flags & 0x1) != 0; // CHECKABLE
    }

    @Override
    public boolean isChecked() {
        return (flags & 0x2) != 0; // CHECKED
    }

    @Override
    public boolean isEnabled() {
        return (flags & 0x10) != 0; // ENABLED
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        return null;
    }

    @Override
    public MenuItem setActionView(int resId) {
        return null;
    }

    @Override
    public MenuItem setActionView(View view) {
        // Throws on every call, while the int overload returns null instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public MenuItem setAlphabeticShortcut(char shortcutKey) {
        alphabeticShortcut = shortcutKey;
        return this;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        // Clears the bit, then sets it again only when asked. For example, flags 0x13 with
        // setCheckable(false) gives 0x12, leaving checked and enabled alone.
        flags = (flags & ~0x1) | (checkable ? 0x1 : 0);
        return this;
    }

    @Override
    public MenuItem setChecked(boolean checked) {
        // Same mask pattern with bit 0x2: flags 0x13 with setChecked(false) gives 0x11.
        flags = (flags & ~0x2) | (checked ? 0x2 : 0);
        return this;
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        // Bit 0x10: setEnabled(true) on 0x0 gives 0x10.
        flags = (flags & ~0x10) | (enabled ? 0x10 : 0);
        return this;
    }

    @Override
    public MenuItem setIcon(int resId) {
        // Shares the resource path with loadIcon, which also returns this.
        return loadIcon(resId);
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char shortcutKey) {
        numericShortcut = shortcutKey;
        return this;
    }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        return null;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    @Override
    public MenuItem setShortcut(char numericShortcut, char alphabeticShortcut) {
        // Sets both shortcut chars in one call, overwriting any values from the single setters.
        this.numericShortcut = numericShortcut;
        this.alphabeticShortcut = alphabeticShortcut;
        return this;
    }

    @Override
    public void setShowAsAction(int actionEnum) {
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        return null;
    }

    @Override
    public MenuItem setTitle(int resId) {
        // Resolved to a String immediately, so a later locale change does not update the stored
        // title.
        this.title = context.getResources().getString(resId);
        return this;
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        this.titleCondensed = title;
        return this;
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

}
