package com.renreria.mate.dialog;

/**
 * One row of a context menu: the view id its click reports (NO_ID for a text-only row, such as a
 * hint) and its text. A disabled or disableItem row shows greyed and reports no click.
 */
public class MenuItemData {
    public int viewId;
    public String text;
    public boolean enabled = true;
    public boolean disableItem;
    public int textCase;

    public MenuItemData(int viewId, String text) {
        this.viewId = viewId;
        this.text = text;
    }
}
