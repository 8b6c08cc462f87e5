/*
 * Turns array resources into MenuData and MenuData into views of text rows. getMenuData reads
 * id/text pairs into one MenuData, and getExportMenuData reads one such menu per section and
 * attaches the titles. Both view builders inflate a holder and fill it through addRows. The export
 * view also adds a disabled title row before each titled section.
 */
package com.renreria.mate.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renreria.mate.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Menus from array resources. A menu array holds pairs: the row's view id (@null for a text-only
 * row) and its text. The export menu is an array of such menu arrays, one per section, with the
 * section titles in a second array.
 */
public class ListMenuFactory {

    public static MenuData<MenuItemData> getMenuData(Context context, int arrayRes) {
        return getMenuData(context, arrayRes, null);
    }

    private static MenuData<MenuItemData> getMenuData(Context context, int arrayRes, String title) {
        MenuData<MenuItemData> menuData = new MenuData<>(title);
        TypedArray array = context.getResources().obtainTypedArray(arrayRes);
        // Steps two entries at a time and stops before an unpaired last entry: with 5 entries it
        // reads pairs 0/1 and 2/3 and ignores entry 4.
        for (int i = 0; i + 1 < array.length(); i += 2) {
            // An @null id entry gives View.NO_ID.
            menuData.add(new MenuItemData(array.getResourceId(i, View.NO_ID), array.getString(i + 1)));
        }
        // TypedArray instances are shared by the framework and must be recycled once read.
        array.recycle();
        return menuData;
    }

    public static List<MenuData<MenuItemData>> getExportMenuData(Context context, int items, int sections) {
        List<MenuData<MenuItemData>> menus = new ArrayList<>();
        TypedArray sectionArrays = context.getResources().obtainTypedArray(items);
        String[] titles = context.getResources().getStringArray(sections);
        for (int i = 0; i < sectionArrays.length(); i++) {
            // A missing title becomes null, so that section gets no header row: 3 sections with 2
            // titles leave the third untitled.
            menus.add(getMenuData(context, sectionArrays.getResourceId(i, 0), i < titles.length ? titles[i] : null));
        }
        sectionArrays.recycle();
        return menus;
    }

    public static View getContentViewForMenu(MenuData<?> menuData, Context context, View.OnClickListener listener) {
        // Inflated without a parent; the caller attaches the returned view.
        ViewGroup holder = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.context_menu_holder, null, false);
        addRows(holder, menuData, context, listener);
        return holder;
    }

    public static View getExportViewForMenu(List<MenuData<MenuItemData>> menuData, Context context, View.OnClickListener listener) {
        ViewGroup holder = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.context_menu_holder, null, false);
        for (MenuData<MenuItemData> section : menuData) {
            if (section.getTitle() != null) {
                TextView title = (TextView) LayoutInflater.from(context).inflate(R.layout.context_menu_text_view, holder, false);
                title.setText(section.getTitle());
                // Disabled, so the header shows as a row that can't be clicked.
                title.setEnabled(false);
                holder.addView(title);
            }
            addRows(holder, section, context, listener);
        }
        return holder;
    }

    private static void addRows(ViewGroup holder, MenuData<?> menuData, Context context, View.OnClickListener listener) {
        for (int i = 0; i < menuData.getItemCount(); i++) {
            MenuItemData data = menuData.getDataAt(i);
            TextView row = (TextView) LayoutInflater.from(context).inflate(R.layout.context_menu_text_view, holder, false);
            row.setText(data.text);
            // Only textCase 3 turns on all caps; any other value leaves the text as written.
            row.setAllCaps(data.textCase == 3);
            row.setId(data.viewId);
            // A row is live only when it is enabled and not marked disabled. Dead rows get no
            // listener, so the shared listener hears only live rows and tells them apart by view
            // id.
            boolean enabled = data.enabled && !data.disableItem;
            row.setEnabled(enabled);
            if (enabled && listener != null) row.setOnClickListener(listener);
            // Each row spans the holder's full width.
            holder.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
