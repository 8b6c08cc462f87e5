package cloud.renreria.com.wacomcloud.diffsync;

import cloud.renreria.com.wacomcloud.Logger;

import java.util.LinkedList;
import java.util.List;

/**
 * DiffSyncDoc is a document for differential synchronization of an ordered collection of nodes, backed by native code.
 * <p>
 * It keeps three sequences of nodes: the main sequence the application operates on, the shadow sequence used as the
 * base for diffing and patching, and a backup shadow sequence that the shadow can be rolled back to.
 */
@SuppressWarnings("unused")
public class DiffSyncDoc {
    static {
        System.loadLibrary("RenreriaCloud");
    }

    /**
     * Handle of the native document. Every method passes it to the library.
     */
    public long handle;

    /**
     * Create document instance.
     */
    public DiffSyncDoc() {
        this.handle = nativeInitialize();
    }

    /**
     * Builds a document from bytes such as those produced by encode().
     */
    public DiffSyncDoc(byte[] data) {
        this.handle = nativeInitializeWithData(data);
    }

    /**
     * Create document instance with existing node lists.
     *
     * @param main   the sequence of nodes that the application has been operating on.
     * @param shadow the shadow sequence of nodes.
     * @param backup the sequence of nodes used for restoring the shadow sequence.
     */
    public DiffSyncDoc(List<Node> main, List<Node> shadow, List<Node> backup) {
        this.handle = nativeInitialize();
        setMain(main);
        setShadow(shadow);
        setBackupShadow(backup);
    }

    /**
     * @return the main sequence of nodes.
     */
    public List<Node> getMain() {
        // A new list is created on every call and filled by native code.
        List<Node> main = new LinkedList<>();
        nativeGetMain(handle, main);
        return main;
    }

    /**
     * @return a copy of the shadow sequence of nodes.
     */
    public List<Node> getShadow() {
        // A new list is created on every call and filled by native code.
        List<Node> shadow = new LinkedList<>();
        nativeGetShadow(handle, shadow);
        return shadow;
    }

    /**
     * @return a copy of the backup shadow sequence of nodes.
     */
    public List<Node> getBackup() {
        // A new list is created on every call and filled by native code.
        List<Node> backup = new LinkedList<>();
        nativeGetBackup(handle, backup);
        return backup;
    }

    /**
     * Sets the sequence of nodes that the application is operating on.
     *
     * @param sequence The sequence of nodes
     */
    public void setMain(List<Node> sequence) {
        // Handles are passed in list order. An empty list sends an empty array.
        long handles[] = NodeUtils.getHandlesFromNodes(sequence);
        nativeSetMain(handle, handles);
    }

    /**
     * Sets the sequence of nodes that is used as the base for diffing and patching.
     *
     * @param sequence The sequence of nodes
     */
    public void setShadow(List<Node> sequence) {
        // Handles are passed in list order. An empty list sends an empty array.
        long handles[] = NodeUtils.getHandlesFromNodes(sequence);
        nativeSetShadow(handle, handles);
    }

    /**
     * Sets the backup shadow sequence.
     *
     * @param sequence The sequence of nodes
     */
    public void setBackupShadow(List<Node> sequence) {
        // Handles are passed in list order. An empty list sends an empty array.
        long handles[] = NodeUtils.getHandlesFromNodes(sequence);
        nativeSetBackup(handle, handles);
    }

    /**
     * Encodes the entire document.
     *
     * @return the serialized document as a byte array.
     */
    public byte[] encode() {
        return nativeEncode(handle);
    }

    /**
     * Adds a node to the main sequence of nodes.
     *
     * @param node The node to be added.
     */
    public void add(Node node) {
        // Logs both handles so a native call can be matched to its document and node.
        Logger.logi(DiffSyncDoc.class, "add handle: " + handle + " / node.handle: " + node.handle);
        nativeAdd(handle, node.handle);
    }

    /**
     * Inserts a node to a specific point in the sequence of nodes.
     *
     * @param index The zero-index-based specific location in the collection where the item is to be inserted.
     * @param node  The node to be inserted
     */
    public void add(int index, Node node) {
        nativeAddAtIndex(handle, index, node.handle);
    }

    /**
     * Removes the node in the specific point in the sequence of nodes.
     *
     * @param index The zero-index-based, specific location where the node is to be removed.
     */
    public void remove(int index) {
        nativeRemove(handle, index);
    }

    /**
     * Removes all nodes from the main sequence of nodes.
     */
    public void removeAll() {
        nativeRemoveAll(handle);
    }

    /**
     * The number of nodes in the main sequence.
     *
     * @return The number of nodes
     */
    public long size() {
        return nativeSize(handle);
    }

