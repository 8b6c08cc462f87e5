/*
 * Runs cloud tree operations on a single background thread and passes session calls straight to
 * storage. Each listener-based call wraps its arguments in a task or anonymous Runnable and queues
 * it on the one worker, so work runs in submission order and listeners are called on that worker
 * thread. Library, layer, stroke and full-document reads and library saves go to DataProvider on
 * the caller's thread, without waiting for queued work. Storage, DataProvider, TagsHolder and
 * GroupsHolder all share a single storage instance fetched at construction.
 */
package cloud.renreria.com.wacomcloud.manager;

import android.content.Context;
import androidx.annotation.NonNull;
import android.util.Log;

import cloud.renreria.com.wacomcloud.Roots;
import cloud.renreria.com.wacomcloud.cloud.CloudSingletons;
import cloud.renreria.com.wacomcloud.cloud.CloudStorage;
import cloud.renreria.com.wacomcloud.cloud.CloudStorageListener;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Traverses the cloudStorage asynchronously and provide the operations on the cloudStorage data.
 */
class CloudManagerImpl implements CloudManager {
    private final CloudStorage storage;
    /**
     * One worker thread: tasks run one at a time in the order submitted, so a save queued after an
     * add starts only once the add has finished.
     */
    private final ExecutorService executorService;
    private final DataProvider dataProvider;
    private final TagsHolder tagsHolder;
    private final GroupsHolder groupsHolder;


