package com.renreria.mate.dialog;

import java.util.List;

/**
 * Told the tags a tag dialog applied to and removed from the notes it edits, and of each tag row
 * tapped (which the dialog's own content view handles).
 */
public interface TagDialogClickDelegate {
    void onTagsUpdated(List<String> appliedTags, List<String> removedTags);

    default void onTagClicked(String tag, TagManagerDialogAdapter.TagAppliedState state) {
    }
}
