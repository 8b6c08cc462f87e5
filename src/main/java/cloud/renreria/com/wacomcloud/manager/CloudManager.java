/*
 * Contract for working with the node tree in cloud storage. It covers session calls (login, user
 * id, token, sync), tree operations that answer later through a CloudTransactionListener, and
 * library and document helpers. In CloudManagerImpl the listener-based calls share one worker
 * queue, so they run one at a time in call order.
 */
package cloud.renreria.com.wacomcloud.manager;

import cloud.renreria.com.wacomcloud.cloud.CloudStorageListener;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

import java.util.List;

/**
 * Cloud manager allows operation on cloud storage like get children, save, add and delete nodes.
 */
public interface CloudManager {

    TagsHolder getTagsHolder();

    GroupsHolder getGroupsHolder();

    /**
     * CloudManagerImpl turns null into "" before passing it to storage.
     */
    void setUserId(String userId);

    /**
     * The id of the user whose store is open; "" when none.
     */
    String getUserId();

    void login(String userId, String token);

    void logout();

    void disconnect();

    void sync();

    <T extends CloudNode> void getItem(Payload payload, CloudNodeFactory<T> factory, CloudTransactionListener<T> listener);

    <T extends CloudNode> void getChildren(CloudNode cloudNode, CloudNodeFactory<T> factory, CloudTransactionListener<List<T>> listener);

    void delete(CloudNode parent, int atIndex, CloudTransactionListener cloudListener);

    void delete(CloudNode cloudNode, CloudTransactionListener cloudListener);

    <T extends CloudNode> void delete(List<T> cloudNodes, CloudTransactionListener<List<T>> cloudListener);

    <T extends CloudNode> void add(T element, CloudTransactionListener<T> cloudListener);

    <T extends CloudNode> void insert(T element, CloudTransactionListener<T> cloudListener);

    <T extends CloudNode> void insert(int atIndex, T element, CloudTransactionListener<List<T>> cloudListener);

    <T extends CloudNode> void insertAll(List<T> elements, CloudTransactionListener<List<T>> cloudListener);

    <T extends CloudNode> void insertAll(int atIndex, List<T> elements, CloudTransactionListener<List<T>> cloudListener);

    /**
     * Takes no listener, so the caller is never told when the move has run.
     */
    void move(CloudNode parent, int fromIndex, int toIndex);

    <T extends CloudNode> void save(T cloudNode, CloudTransactionListener<List<T>> cloudListener);

    <T extends CloudNode> void save(List<T> cloudNodes, CloudTransactionListener<List<T>> cloudListener);

    void setCloudStorageListener(CloudStorageListener cloudStorageListener);

    void deleteCloudStorageListener(CloudStorageListener cloudStorageListener);

    /**
     * Queued like the other tree operations, so it runs only after work submitted earlier.
     */
    void traversDatabase(CloudTransactionListener<Boolean> cloudListener);

    /**
     * CloudManagerImpl hands this provider to its DataProvider, which the library and document
     * helpers rely on.
     */
    void setModelProvider(ModelProvider modelProvider);

    <T extends CloudDocument> void loadLibrary(CloudTransactionListener<List<T>> notesCloudListener);

    <L extends CloudLayer, P extends CloudPage> List<L> getLayers(P page);

    <S extends CloudData, D extends CloudDocument> List<S> getStrokes(D document);

    /**
     * In CloudManagerImpl this, getLayers, getStrokes and loadFullDocument run on the caller's
     * thread rather than on the worker queue.
     */
    void saveLibrary(List<? extends CloudDocument> library);

    <D extends CloudDocument> D loadFullDocument(D document);

    <D extends CloudDocument> void split(int splitIndex, D deletedDocument, D newDocument1, D newDocument2, CloudTransactionListener<Boolean> listener);

    <D extends CloudDocument> void saveDocumentAt(D document, CloudTransactionListener<D> listener);

    /**
     * Passes the new token straight to storage.
     */
    void refreshAccessToken(String accessToken);
}
