package cloud.renreria.com.wacomcloud.manager;

/**
 * If you extend the CloudModel you can supply this model with this interface.
 */
public interface ModelProvider<D extends CloudDocument, P extends CloudPage, L extends CloudLayer, S extends CloudData> {

    /**
     * DataProvider casts what these return to its own type parameters, so the types must match.
     */
    D getDocument();
    P getPage(D document);
    L getLayer(P page);
    S getData(L layer);
}
