package com.renreria.mate.event;

import android.graphics.Path;

import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.util.Holder;

import java.util.List;

/**
 * Event defining a load response holding the strokes and paths of a note.
 * 
 */
public class LoadStrokesResponseEvent extends Holder<List<Stroke>> {

    private List<Path> paths;
    
    /**
     * Both lists are null when loading failed or the file held no data.
     */
    public LoadStrokesResponseEvent( final List<Stroke> strokes ,List<Path> paths) {
        super(strokes);
        this.paths = paths;
    }

    public List<Stroke> getStrokes() {
        return get();
    }

	public List<Path> getPaths() {
		return paths;
	}
    
    
}
