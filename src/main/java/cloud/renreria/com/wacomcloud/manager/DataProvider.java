/*
 * Maps the stored tree of sequences onto document, page, layer and stroke objects and writes their
 * order back. Each level is read with storage.getSequence on the parent's payload, or on the root
 * for documents, and each object is built through the ModelProvider, so setProvider must be called
 * before any load. Loading is lazy: loadLibrary keeps only documents that have at least one page
 * with layers, and attaches pages but not layers; getStrokes, getLayers and loadFullDocument read
 * the deeper levels on demand. Saving rewrites whole sequences, from the root down to whatever
 * children are currently held.
 */
package cloud.renreria.com.wacomcloud.manager;

import cloud.renreria.com.wacomcloud.cloud.CloudStorage;
import cloud.renreria.com.wacomcloud.diffsync.Node;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

import java.util.ArrayList;
import java.util.List;

class DataProvider {
    private final CloudStorage storage;
    /**
     * Set through setProvider; the load methods build every object through it, so it must be set
     * before they run.
     */
    private ModelProvider provider;

    DataProvider(CloudStorage storage) {

        this.storage = storage;
    }

    public void setProvider(ModelProvider provider) {

        this.provider = provider;
    }

    <T extends CloudDocument> List<T> loadLibrary() {

        List<T> documents;
        List<Node> docSequence = storage.getSequence(storage.getRoot());
        // A null root sequence means nothing is stored yet, and it yields an empty library just
        // like a stored empty one.
        if (docSequence == null) {
            documents = new ArrayList<>();
        } else {
            documents = new ArrayList<>();
            for (Node node : docSequence) {
                // The cast is unchecked, so T has to be the type the provider's getDocument
                // returns.
                T doc = (T) provider.getDocument();
                doc.setNode(node);
                // A document whose pages all lack layers is left out, e.g. a document with one
                // page and no layers under it.
                if (loadPages(doc)) documents.add(doc);
            }
        }
        return documents;
    }

    /**
     * Builds the document's pages from the sequence under its payload and keeps only pages that
     * hold at least one layer. Children are replaced and true is returned only when at least one
     * page survives, so a document whose pages have no layers keeps its previous children and
     * reports false.
     */
    private boolean loadPages(CloudDocument doc) {

        boolean res = false;
        List<Node> pageNodes = storage.getSequence(doc.getPayload());
        if (pageNodes != null && !pageNodes.isEmpty()) {
            List<CloudPage> pList = new ArrayList<>(pageNodes.size());
            for (Node pageNode : pageNodes) {
                CloudPage page = provider.getPage(doc);
                page.setNode(pageNode);
                if(hasLayers(page)) pList.add(page);
            }
            if(!pList.isEmpty()){
                doc.setChildren(pList);
                res = true;
            }

        }

        return res;
    }

    /**
     * Only checks that a non-empty layer sequence exists; no layer objects are built here.
     */
    private boolean hasLayers(CloudPage page) {

        List<Node> layerNodes = storage.getSequence(page.getPayload());
        return layerNodes != null && !layerNodes.isEmpty();
    }

    /**
     * Returns the strokes of this document. If the document was not loaded before the document will be loaded.
     * @param doc document
     * @param <S> type of data
     * @param <D> type of document
     * @return returns list of strokes
     */
    public <S extends CloudData, D extends CloudDocument> List<S> getStrokes(D doc) {

        // Stays null when the document has no usable pages, unlike an empty list, which means
        // pages exist but hold no strokes.
        List<S> strokes = null;
        // Because && binds tighter than ||, this reads as (children present and non-empty) ||
        // loadPages(doc), so pages are loaded only when the children list is null or empty.
        if (doc.getChildren() != null && !doc.getChildren().isEmpty() || loadPages(doc)) {
            strokes = new ArrayList<>();
            List<CloudPage> pages = doc.getChildren();
            for (CloudPage p : pages) {
                // Layers are rebuilt from storage on each call and are not attached to the page.
                List<CloudLayer> layers = getLayers(p);
                if(layers != null && !layers.isEmpty()){
                    for (CloudLayer layer : layers) {
                        List<S> lStrokes = getLayerStrokes(layer);
                        if (lStrokes != null && !lStrokes.isEmpty()) strokes.addAll(lStrokes);
                    }
                }
            }
        }

        return strokes;
    }

    /**
     * Builds fresh layer objects from the page's stored sequence on each call without setting them
     * as the page's children; returns null, not an empty list, when no layers are stored.
     */
    public <L extends CloudLayer> List<L> getLayers(CloudPage page) {

        List<L> layers = null;
        List<Node> layerNodes = storage.getSequence(page.getPayload());
        if (layerNodes != null && !layerNodes.isEmpty()) {
            layers = new ArrayList<>(layerNodes.size());
            for (Node layerNode : layerNodes) {
                L layer = (L) provider.getLayer(page);
                layer.setNode(layerNode);
                layers.add(layer);
            }
        }

        return layers;
    }

    /**
     * Same pattern one level down: one data object per stored stroke node, or null when the layer
     * has no stored strokes.
     */
    private <S extends CloudData> List<S> getLayerStrokes(CloudLayer layer) {

        List<S> strokes = null;
        List<Node> strokeNodes = storage.getSequence(layer.getPayload());
        if (strokeNodes != null && !strokeNodes.isEmpty()) {
            strokes = new ArrayList<>(strokeNodes.size());
            for (Node sNode : strokeNodes) {
                S stroke = (S) provider.getData(layer);
                stroke.setNode(sNode);
                strokes.add(stroke);
            }
        }

        return strokes;
    }

