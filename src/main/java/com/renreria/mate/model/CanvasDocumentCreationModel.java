/*
 * Holds the data for creating or updating a canvas document: vector bytes, preview image bytes and
 * a nested metadata object. A sync id of -1 means a new document, while any other value marks an
 * update of an existing synced one. Byte arrays are stored and returned by reference, not copied.
 */
package com.renreria.mate.model;

public class CanvasDocumentCreationModel {

    private byte [] vectorData;
    private byte [] previewImageData;

    private CanvasMetaDataModel metaDataModel;

    /**
     * -1 is the "no sync id" marker that isUpdatingNote tests.
     */
    private int syncId = -1;

    public CanvasDocumentCreationModel(byte [] vectorData, byte [] previewImageData, CanvasMetaDataModel metaDataModel) {
        // Delegates with -1, so models built this way report isUpdatingNote() as false.
        this(vectorData, previewImageData, metaDataModel, -1);
    }

    public CanvasDocumentCreationModel(byte [] vectorData, byte[] previewImageData,
                                       CanvasMetaDataModel metaDataModel, int syncId) {
        this.vectorData = vectorData;
        this.previewImageData = previewImageData;
        this.metaDataModel = metaDataModel;
        this.syncId = syncId;
    }

    public CanvasMetaDataModel getMetaDataModel() {
        return metaDataModel;
    }

    public byte[] getVectorData() {
        return vectorData;
    }

    public byte[] getPreviewImageData() {
        return previewImageData;
    }


    public boolean isUpdatingNote() {
        // True for every value except -1, including 0 and other negatives.
        return syncId != -1;
    }

    public int getSyncId() {
            return syncId;
    }

    /**
     * Immutable-by-API metadata: creation time, orientation and a float slice start and end, all
     * set once by the constructor.
     */
    public static class CanvasMetaDataModel {

        private long creationDate;
        private int orientation;

        private float sliceStart;
        private float sliceEnd;

        public CanvasMetaDataModel(long creationDate, int orientation, float sliceStart, float sliceEnd) {
            this.creationDate = creationDate;
            this.orientation = orientation;
            this.sliceStart = sliceStart;
            this.sliceEnd = sliceEnd;
        }

        public long getCreationDate() {
            return creationDate;
        }

        public int getOrientation() {
            return orientation;
        }

        public float getSliceStart() {
            return sliceStart;
        }

        public float getSliceEnd() {
            return sliceEnd;
        }

    }
}
