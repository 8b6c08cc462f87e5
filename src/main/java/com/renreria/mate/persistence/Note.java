/*
 * Serializable note record holding ids, sync status flags, dates, orientation, content Uris, a
 * float ordering range and in-memory stroke paths. The ordering range is kept inside ORDER_START
 * to ORDER_END by its setters, which throw on bad values. Custom writeObject and readObject carry
 * the three Uris as strings, while stroke paths are never serialized.
 */
package com.renreria.mate.persistence;

import android.graphics.Path;
import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class Note implements Serializable {

    /**
     * Bounds for the order indices: start must lie in [ORDER_START, ORDER_END), end in
     * (ORDER_START, ORDER_END].
     */
    public static final float ORDER_START = 0.0f;
    public static final float ORDER_END = 10000.0f;

    private long id;

    private int syncId;

    /**
     * Starts as CONTENT_NOT_GENERATED's value in the id-based and copy constructors.
     */
    private int flags;

    private long creationDate;

    private long lastModifiedDate;

    private int orientation;

    /**
     * Uri is not Serializable, so the three are transient and written as strings by writeObject.
     */
    private transient Uri vectorsUri;

    private transient Uri rasterUri;
    private transient Uri thumbUri;

    private float orderStartIndex; 
    private float orderEndIndex;

    /**
     * Transient and not written by writeObject, so it is null after deserialization.
     */
    private transient List<Path> strokePaths;


    /**
     * Starts unsynced (syncId -1) with lastModifiedDate equal to creationDate and the full order
     * range 0 to 10000.
     */
    Note(long id, long creationDate, int orientation) {
        this.id = id;
        syncId = -1;
        flags = DataPersistenceManager.SyncStatus.CONTENT_NOT_GENERATED.getValue();

        this.creationDate = creationDate;
        this.lastModifiedDate = creationDate;
        this.orientation = orientation;

        orderStartIndex = ORDER_START;
        orderEndIndex = ORDER_END;
    }

    /**
     * Copies only dates, orientation and the order range; id and syncId become -1, flags reset,
     * and Uris and stroke paths are left null. Goes through the setters, so an out-of-range index
     * on the source throws here.
     */
    public Note(Note copy) {
        this.id = -1;
        syncId = -1;
        flags = DataPersistenceManager.SyncStatus.CONTENT_NOT_GENERATED.getValue();

        this.creationDate = copy.getCreationDate();
        this.lastModifiedDate = copy.getLastModifiedDate();
        this.orientation = copy.getOrientation();

        setOrderStartIndex(copy.getOrderStartIndex());
        setOrderEndIndex(copy.getOrderEndIndex());
    }

    public Note(long creationDate, int orientation) {
        this(-1, creationDate, orientation);
    }

    /**
     * Sets only creationDate and orderEndIndex; id, syncId, flags, orientation and
     * lastModifiedDate keep Java's zero defaults, and orderStartIndex is 0, equal to ORDER_START.
     */
    public Note(long creationDate) {
        this.creationDate = creationDate;
        orderEndIndex = ORDER_END;
    }

    public long getId() {
        return id;
    }

    protected void setId(long id) {
        this.id = id;
    }

    public int getSyncId() {
        return syncId;
    }

    public void setSyncId(int syncId) {
        this.syncId = syncId;
    }

    public long getCreationDate() {
        return creationDate;
    }

    /**
     * Copies everything except creationDate and strokePaths; order indices go through the
     * validating setters, start first, so a bad start throws before the end is copied.
     */
    public void copyNoteValues(Note newNote) {
        this.id = newNote.getId();
        this.syncId = newNote.getSyncId();
        this.orientation = newNote.getOrientation();
        this.flags = newNote.getFlags();
        this.lastModifiedDate = newNote.getLastModifiedDate();
        this.vectorsUri = newNote.getVectorsUri();
        this.thumbUri = newNote.getThumbUri();
        this.rasterUri = newNote.getRasterUri();

        this.setOrderStartIndex(newNote.getOrderStartIndex());
        this.setOrderEndIndex(newNote.getOrderEndIndex());
    }

    void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public void resetId() {
        this.id = -1;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public Uri getVectorsUri() {
        return vectorsUri;
    }

    public void setVectorsUri(Uri vectorsUri) {
        this.vectorsUri = vectorsUri;
    }

    @Deprecated
    public Uri getRasterUri() {
        return rasterUri;
    }

    public void setRasterUri(Uri rasterUri) {
        this.rasterUri = rasterUri;
    }

    public Uri getThumbUri() {
        return thumbUri;
    }

    public void setThumbUri(Uri thumbUri) {
        this.thumbUri = thumbUri;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public float getOrderStartIndex() {
        return orderStartIndex;
    }

    public void setOrderStartIndex(float orderStartIndex) {
        // Float.compare ranks -0.0 below 0.0 and NaN above everything, so both are rejected;
        // 10000.0 is rejected as the range is half-open.
        if (Float.compare(orderStartIndex, ORDER_START) < 0 ||
            Float.compare(orderStartIndex, ORDER_END) >= 0) {
            throw new IllegalArgumentException("Invalid start order index! " + orderStartIndex);
        }
        this.orderStartIndex = orderStartIndex;
    }

    public float getOrderEndIndex() {
        return orderEndIndex;
    }

    public void setOrderEndIndex(float orderEndIndex) {
        // Accepts (0, 10000]: 0.0 is rejected and 10000.0 accepted; neither setter checks that
        // start stays below end.
        if (Float.compare(orderEndIndex, ORDER_START) <= 0 ||
            Float.compare(orderEndIndex, ORDER_END) > 0) {
            throw new IllegalArgumentException("Invalid end order index! " + orderEndIndex);
        }
        this.orderEndIndex = orderEndIndex;
    }

    public List<Path> getStrokePaths() {
        return strokePaths;
    }

    public void setStrokePaths(List<Path> paths) {
        strokePaths = paths;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes the non-transient fields first, then the three Uris as nullable strings in
        // vectors, raster, thumb order.
        out.defaultWriteObject();
        for (Uri uri : new Uri[] {vectorsUri, rasterUri, thumbUri}) {
            out.writeObject(uri == null ? null : uri.toString());
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Must read in the same order writeObject wrote, or the Uris land in the wrong fields.
        String vectors = (String) in.readObject(), raster = (String) in.readObject(), thumb = (String) in.readObject();
        vectorsUri = vectors == null ? null : Uri.parse(vectors);
        rasterUri = raster == null ? null : Uri.parse(raster);
        thumbUri = thumb == null ? null : Uri.parse(thumb);
    }
}