    CloudManagerImpl(Context context, boolean debug) {
        // Storage is fetched once from CloudSingletons for the Roots list and the debug flag; the
        // provider and both holders below are built on that same instance.
        this.storage = CloudSingletons.getCloudStorageInstance(context, Roots.getRoots(), debug);
        this.dataProvider = new DataProvider(storage);
        this.tagsHolder = new TagsHolder(storage);
        this.groupsHolder = new GroupsHolder(storage);
        executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public void disconnect() {
        storage.disconnect();
    }

    @Override
    public void sync() {
        storage.sync();
    }

    @Override
    public <T extends CloudNode> void getItem(@NonNull Payload payload, @NonNull CloudNodeFactory<T> factory, @NonNull CloudTransactionListener<T> listener) {
        execute(new LoadNodeTask<>(this, payload, factory, listener));
    }

    @Override
    public <T extends CloudNode> void getChildren(@NonNull CloudNode cloudNode, @NonNull CloudNodeFactory<T> factory, @NonNull CloudTransactionListener<List<T>> listener) {
        execute(new LoadChildrenTask<>(this, cloudNode, factory, listener));
    }

    @Override
    public void delete(CloudNode parent, int atIndex, CloudTransactionListener listener) {
        execute(new DeleteNodeTask(this, parent, atIndex, listener));
    }

    @Override
    public void delete(CloudNode cloudNode, CloudTransactionListener listener) {
        // Wrapped in a one-element list so single and bulk deletes both use the list form of
        // DeleteNodeTask.
        execute(new DeleteNodeTask(this, Arrays.asList(cloudNode), listener));
    }

    @Override
    public <T extends CloudNode> void delete(List<T> cloudNodes, CloudTransactionListener<List<T>> listener) {
        // Copied into a List<CloudNode> because the task needs that element type; an empty list
        // queues nothing, so the listener is never called.
        List<CloudNode> elements = new ArrayList<>(cloudNodes.size());
        elements.addAll(cloudNodes);
        if (cloudNodes.size() > 0) {
            execute(new DeleteNodeTask(this, elements, listener));
        }
    }

    @Override
    public <T extends CloudNode> void insert(int atIndex, T element, CloudTransactionListener<List<T>> listener) {
        InsertNodeTask task = new InsertNodeTask.Builder(this)
                .setElement(element)
                .setInsertIndex(atIndex)
                .setListener(listener)
                .build();
        execute(task);
    }

    @Override
    public <T extends CloudNode> void insert(T element, CloudTransactionListener<T> listener) {
        // No insert index is set, so the builder's own default placement applies.
        InsertNodeTask task = new InsertNodeTask.Builder(this)
                .setElement(element)
                .setListener(listener)
                .build();
        execute(task);
    }

    @Override
    public <T extends CloudNode> void insertAll(List<T> cloudNodes, CloudTransactionListener<List<T>> listener) {
        // Same copy and empty-list rule as delete: nothing is queued and the listener is never
        // called when the list is empty.
        List<CloudNode> elements = new ArrayList<>(cloudNodes.size());
        elements.addAll(cloudNodes);
        if (cloudNodes.size() > 0) {
            InsertNodeTask task = new InsertNodeTask.Builder(this)
                    .setElements(elements)
                    .setListener(listener)
                    .build();
            execute(task);
        }
    }

    @Override
    public <T extends CloudNode> void insertAll(int atIndex, List<T> cloudNodes, CloudTransactionListener<List<T>> listener) {
        List<CloudNode> elements = new ArrayList<>(cloudNodes.size());
        elements.addAll(cloudNodes);
        if (cloudNodes.size() > 0) {
            InsertNodeTask task = new InsertNodeTask.Builder(this)
                    .setElements(elements)
                    .setInsertIndex(atIndex)
                    .setListener(listener)
                    .build();
            execute(task);
        }
    }

    @Override
    public void move(CloudNode parent, int fromIndex, int toIndex) {
        execute(new MoveNodeTask(this, parent, fromIndex, toIndex));
    }

    @Override
    public <T extends CloudNode> void save(T cloudNode, CloudTransactionListener<List<T>> listener) {
        execute(new SaveNodeTask(this, cloudNode, listener));
    }

    @Override
    public <T extends CloudNode> void save(List<T> cloudNodes, CloudTransactionListener<List<T>> listener) {
        // Unlike delete and insertAll, an empty list is still queued.
        List<CloudNode> elements = new ArrayList<>(cloudNodes.size());
        elements.addAll(cloudNodes);
        execute(new SaveNodeTask(this, elements, listener));
    }

    @Override
    public void setCloudStorageListener(CloudStorageListener listener) {
        storage.setCloudStorageListener(listener);
    }

    @Override
    public void deleteCloudStorageListener(CloudStorageListener listener) {
        storage.removeCloudStorageListener(listener);
    }

    CloudStorage getStorage() {
        return storage;
    }

    /**
     * Every asynchronous operation passes through here to the single worker.
     */
    private void execute(Runnable runnable) {
        executorService.execute(runnable);
    }

    @Override
    public void login(String userId, String token) {
        storage.login(userId, token);
    }

    @Override
    public void logout() {
        storage.logout();
    }

    @Override
    public void traversDatabase(CloudTransactionListener<Boolean> cloudListener) {
        execute(new TraversTreeTask(this.storage, cloudListener));
    }

    @Override
    public <T extends CloudNode> void add(T node, CloudTransactionListener<T> cloudListener) {
        execute(new AddNodeTask(this, node, cloudListener));
    }

    @Override
    public void setModelProvider(ModelProvider modelProvider) {
        dataProvider.setProvider(modelProvider);
    }

    @Override
    public <T extends CloudDocument> void loadLibrary(final CloudTransactionListener<List<T>> notesCloudListener) {
        // Start time is taken at call time, so the logged duration includes any wait behind
        // earlier tasks; a 300 ms task ahead plus a 200 ms load logs about 500 ms.
        final long start = System.currentTimeMillis();
        execute(new Runnable() {
            @Override
            public void run() {
                List<T> notes = dataProvider.loadLibrary();
                // Reports success whenever loadLibrary returns; the listener is called without a
                // null check, so it must be non-null.
                notesCloudListener.onTransactionCompleted(notes, true);
                Log.e("TIMING", "loadNotes finish for: " + (System.currentTimeMillis() - start));
            }
        });
    }

    @Override
    public <L extends CloudLayer, P extends CloudPage> List<L> getLayers(P page) {
        // Runs immediately on the caller's thread and can overlap a task running on the worker.
        return dataProvider.getLayers(page);
    }

    @Override
    public <S extends CloudData, D extends CloudDocument> List<S> getStrokes(D document) {
        return dataProvider.getStrokes(document);
    }

    @Override
    public void saveLibrary(List<? extends CloudDocument> notes) {
        dataProvider.saveLibrary(notes);
    }

    @Override
    public <D extends CloudDocument> D loadFullDocument(D document) {
        return dataProvider.loadFullDocument(document);
    }

    @Override
    public <D extends CloudDocument> void split(final int splitIndex, final D deletedDocument, final D newDocument1, final D newDocument2, final CloudTransactionListener<Boolean> listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                // The split finishes before the listener runs, both on the worker; the listener
                // must be non-null because it is not checked.
                dataProvider.splitNote(splitIndex, deletedDocument, newDocument1, newDocument2);
                listener.onTransactionCompleted(true, true);
            }
        });
    }

    @Override
    public <D extends CloudDocument> void saveDocumentAt(final D document, final CloudTransactionListener<D> listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                dataProvider.saveDocumentAt(document);
                if (listener != null) {
                    // Completion carries null, not the saved document.
                    listener.onTransactionCompleted(null, true);
                }
            }
        });
    }

    @Override
    public TagsHolder getTagsHolder() {
        return tagsHolder;
    }

    @Override
    public GroupsHolder getGroupsHolder() {
        return groupsHolder;
    }

    @Override
    public void setUserId(String userId) {
        // A null id (no signed-in user) opens the store used without a user.
        storage.setUserId(userId != null ? userId : "");
    }

    @Override
    public String getUserId() {
        return storage.getUserId();
    }

    @Override
    public void refreshAccessToken(String accessToken) {
        storage.refreshAccessToken(accessToken);
    }

}