    /**
     * Get local version.
     *
     * @return the local version number.
     */
    public long getLocalVersion() {
        return nativeGetLocalVersion(handle);
    }

    /**
     * Get remote version.
     *
     * @return the remote version number.
     */
    public long getRemoteVersion() {
        return nativeGetRemoteVersion(handle);
    }

    /**
     * @return a sequence of node edits on the client not yet sync'ed with the server.
     */
    public DiffSyncEdits getPendingEdits() {
        return new DiffSyncEdits(this);
    }

    /**
     * Computes the differences of the document's sequences of nodes.
     */
    public void diff() {
        nativeDiff(handle);
    }

    /**
     * Patches the document with the given edits.
     *
     * @param edits The edits to apply.
     */
    public void patch(DiffSyncEdits edits) {
        nativePatch(handle, edits.handle);
    }

    /**
     * Patches the document with the given edits and collects the node edits that were applied.
     *
     * @param edits   The edits to apply.
     * @param changes Receives the node edits applied by the patch.
     */
    public void patchAndReturnChanges(DiffSyncEdits edits, List<NodeEdit> changes) {
        nativePatchAndReturnChanges(handle, edits.handle, changes);
    }

    /**
     * Returns the shadow as diff-sync edits.
     *
     * @return diff-sync edits representing the shadow.
     */
    public DiffSyncEdits getShadowAsEdits() {
        long handle = nativeGetShadowAsEdits(this.handle);
        return new DiffSyncEdits(handle);
    }

    /**
     * Sets shadow as the provided edits.
     *
     * @param edits edits to patch shadow.
     */
    public void setShadowAsEdits(DiffSyncEdits edits) {
        nativeSetShadowAsEdits(handle, edits.handle);
    }

    /**
     * Rolls back to the backup state.
     */
    public void rollbackToBackupShadow() {
        nativeRollbackToBackupShadow(handle);
    }

    /**
     * Checks whether the shadow sequence is equal to the main sequence.
     *
     * @return true if they are the same, false otherwise
     */
    public boolean shadowSameAsMain() {
        return nativeShadowSameAsMain(handle);
    }

    /**
     * Collects the unique payloads of this document.
     *
     * @param payloads Receives the unique payloads.
     */
    public void getUniquePayloads(List<Payload> payloads) {
        nativeGetUniquePayloads(handle, payloads);
    }

    /**
     * Gets the first node in a document.
     *
     * @return the first node in the document.
     */
    public Node getFirstNode() {
        long handle = nativeGetFirstNode(this.handle);
        return new Node(handle);
    }

    /**
     * Removes duplicated nodes from this document.
     */
    public void removeDuplications() {
        nativeRemoveDuplications(handle);
    }

    /**
     * Frees the native document. finalize also calls this, so the object must not be used
     * afterwards.
     */
    void dispose() {
        if (handle != 0) {
            nativeFinalize(handle);
            handle = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // super.finalize runs first, then the native document is freed.
        super.finalize();
        dispose();
    }

    private native long nativeInitialize();

    private native long nativeInitializeWithData(byte[] data);

    private native long nativeInitializeWithMain(long[] nodeHandles, long[] shadowNodeHandles, long[] backupNodeHandles);

    private native void nativeSetMain(long handle, long[] nodeHandles);

    private native void nativeSetShadow(long handle, long[] nodeHandles);

    private native void nativeSetBackup(long handle, long[] nodeHandles);

    private native void nativeGetMain(long handle, List<Node> main);

    private native void nativeGetShadow(long handle, List<Node> shadow);

    private native void nativeGetBackup(long handle, List<Node> backup);

    private native long nativeGetLocalVersion(long handle);

    private native long nativeGetRemoteVersion(long handle);

    private native long nativeGetPendingEdits(long handle);

    private native void nativeDiff(long handle);

    private native void nativePatch(long handle, long editHandle);

    private native void nativePatchAndReturnChanges(long handle, long editHandle, List<NodeEdit> changes);

    private native void nativeRollbackToBackupShadow(long handle);

    private native void nativeRemoveAll(long handle);

    private native boolean nativeShadowSameAsMain(long handle);

    private native long nativeGetShadowAsEdits(long handle);

    private native void nativeSetShadowAsEdits(long docHandle, long editsHandle);

    private native long nativeSize(long handle);

    private native void nativeAdd(long handle, long node);

    private native void nativeAddAtIndex(long handle, int index, long node);

    private native void nativeRemove(long handle, int index);

    private native void nativeGetUniquePayloads(long handle, List<Payload> payloads);

    private native long nativeGetFirstNode(long handle);

    private native void nativeFinalize(long handle);

    private native byte[] nativeEncode(long handle);

    private native void nativeRemoveDuplications(long handle);
}