    /**
     * Saves the documents on root level and the page order of each document. Layers and strokes are not saved.
     */
    void saveLibrary(List<? extends CloudDocument> library) {

        // The root sequence is replaced wholesale by the library order, so a document missing from
        // the list drops out of the stored order.
        Payload root = storage.getRoot();
        List<Node> docSequence = new ArrayList<>(library.size());
        for (CloudDocument doc : library) {
            docSequence.add(doc.getNode());
        }
        storage.setSequence(root, docSequence);
        // Every document in the list needs a non-null children list here, since savePage iterates
        // it.
        savePages(library);
    }

    private void savePages(List<? extends CloudDocument> library) {

        for (CloudDocument doc : library) {
            savePage(doc);
        }
    }

    /**
     * Saves only the order of the document's pages. Layers and strokes are not stored.
     */
    private void savePage(CloudDocument doc) {

        List<Node> pageSequence = new ArrayList<>();
        Payload parent = doc.getPayload();
        List<? extends CloudPage> pages = doc.getChildren();
        for (CloudPage page : pages) {
            pageSequence.add(page.getNode());
        }
        storage.setSequence(parent, pageSequence);
        pageSequence.clear();
    }

    /**
     * The difference to {@link DataProvider#loadLibrary()} is that strokes will be loaded from source.
     *
     * @param <D> type of document
     * @return the loaded document
     */
    <D extends CloudDocument> D loadFullDocument(D doc) {

        // Pages are loaded only when the children list is null; if none of them hold layers, pages
        // stays null and the document is returned unchanged.
        if(doc.getChildren() == null) loadPages(doc);
        List<CloudPage> pages =  doc.getChildren();
        if(pages == null) return doc;
        for(CloudPage page : pages){
            List<CloudLayer> layers = getLayers(page);
            // A page with no stored layers still gets an empty children list rather than null.
            if(layers == null) layers = new ArrayList<>();
            for(CloudLayer l : layers){
                List<CloudData> strokes = getLayerStrokes(l);
                // A layer without stored strokes keeps its current children; saveStrokes skips
                // layers whose children are null, leaving their stored strokes untouched.
                if(strokes != null && !strokes.isEmpty()){
                    l.setChildren(strokes);
                }
            }
            page.setChildren(layers);
        }

        return doc;
    }

    <D extends CloudDocument> void saveDocumentAt(D doc) {

        // Overwrites the document's root entry in place, found by Node equality through indexOf.
        // The root sequence must exist and already contain the document, otherwise index is -1 and
        // set throws.
        List<Node> docSequence = storage.getSequence(storage.getRoot());
        int index = docSequence.indexOf(doc.getNode());
        docSequence.set(index, doc.getNode());

        storage.setSequence(storage.getRoot(), docSequence);
        // The page order is saved, then each page's layers and strokes, so every page must hold a
        // non-null layer list, as loadFullDocument provides.
        savePage(doc);
        saveLayersAndStrokes(doc.getChildren());
    }

    /**
     * Replaces deletedDoc in the root order with doc1 and doc2 at insertIndex and insertIndex + 1,
     * then saves both new trees. The index applies after the removal: with A,B,C, deleting B and
     * inserting at 1 gives A,doc1,doc2,C.
     */
    public <D extends CloudDocument> void splitNote(int insertIndex, D deletedDoc, D doc1, D doc2) {

        List<Node> docSequence = storage.getSequence(storage.getRoot());
        docSequence.remove(deletedDoc.getNode());
        docSequence.add(insertIndex, doc1.getNode());
        docSequence.add(insertIndex + 1, doc2.getNode());
        storage.setSequence(storage.getRoot(), docSequence);
        savePage(doc1);
        savePage(doc2);
        saveLayersAndStrokes(doc1.getChildren());
        saveLayersAndStrokes(doc2.getChildren());
    }


    /**
     * One buffer serves every page and is cleared after each write, so each page's layer order
     * starts empty.
     */
    private void saveLayersAndStrokes(List<CloudPage> pages) {

        List<Node> layerSequence = new ArrayList<>();
        for (CloudPage page : pages) {

            Payload parent = page.getPayload();
            List<? extends CloudLayer> layers = page.getChildren();
            for (CloudLayer layer : layers) {
                layerSequence.add(layer.getNode());
            }
            storage.setSequence(parent, layerSequence);
            // Each page's layers must be non-null here; their stroke lists may be null.
            saveStrokes(layers);
            layerSequence.clear();
        }
    }

    private void saveStrokes(List<? extends CloudLayer> layers) {

        List<Node> strokeSequence = new ArrayList<>();
        for (CloudLayer layer : layers) {

            Payload parent = layer.getPayload();
            List<? extends CloudData> strokes = layer.getChildren();
            // Strokes not loaded: the stored ones are kept as they are.
            if (strokes == null) continue;
            for (CloudData data : strokes) {
                strokeSequence.add(data.getNode());
            }
            storage.setSequence(parent, strokeSequence);
            strokeSequence.clear();
        }
    }
}
