package com.renreria.mate.dialog;

import android.content.Context;

import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.view.TagsDialogContentView;

import java.util.List;

/**
 * Builds the tag dialog's content for the notes, listing the library's known tags.
 */
public class TagManagerDialogBuilder {

    public static TagsDialogContentView getContentView(Context context, List<Note> notes, int defaultTabIndex) {
        return new TagsDialogContentView(context, notes, DatabaseManager.getInstance(context).getTagsHolder().getTags());
    }
}
