package com.renreria.mate.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.util.StrokeRendererHelper;
import com.renreria.mate.util.StrokeUtils;
import com.renreria.mate.view.OverlayPhotoViewContainer;

/**
 * One page per note of the collection: the note's strokes drawn in its orientation, under the
 * semantic overlays. A page view is tagged "previewImage" + its position.
 */
public class PreviewPagerAdapter extends PagerAdapter {

    public static final String PAGE_TAG = "previewImage";

    private final Context context;
    private final OverlayPhotoViewContainer.OnOverlaySelectedListener overlaySelectedListener;
    private NotesCollection notesCollection;

    public PreviewPagerAdapter(Context context, OverlayPhotoViewContainer.OnOverlaySelectedListener listener) {
        this.context = context;
        this.overlaySelectedListener = listener;
    }

    public void setNotesCollection(NotesCollection notesCollection) {
        this.notesCollection = notesCollection;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return notesCollection == null ? 0 : notesCollection.size();
    }

    public Note getNoteForPosition(int position) {
        return notesCollection.getNote(position);
    }

    /**
     * The note at the library index no longer carries the filter tag: the filter is applied again,
     * which drops its page.
     */
    public void removeTaggedItem(int libraryIndex) {
        if (notesCollection.getFilterTag() != null) {
            notesCollection.filterByTag(notesCollection.getFilterTag().getName());
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        OverlayPhotoViewContainer page = new OverlayPhotoViewContainer(context);
        page.setOnOverlaySelectedListener(overlaySelectedListener);
        page.setTag(PAGE_TAG + position);
        renderPage(page, getNoteForPosition(position));
        container.addView(page);
        return page;
    }

    /** Draws the note's strokes, through the app's stroke renderer, into the page's image. */
    public void renderPage(OverlayPhotoViewContainer page, Note note) {
        if (note == null) return;
        Note fullNote = DatabaseManager.getInstance(context).loadFullNote(note);
        Bitmap bitmap = new StrokeRendererHelper(context)
                .setNoteDimensions(fullNote.getWidthDPForOrientation(), fullNote.getHeightDPForOrientation())
                .setNoteOrientation(fullNote.getOrientation())
                .setRenderStrokes(StrokeUtils.getStrokes(fullNote))
                .setBackground(Color.WHITE)
                .getBitmap();
        page.getPhotoView().setImageBitmap(bitmap);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /** Pages are made again after a change, so a removed or rotated note never shows stale. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
