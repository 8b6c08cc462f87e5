/*
 * Builds the tag dialog's body and keeps two pending sets, applied and removed, that record the
 * user's edits without changing any note. Every edit updates those sets and then calls refresh,
 * which recounts each known tag against the notes and installs a new adapter. An edit can be a
 * typed tag, a tapped row or a bulk update from the adapter. Both sets keep insertion order, and
 * that is the order getAppliedTags and getRemovedTags return.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.dialog.TagDialogClickDelegate;
import com.renreria.mate.dialog.TagManagerDialogAdapter;
import com.renreria.mate.model.InkspaceTag;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The tag dialog's content: a field that applies a new tag and the list of known tags with how
 * many of the notes carry each. Tapping a tag that all notes carry removes it, any other applies
 * it. What was applied and removed is read when the dialog closes.
 */
public class TagsDialogContentView extends LinearLayout implements TagDialogClickDelegate {

    private final List<Note> notes;
    private final Set<String> allTags;
    private final Set<String> applied = new LinkedHashSet<>();
    private final Set<String> removed = new LinkedHashSet<>();
    private final RecyclerView recyclerView;

    public TagsDialogContentView(Context context, List<Note> notes, Set<String> knownTags) {
        super(context);
        this.notes = notes;
        // Known tags plus every tag already on the notes, in first-seen order, so each one can be
        // listed.
        this.allTags = new LinkedHashSet<>(knownTags);
        for (Note note : notes) allTags.addAll(note.getTags());
        setOrientation(VERTICAL);

        EditText newTag = new EditText(context);
        newTag.setId(R.id.tag_dialog_new_tag);
        newTag.setSingleLine();
        newTag.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Any editor action submits the text. Blank or whitespace-only text is ignored. A new tag
        // is treated as carried by no note, so the click applies it.
        newTag.setOnEditorActionListener((v, actionId, event) -> {
            String tag = v.getText().toString().trim();
            if (!tag.isEmpty()) {
                allTags.add(tag);
                onTagClicked(tag, TagManagerDialogAdapter.TagAppliedState.NONE);
                v.setText("");
            }
            return true;
        });
        addView(newTag);

        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        addView(recyclerView);
        refresh();
    }

    private void refresh() {
        List<InkspaceTag> noteTags = new ArrayList<>();
        for (String tag : allTags) {
            int count = 0;
            for (Note note : notes) {
                // An applied tag counts for every note and a removed one for none, whatever the
                // note holds. For example, with 3 notes and a tag on 1, the count is 1; it becomes
                // 3 after applying and 0 after removing, and a zero count drops the row.
                if ((note.containsTag(tag) || applied.contains(tag)) && !removed.contains(tag)) count++;
            }
            if (count > 0) noteTags.add(new InkspaceTag(tag, count));
        }
        recyclerView.setAdapter(new TagManagerDialogAdapter(getContext(), allTags, noteTags, notes.size(), this));
    }

    @Override
    public void onTagClicked(String tag, TagManagerDialogAdapter.TagAppliedState state) {
        // A click moves the tag from one pending set to the other, so afterwards it is in exactly
        // one of them.
        if (state == TagManagerDialogAdapter.TagAppliedState.ALL) {
            applied.remove(tag);
            removed.add(tag);
        } else {
            removed.remove(tag);
            applied.add(tag);
        }
        refresh();
    }

    @Override
    public void onTagsUpdated(List<String> appliedTags, List<String> removedTags) {
        // Bulk updates are added as given. Where a tag ends up in both sets, refresh counts it as
        // removed.
        applied.addAll(appliedTags);
        removed.addAll(removedTags);
        refresh();
    }

    public String[] getAppliedTags() {
        return applied.toArray(new String[0]);
    }

    public String[] getRemovedTags() {
        return removed.toArray(new String[0]);
    }
}
