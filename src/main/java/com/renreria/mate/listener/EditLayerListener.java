package com.renreria.mate.listener;

/**
 * What the editor tells its screen.
 */
public interface EditLayerListener {

    /** The editor closes without saving. */
    void onCancel();

    /** The edits are stored; identifier is the saved note's, or the new page's. */
    void onSave(String identifier);

    /** The note is stored and the layer with this identifier is to be split off. */
    void onSplitLayerRequested(String layerIdentifier);
}
