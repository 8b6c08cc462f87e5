/*
 * Pairs the local and server copies of a document that is in a sync conflict, building the local
 * copy as the document subclass its type code selects. Both getters first call
 * Utilities.throwErrorOnServiceDisabled(true), so either one can throw CloudError instead of
 * returning its field.
 */
package com.renreria.zushi.classes;

import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.helpers.Utilities;

public class ConflictedDocument {
    private InkSpaceDocument localDocument;
    private ServerDocument serverDocument;

    public ConflictedDocument(DocumentEntity localDocument, DocumentEntity serverDocument) {
        // 0 = page, 1 = canvas, 2 = generic document
        switch (localDocument.getDocumentType()) {
            case 0:
                this.localDocument = new PageDocument(localDocument);
                break;
            case 1:
                this.localDocument = new CanvasDocument(localDocument);
                break;
            case 2:
                this.localDocument = new GenericDocument(localDocument);
                break;
        }
        // The server copy is always wrapped as a ServerDocument, whatever the local type is.
        this.serverDocument = new ServerDocument(serverDocument);
    }

    public InkSpaceDocument getLocalDocument() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return localDocument;
    }

    public ServerDocument getServerDocument() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return serverDocument;
    }
}
