// Stand-in for the missing native library libRenreriaCloud (JNI): the native methods of DiffSyncDoc.
package cloud.renreria.com.wacomcloud.nativestub;

import cloud.renreria.com.wacomcloud.diffsync.DiffSyncDoc;
import cloud.renreria.com.wacomcloud.diffsync.Node;
import cloud.renreria.com.wacomcloud.diffsync.NodeEdit;
import cloud.renreria.com.wacomcloud.diffsync.Payload;
import cloud.renreria.com.wacomcloud.nativestub.Model.DocData;
import cloud.renreria.com.wacomcloud.nativestub.Model.EditData;
import cloud.renreria.com.wacomcloud.nativestub.Model.EditsData;
import cloud.renreria.com.wacomcloud.nativestub.Model.NodeData;
import cloud.renreria.com.wacomcloud.nativestub.Model.PayloadData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.List;

@DoNotInstrument
@Implements(DiffSyncDoc.class)
public class ShadowDiffSyncDoc {

    private static DocData doc(long handle) {
        return Heap.get(handle);
    }

    private static void fill(List<Node> target, List<NodeData> nodes) {
        for (NodeData node : nodes) {
            Callbacks.addNode(target, node.copy());
        }
    }

    @Implementation
    protected long nativeInitialize() {
        return Heap.put(new DocData());
    }

    @Implementation
    protected long nativeInitializeWithData(byte[] data) {
        return Heap.put(Model.decodeDoc(data));
    }

    @Implementation
    protected long nativeInitializeWithMain(long[] nodeHandles, long[] shadowNodeHandles, long[] backupNodeHandles) {
        DocData doc = new DocData();
        doc.main = Model.nodesOf(nodeHandles);
        doc.shadow = Model.nodesOf(shadowNodeHandles);
        doc.backup = Model.nodesOf(backupNodeHandles);
        return Heap.put(doc);
    }

    @Implementation
    protected void nativeSetMain(long handle, long[] nodeHandles) {
        doc(handle).main = Model.nodesOf(nodeHandles);
    }

    @Implementation
    protected void nativeSetShadow(long handle, long[] nodeHandles) {
        doc(handle).shadow = Model.nodesOf(nodeHandles);
    }

    @Implementation
    protected void nativeSetBackup(long handle, long[] nodeHandles) {
        doc(handle).backup = Model.nodesOf(nodeHandles);
    }

    @Implementation
    protected void nativeGetMain(long handle, List<Node> main) {
        fill(main, doc(handle).main);
    }

    @Implementation
    protected void nativeGetShadow(long handle, List<Node> shadow) {
        fill(shadow, doc(handle).shadow);
    }

    @Implementation
    protected void nativeGetBackup(long handle, List<Node> backup) {
        fill(backup, doc(handle).backup);
    }

    @Implementation
    protected long nativeGetLocalVersion(long handle) {
        return doc(handle).localVersion;
    }

    @Implementation
    protected long nativeGetRemoteVersion(long handle) {
        return doc(handle).remoteVersion;
    }

    @Implementation
    protected long nativeGetPendingEdits(long handle) {
        return Heap.put(DiffSync.pendingEdits(doc(handle)));
    }

    @Implementation
    protected void nativeDiff(long handle) {
        DiffSync.diff(doc(handle));
    }

    @Implementation
    protected void nativePatch(long handle, long editHandle) {
        DiffSync.patch(doc(handle), Heap.<EditsData>get(editHandle));
    }

    @Implementation
    protected void nativePatchAndReturnChanges(long handle, long editHandle, List<NodeEdit> changes) {
        for (EditData change : DiffSync.patch(doc(handle), Heap.<EditsData>get(editHandle))) {
            Callbacks.addNodeEdit(changes, change);
        }
    }

    @Implementation
    protected void nativeRollbackToBackupShadow(long handle) {
        DiffSync.rollback(doc(handle));
    }

    @Implementation
    protected void nativeRemoveAll(long handle) {
        doc(handle).main.clear();
    }

    @Implementation
    protected boolean nativeShadowSameAsMain(long handle) {
        return DiffSync.same(doc(handle).shadow, doc(handle).main);
    }

    @Implementation
    protected long nativeGetShadowAsEdits(long handle) {
        return Heap.put(DiffSync.shadowAsEdits(doc(handle)));
    }

    @Implementation
    protected void nativeSetShadowAsEdits(long docHandle, long editsHandle) {
        DiffSync.setShadowAsEdits(doc(docHandle), Heap.<EditsData>get(editsHandle));
    }

    @Implementation
    protected long nativeSize(long handle) {
        return doc(handle).main.size();
    }

    @Implementation
    protected void nativeAdd(long handle, long node) {
        doc(handle).main.add(Heap.<NodeData>get(node).copy());
    }

    @Implementation
    protected void nativeAddAtIndex(long handle, int index, long node) {
        doc(handle).main.add(index, Heap.<NodeData>get(node).copy());
    }

    @Implementation
    protected void nativeRemove(long handle, int index) {
        doc(handle).main.remove(index);
    }

    @Implementation
    protected void nativeGetUniquePayloads(long handle, List<Payload> payloads) {
        for (NodeData node : doc(handle).main) {
            if (node.payload.isUnique()) {
                Callbacks.addPayload(payloads, node.payload);
            }
        }
    }

    /**
     * An empty document has no first node: the node returned then has an empty payload and no
     * attributes.
     */
    @Implementation
    protected long nativeGetFirstNode(long handle) {
        List<NodeData> main = doc(handle).main;
        return Heap.put(main.isEmpty() ? new NodeData(new PayloadData(Model.SEQUENCE, new byte[0])) : main.get(0).copy());
    }

    @Implementation
    protected void nativeFinalize(long handle) {
        Heap.free(handle);
    }

    @Implementation
    protected byte[] nativeEncode(long handle) {
        return Model.encodeDoc(doc(handle));
    }

    @Implementation
    protected void nativeRemoveDuplications(long handle) {
        DiffSync.removeDuplications(doc(handle));
    }
}
