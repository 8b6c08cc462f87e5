package com.renreria.mate.dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one menu (or one section of the export menu, with its title).
 */
public class MenuData<T extends MenuItemData> {
    private final List<T> items = new ArrayList<>();
    private final String title;

    public MenuData(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void add(T item) {
        items.add(item);
    }

    public int getItemCount() {
        return items.size();
    }

    public T getDataAt(int position) {
        return items.get(position);
    }

    /** The row with the view id, or null. */
    public T getDataFor(int viewId) {
        for (T item : items) {
            if (item.viewId == viewId) return item;
        }
        return null;
    }
}
