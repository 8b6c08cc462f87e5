/*
 * Keeps diff-sync documents for a tree of payloads in a local CloudDB and exchanges their edits
 * with a server over a web socket, reporting to registered listeners. setSequence, insert and
 * delete change documents under the object lock, and sync and syncImpl queue performSync on a
 * single worker thread. performSync diffs changed documents, picks at most MAX_PENDING_UPDATES
 * payloads and sends their edits. Server replies come in through the CloudClientListener
 * callbacks, which patch and save documents, mark the payloads named by the changes for sync and
 * queue another pass. Until a non-empty user id is set, performSync does nothing.
 */
package cloud.renreria.com.wacomcloud.cloud;

import android.content.Context;

import cloud.renreria.com.wacomcloud.Logger;
import cloud.renreria.com.wacomcloud.Roots;
import cloud.renreria.com.wacomcloud.diffsync.DiffSyncDoc;
import cloud.renreria.com.wacomcloud.diffsync.DiffSyncEdits;
import cloud.renreria.com.wacomcloud.diffsync.Node;
import cloud.renreria.com.wacomcloud.diffsync.NodeEdit;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudStorage implements CloudClientListener {
    private static final String DB_FOLDER_NAME = "com.renreria.cloud.db";
    private static final String DB_CONNECTION_PRODUCTION_IP = "api.notes-sync.example";
    private static final String DB_CONNECTION_STAGING_IP = "stage-api.notes-sync.example";
    private static final String WS_ADDRESS = "wss://%s/sync";
    private static final String WS_STAGING_ADDRESS = "wss://%s/sync";
    /**
     * Caps how many missing payloads are gathered and how many payloads one performSync pass
     * visits, skipped ones included.
     */
    private static final int MAX_PENDING_UPDATES = 20;
    /**
     * 30 000 ms: after a successful send, a payload is not sent again for 30 seconds unless a
     * server reply clears its entry.
     */
    private static final long DEFAULT_RETRY_TIME = 1000*30;

    private List<Payload> roots; //allowed roots
    private CloudDB cloudDB;

    private ClientWebSocket client;
    private String userId = "";
    /**
     * One worker thread, so queued performSync passes run one after another and never overlap.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();
    private List<CloudStorageListener> cloudStorageListeners = new ArrayList<>();
    /**
     * Keys are payload contents turned into a String with the platform default charset; an entry
     * is removed when a server reply for that payload changes its document.
     */
    private Map<String, Long> payloadToRetrySyncTime = new ConcurrentHashMap<>(); //<payload, time of next allowed retry sync>


    CloudStorage(Context context, List<Payload> roots, boolean devel) {
        this.roots = roots;

        String path = context.getFilesDir().getAbsolutePath() + "/" + DB_FOLDER_NAME;
        cloudDB = new CloudDB(roots, path);
        String address = String.format(WS_ADDRESS, DB_CONNECTION_PRODUCTION_IP);
        if (devel) {
            address = String.format(WS_STAGING_ADDRESS, DB_CONNECTION_STAGING_IP);
        }
        // The host comes from the setting "mate.server" (as in MateConfiguration, by default
        // http://127.0.0.1:8700); the path stays: ws://<that host>/sync.
        String server = System.getProperty("mate.server", "http://127.0.0.1:8700").replaceAll("/+$", "");
        address = server.replaceFirst("^http", "ws") + address.replaceFirst("^[a-z]+://[^/]+", "");
        client = new ClientWebSocket(address, this);
    }

    public void setUserId(String userId) {
        // Under the lock, cloudDB switches to the user's data and the socket receives the client
        // instance the database now reports, so later connects use it.
        synchronized (this) {
            this.userId = userId;
            cloudDB.setUserId(userId);
            client.setClientInstance(cloudDB.getClientInstance());
        }
    }

    public String getUserId() {
        return userId;
    }

    public void refreshAccessToken(String accessToken) {
        client.refreshAccessToken(accessToken);
    }

    public Payload getRoot() {
        return Roots.APP_ROOT;
    }

    public void login(String userId, String accessToken) {
        // Does nothing when the same user logs in again, so the database and socket keep their
        // state.
        if(!this.userId.equals(userId)){
            setUserId(userId);
            client.setClientInstance(cloudDB.getClientInstance());
        }
    }

    public void logout(){
        // Closes the socket before clearing the user, so a later performSync returns at its first
        // check instead of reconnecting.
        client.close();
        setUserId("");
    }

    /**
     * @return current active client revision
     */
    public String getClientInstance() {
        return cloudDB.getClientInstance();
    }

    public boolean isConnected() {
        return !userId.equals("") && client.isConnected();
    }

    public void setCloudStorageListener(CloudStorageListener cloudStorageListener) {
        cloudStorageListeners.add(cloudStorageListener);
    }

    public void removeCloudStorageListener(CloudStorageListener cloudStorageListener) {
        cloudStorageListeners.remove(cloudStorageListener);
    }

    public int getUnsynchronizedSize() {
        return cloudDB.getUnsynchronized().size();
    }

    public Payload getParent(Payload key) {
        return cloudDB.getParent(key);
    }

    public Node getNode(Payload key) {
        // Looks the node up through its parent: it fetches the parent's document, then scans its
        // main sequence for an equal payload; null when there is no parent, no parent document or
        // no match.
        Payload parent = getParent(key);
        if (parent == null) return null;

        List<Node> sequence = getSequence(parent);
        if (sequence == null) return null;

        for (Node currentNode : sequence) {
            if (currentNode.getPayload().equals(key))
                return currentNode;
        }

        return null;
    }

    private DiffSyncDoc getOrCreateDoc(Payload p) {
        // A new document is not stored here; callers hold the lock and save it through
        // cloudDB.setDocument.
        DiffSyncDoc flatSeq = cloudDB.getDocument(p);
        if (flatSeq == null) {
            flatSeq = new DiffSyncDoc();
        }

        return flatSeq;
    }

    public List<Node> getSequence(Payload key) {
        DiffSyncDoc doc = null;
        synchronized (this) {
            // Only the read is locked; getMain runs on the returned document after the lock is
            // released.
            doc = cloudDB.getDocument(key);
        }
        return doc != null ? doc.getMain() : null;
    }

    public boolean setSequence(Payload key, List<Node> sequence) {
        synchronized (this) {
            long timestamp = System.currentTimeMillis();
            DiffSyncDoc flatSeq = getOrCreateDoc(key);
            flatSeq.setMain(sequence);
            // Returns cloudDB.setDocument's result for the replaced sequence; the elapsed time is
            // logged through loge.
            boolean changed = cloudDB.setDocument(key, flatSeq);
            Logger.loge(CloudStorage.class, "setSequence time: " + (System.currentTimeMillis() - timestamp));

            return changed;
        }
    }

    /**
     * NOTICE: we always append at the end of the sequence
     */

    public boolean insert(Payload key, Node sequenceTo) {
        synchronized (this) {
            DiffSyncDoc flatSeq = getOrCreateDoc(key);
            flatSeq.add(sequenceTo);
            return save(key, flatSeq);
        }
    }

    private boolean save(Payload p, DiffSyncDoc flatSeq) {
        return cloudDB.setDocument(p, flatSeq);
    }

    public boolean delete(Payload key, int index) {
        synchronized (this) {
            DiffSyncDoc flatSeq = getOrCreateDoc(key);
            // An index outside 0..size-1 leaves the store untouched and returns false.
            if (index >= 0 && index < flatSeq.size()) {
                flatSeq.remove(index);
                return cloudDB.setDocument(key, flatSeq);
            }
            return false;
        }
    }

    private boolean touch(Set<Payload> s) {
        synchronized (this) {
            // Marks the payloads for synchronization in the database; the boolean it returns
            // decides whether sync goes on to performSync.
            return cloudDB.markForSync(s);
        }
    }

    /**
     * Entry point to check for a new changes of all sequence states stored in database.
     * Will try to synchronize with server if new changes found.
     */

    synchronized public void sync() {
        // Only queues work: on the worker thread all roots are marked for sync, and performSync
        // runs only if that marking returns true.
        service.execute(new Runnable() {
            @Override
            public void run() {
                if (touch(new HashSet<>(roots))) {
                    performSync();
                }
            }
        });
    }

    private void syncImpl() {
        service.execute(new Runnable() {
            @Override
            public void run() {
                performSync();
            }
        });
    }

    /**
     * Worker method to sync with DB needs to be executed in non-UI thread
     */
    private void performSync() {
        if (userId.equals("")) return;
        // When the socket is down, this pass only connects and ends; the pass after connecting is
        // queued by onConnected, which does so only when a listener is registered.
        if (!client.isConnected()) {
            client.setClientInstance(cloudDB.getClientInstance());
            client.connect();
            return;
        }

        long now = System.currentTimeMillis();
        /* next method needs to be synchronized */
        Set<Payload> syncPayloads;
        synchronized (this) {
            // Iterates over a copy while setDocument writes back each document; diff is run on
            // every changed document and the result saved before the payloads to send are chosen.
            Set<Payload> changed = new HashSet<>(cloudDB.getChanged());
            for (Payload changedPayload : changed) {
                DiffSyncDoc doc = cloudDB.getDocument(changedPayload);
                if (doc != null) {
                    doc.diff();
                    cloudDB.setDocument(changedPayload, doc);
                }
            }

            Set<Payload> unsynchronized = cloudDB.getUnsynchronized();
            // Payloads unknown locally go first: if 20 are missing they are sent alone; with
            // fewer, for example 3, the set is replaced by the leaves of all unsynchronized
            // payloads.
            syncPayloads = getMissingFromLocalDB(unsynchronized);
            if (syncPayloads.size() < MAX_PENDING_UPDATES)
                syncPayloads = filterLeafs(unsynchronized);

            /* synchronization with data */
            if (syncPayloads.isEmpty()) {
                // With nothing left to send, every listener gets onSyncFinished(true) and the
                // socket is disconnected; with no listeners the pass just ends and the socket
                // stays open.
                if (cloudStorageListeners.isEmpty()) {
                    return;
                }
                for (CloudStorageListener listener : cloudStorageListeners) {
                    listener.onSyncFinished(true);
                    client.disconnect();
                }
                return;
            }
        }

        int pendingUpdatesCount = 0;
        for (Payload key : syncPayloads) {
            // A missing entry or a passed time lets the payload be sent; for example, one sent at
            // 1 000 000 ms may go again from 1 030 000 ms.
            Long time = payloadToRetrySyncTime.get(new String(key.getContent()));
            if (time == null || now >= time) {
                DiffSyncEdits shadowEdits = null;
                DiffSyncDoc doc = null;

                doc = cloudDB.getDocument(key);
                // Only for a payload with no local document is a fresh document made and its
                // shadow sent along with the edits; otherwise shadowEdits stays null.
                if (doc == null) {
                    doc = new DiffSyncDoc();
                    shadowEdits = doc.getShadowAsEdits();
                }

                DiffSyncEdits edits = doc.getPendingEdits();

                boolean res = client.sendSync(key, edits, shadowEdits);
                if (res) {
                    payloadToRetrySyncTime.put(new String(key.getContent()), now + DEFAULT_RETRY_TIME);
                }
            }

            // payloads still waiting for their retry time count towards the limit too
            pendingUpdatesCount++;
            if (pendingUpdatesCount >= MAX_PENDING_UPDATES) {
                return;
            }
        }
    }

    /**
     * Reduce the set of payloads to contain only leafs that
     * will be used on sync process
     */

    private Set<Payload> filterLeafs(Set<Payload> changed) {
        // For each payload, climbs toward a root and removes every parent it meets from the
        // result, stopping at a root, a null parent or a parent not in the result. Example: C
        // under B under A under root R, set {A, B, C}: from C, B and A are removed, R is not in
        // the set so the climb stops, leaving {C}.
        Set<Payload> result = new HashSet<>(changed);

        for (Payload p : changed) {
            Payload node = p;
            while (!roots.contains(node)) {
                Payload parent = cloudDB.getParent(node);
                if (parent == null || !result.remove(parent)) {
                    break;
                }
                node = parent;
            }
        }

        return result;
    }

    private Set<Payload> getMissingFromLocalDB(Set<Payload> unsynchronized) {
        // Gathers at most MAX_PENDING_UPDATES payloads that are unsynchronized but have no local
        // entry.
        Set<Payload> result = new HashSet<>(MAX_PENDING_UPDATES);
        for (Payload p : unsynchronized) {
            if (!cloudDB.exist(p)) {
                result.add(p);
            }
            if (result.size() >= MAX_PENDING_UPDATES) {
                break;
            }
        }
        return result;
    }

    /**
     * Applies server edits: the document is patched, collecting the node changes, and saved. Only
     * when saving reports a change are listeners told, the payloads named by the changes marked
     * for sync, the retry entry cleared and another pass queued. A shadow sent by the server is
     * only logged.
     */
    @Override
    public void messageReceived(ClientWebSocket client, SyncCommand command) {
        Payload key = command.getParentPayload();
        DiffSyncEdits edits = command.getEdits();
        Logger.logi(CloudStorage.class, "messageReceived / edits.count: " + edits.getCount());
        if (command.getShadowEdits() != null) {
            Logger.loge(CloudStorage.class, "messageReceived SyncCommand Server should not send shadow!");
        }

        List<NodeEdit> changes = new ArrayList<>();
        synchronized (this) {
            DiffSyncDoc doc = getOrCreateDoc(key);
            doc.patchAndReturnChanges(edits, changes);
            if (cloudDB.setDocument(key, doc)) {
                notifySyncStarted(key, changes);
                Set<Payload> syncPayload = getSyncPayloads(changes);
                touch(syncPayload); //touch in database

                payloadToRetrySyncTime.remove(new String(key.getContent()));
                Payload parent = null;
                // The parent is passed for invalidation only when something changed and the
                // document's first node is a layer; otherwise listeners get null.
                if(!changes.isEmpty() && isInvalidationNeeded(doc)) {
                    parent = getParent(key);
                }
                notifySequenceSynced(key, parent, changes);

                syncImpl();
            }
        }
    }

    private boolean isInvalidationNeeded(DiffSyncDoc doc) {
        // Data nodes (strokes) and the tags node carry no nodeType attribute.
        Node node = doc.getFirstNode();
        if("layer".equals(node.getAttribute("nodeType"))) {
            return true;
        }
        return false;
    }

    /**
     * Create the set of payloads that will be touched to sync
     */

    private Set<Payload> getSyncPayloads(List<NodeEdit> changes) {
        Set<Payload> result = new HashSet<>();
        for (NodeEdit change : changes) {
            Payload payload = change.getPayloadForSync();
            if (payload != null) {
                result.add(payload);
            }
        }

        return result;
    }

    private void notifySyncStarted(Payload parent, List<NodeEdit> changes) {
        if(!cloudStorageListeners.isEmpty()) {
            for (CloudStorageListener listener : cloudStorageListeners) {
                listener.onSyncStarted(parent, changes);
            }
        }
    }

    private void notifySequenceSynced(Payload parent, Payload parentPayload, List<NodeEdit> changes) {
        if(!cloudStorageListeners.isEmpty()) {
            for (CloudStorageListener listener : cloudStorageListeners) {
                listener.onSequenceSynced(parent, parentPayload, changes);
            }
        }
    }

    /**
     * Only SHADOW_NOT_FOUND is handled; other reasons are ignored and a null reason is logged. An
     * existing document has its shadow rolled back to the backup, is diffed again and saved, then
     * its edits are sent with that shadow; a document absent locally sends a fresh document's
     * shadow and is not saved.
     */
    @Override
    public void messageReceived(ClientWebSocket client, SyncFailedCommand command) {
        long start = System.currentTimeMillis();
        Payload key = command.getParentPayload();
        SyncFailedCommand.Reason reason = command.getReason();
        if (reason == null) {
            Logger.loge(CloudStorage.class, "messageReceived SyncFailedCommand command illegal reason in command");
            return;
        }

        if (reason == SyncFailedCommand.Reason.SHADOW_NOT_FOUND) {
            DiffSyncEdits shadowEdits = null;
            DiffSyncDoc doc = null;
            synchronized (this) {
                doc = cloudDB.getDocument(key);
                if (doc == null) {
                    doc = new DiffSyncDoc();
                    shadowEdits = doc.getShadowAsEdits();
                } else {
                    doc.rollbackToBackupShadow();
                    shadowEdits = doc.getShadowAsEdits();
                    doc.diff();
                    cloudDB.setDocument(key, doc);
                }
            }

            Logger.logi(CloudStorage.class, "SyncFailed.SHADOW_NOT_FOUND");
            DiffSyncEdits edits = doc.getPendingEdits();
            // Sent outside the lock; a successful send sets the same 30 s retry time as
            // performSync.
            boolean res = client.sendSync(key, edits, shadowEdits);
            if (res) {
                payloadToRetrySyncTime.put(new String(key.getContent()), System.currentTimeMillis() + DEFAULT_RETRY_TIME);
            }
            Logger.loge(CloudStorage.class, "SyncFailedCommand time: " + (System.currentTimeMillis()-start));
        }
    }

    @Override
    public void messageReceived(ClientWebSocket client, SequenceUpdatedCommand command) {
        Logger.logi(CloudStorage.class, "messageReceived SequenceUpdatedCommand");
    }

    @Override
    public void onConnected(ClientWebSocket client) {
        Logger.logi(CloudStorage.class, "onConnected");
        // Listeners hear of the connection and a pass is queued, but only when at least one
        // listener is registered.
        if(!cloudStorageListeners.isEmpty()) {
            for (CloudStorageListener listener : cloudStorageListeners) {
                listener.onConnected();
            }
            syncImpl();
        }
    }

    @Override
    public void onDisconnected(ClientWebSocket client, boolean shouldReconnect) {
        Logger.logi(CloudStorage.class, "onDisconnected");
        if(!cloudStorageListeners.isEmpty()){

            // With unsynchronized payloads left, each listener first gets onSyncFinished(false),
            // then onDisconnected.
            if(!cloudDB.getUnsynchronized().isEmpty()) {
                for (CloudStorageListener listener : cloudStorageListeners) {
                    listener.onSyncFinished(false);
                }
            }

            for (CloudStorageListener listener : cloudStorageListeners) {
                listener.onDisconnected(shouldReconnect);
            }
        }
    }

    @Override
    public void onError(Exception e) {
        if(!cloudStorageListeners.isEmpty()) {
            for (CloudStorageListener listener : cloudStorageListeners) {
                listener.onError();
            }
        }
    }

    /**
     * Walks every root's tree, clearing each non-data document's backup shadow and rewriting it.
     * Only when every write returns true, or roots is empty, does cloudDB switch to a new client
     * instance, which is then passed to the socket.
     */
    public boolean traverse() {
        boolean isChanged = true;

        for (Payload root : roots) {
            // &= does not short-circuit, so all roots are walked even after a failed write.
            isChanged &= downwardPass(root);
        }

        Logger.logi(CloudStorage.class, "traverse finish: " + isChanged);

        if (isChanged) {
            cloudDB.changeClientInstance();
            client.setClientInstance(cloudDB.getClientInstance());
        }

        return isChanged;
    }

    private boolean downwardPass(Payload key) {
        boolean isChanged = true;

        if (key.getType() == Payload.Type.DATA) {
            return isChanged;
        }

        Logger.logi(CloudStorage.class, "downwardPass payload: " + key.getBase64EncodedData());
        DiffSyncDoc doc = cloudDB.getDocument(key);
        doc.setBackupShadow(new ArrayList<Node>());
        isChanged &= cloudDB.setDocument(key, doc, true);
        List<Node> sequence = doc.getMain();
        for (Node node : sequence) {
            isChanged &= downwardPass(node.getPayload());
        }

        return isChanged;
    }

    public void disconnect() {
        client.disconnect();
    }
}
