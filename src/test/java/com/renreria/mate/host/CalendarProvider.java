/*
 * Keeps inserted rows in memory, one list per table named by the URI's first path segment, and
 * answers queries over them. Insert and query agree on ids: an inserted row's id is its 1-based
 * position in its table, and query fills any _id column with that same position. Delete and update
 * change nothing and report zero rows.
 */
package com.renreria.mate.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's calendar app, the content provider behind CalendarContract, which the
 * host registers: it keeps the rows it is given, by table (events, reminders ...), prints each, and
 * answers queries from them.
 */
public class CalendarProvider extends ContentProvider {

    private final Map<String, List<ContentValues>> tables = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        // The first insert into a table creates its list, so a query of a table never written gets
        // an empty cursor.
        List<ContentValues> rows = tables.computeIfAbsent(table, t -> new ArrayList<>());
        // A copy is kept, so later changes to the caller's values do not reach the stored row.
        rows.add(new ContentValues(values));
        System.out.println("[calendar] " + table + " " + rows.size() + ": " + values);
        // The query string is dropped before the id is appended, so the third row of a table gets
        // a URI ending in its table path plus /3.
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = tables.getOrDefault(uri.getPathSegments().get(0), new ArrayList<>());
        // With no projection the columns come from the first row's keys, so keys only later rows
        // have are not returned; an empty table gives a lone _id column.
        String[] columns = projection != null ? projection
                : rows.isEmpty() ? new String[] {"_id"} : rows.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                // _id is always the row's position, never a stored value; a column a row lacks
                // reads as null.
                row[c] = columns[c].equals("_id") ? (Object) (i + 1) : rows.get(i).get(columns[c]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
