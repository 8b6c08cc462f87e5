// Stand-in for the missing native library libRenreriaCloud (JNI): node-sequence diff and patch,
// and differential synchronisation of a document (main, shadow, backup shadow, pending edits,
// local and remote versions).
package cloud.renreria.com.wacomcloud.nativestub;

import cloud.renreria.com.wacomcloud.nativestub.Model.DocData;
import cloud.renreria.com.wacomcloud.nativestub.Model.EditData;
import cloud.renreria.com.wacomcloud.nativestub.Model.EditSet;
import cloud.renreria.com.wacomcloud.nativestub.Model.EditsData;
import cloud.renreria.com.wacomcloud.nativestub.Model.NodeData;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@DoNotInstrument
final class DiffSync {

    private DiffSync() {
    }

    /**
     * Edits that turn {@code from} into {@code to}. Nodes are matched by payload; the longest run
     * of matched nodes in the same order stays, every other node of {@code from} is deleted and
     * every other node of {@code to} added at its index; kept nodes whose tags or attributes
     * differ get a metadata update.
     */
    static List<EditData> diff(List<NodeData> from, List<NodeData> to) {
        Map<ByteBuffer, Integer> fromIndex = new HashMap<>();
        for (int i = 0; i < from.size(); i++) {
            fromIndex.putIfAbsent(from.get(i).key(), i);
        }
        int n = to.size();
        int[] match = new int[n];
        for (int j = 0; j < n; j++) {
            Integer i = fromIndex.get(to.get(j).key());
            match[j] = i == null ? -1 : i;
        }
        // Longest strictly increasing run of matched indexes (patience method).
        int[] tails = new int[n];
        int[] previous = new int[n];
        int length = 0;
        for (int j = 0; j < n; j++) {
            if (match[j] < 0) continue;
            int lo = 0;
            int hi = length;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (match[tails[mid]] < match[j]) lo = mid + 1;
                else hi = mid;
            }
            previous[j] = lo > 0 ? tails[lo - 1] : -1;
            tails[lo] = j;
            if (lo == length) length++;
        }
        boolean[] keptFrom = new boolean[from.size()];
        boolean[] keptTo = new boolean[n];
        for (int j = length > 0 ? tails[length - 1] : -1; j >= 0; j = previous[j]) {
            keptTo[j] = true;
            keptFrom[match[j]] = true;
        }

        List<EditData> edits = new ArrayList<>();
        for (int i = from.size() - 1; i >= 0; i--) {
            if (!keptFrom[i]) {
                edits.add(new EditData(Model.DELETE, new NodeData(from.get(i).payload), i, -1));
            }
        }
        for (int j = 0; j < n; j++) {
            if (!keptTo[j]) {
                edits.add(new EditData(Model.ADD, to.get(j).copy(), -1, j));
            } else if (!from.get(match[j]).sameAs(to.get(j))) {
                edits.add(new EditData(Model.METADATA_UPDATE, to.get(j).copy(), match[j], j));
            }
        }
        return edits;
    }

    /**
     * Applies edits to a sequence by payload, so they also apply to a sequence that has changed
     * since the diff: a deleted or updated node that is gone is skipped, an added node already
     * present is updated, and an add index past the end appends. Returns the edits as applied,
     * with the indexes they had in this sequence.
     */
    static List<EditData> apply(List<NodeData> sequence, List<EditData> edits) {
        List<EditData> applied = new ArrayList<>();
        Set<ByteBuffer> deleted = new HashSet<>();
        for (EditData edit : edits) {
            if (edit.type == Model.DELETE) deleted.add(edit.node.key());
        }
        if (!deleted.isEmpty()) {
            for (int i = sequence.size() - 1; i >= 0; i--) {
                NodeData node = sequence.get(i);
                if (deleted.contains(node.key())) {
                    sequence.remove(i);
                    applied.add(new EditData(Model.DELETE, new NodeData(node.payload), i, -1));
                }
            }
        }

        List<EditData> adds = new ArrayList<>();
        for (EditData edit : edits) {
            if (edit.type == Model.METADATA_UPDATE) {
                update(sequence, indexOf(sequence).get(edit.node.key()), edit.node, applied);
            } else if (edit.type == Model.ADD) {
                adds.add(edit);
            }
        }
        adds.sort(Comparator.comparingLong(edit -> edit.after));
        Map<ByteBuffer, Integer> present = indexOf(sequence);
        for (EditData edit : adds) {
            Integer index = present.get(edit.node.key());
            if (index != null) {
                update(sequence, index, edit.node, applied);
            } else {
                int at = (int) Math.max(0, Math.min(edit.after, sequence.size()));
                sequence.add(at, edit.node.copy());
                applied.add(new EditData(Model.ADD, edit.node.copy(), -1, at));
                present = indexOf(sequence);
            }
        }
        return applied;
    }

    private static void update(List<NodeData> sequence, Integer index, NodeData node, List<EditData> applied) {
        if (index != null && !sequence.get(index).sameAs(node)) {
            sequence.set(index, node.copy());
            applied.add(new EditData(Model.METADATA_UPDATE, node.copy(), index, index));
        }
    }

    private static Map<ByteBuffer, Integer> indexOf(List<NodeData> sequence) {
        Map<ByteBuffer, Integer> index = new HashMap<>();
        for (int i = 0; i < sequence.size(); i++) {
            index.putIfAbsent(sequence.get(i).key(), i);
        }
        return index;
    }

    static boolean same(List<NodeData> a, List<NodeData> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).sameAs(b.get(i))) return false;
        }
        return true;
    }

    /**
     * Diffs shadow against main; a non-empty result becomes a pending edit set stamped with the
     * local version, which then advances, and the shadow becomes a copy of main.
     */
    static void diff(DocData doc) {
        List<EditData> edits = diff(doc.shadow, doc.main);
        if (!edits.isEmpty()) {
            doc.pending.add(new EditSet(doc.localVersion, edits));
            doc.localVersion++;
        }
        doc.shadow = Model.copyOf(doc.main);
    }

    static EditsData pendingEdits(DocData doc) {
        EditsData edits = new EditsData();
        edits.docRemoteVersion = doc.remoteVersion;
        edits.sets.addAll(doc.pending);
        return edits;
    }

    /**
     * Takes the other side's edits: pending sets it acknowledges are dropped; each set with the
     * next remote version is applied to the shadow and to main; sets already applied are skipped.
     * The shadow after this is the new backup shadow. Returns the changes made to main.
     */
    static List<EditData> patch(DocData doc, EditsData edits) {
        doc.pending.removeIf(set -> set.version < edits.docRemoteVersion);
        List<EditData> changes = new ArrayList<>();
        for (EditSet set : edits.sets) {
            if (set.version != doc.remoteVersion) continue;
            apply(doc.shadow, set.edits);
            changes.addAll(apply(doc.main, set.edits));
            doc.remoteVersion++;
        }
        doc.backup = Model.copyOf(doc.shadow);
        doc.backupLocalVersion = doc.localVersion;
        doc.backupRemoteVersion = doc.remoteVersion;
        return changes;
    }

    /**
     * Back to the last state both sides agreed on; the next diff then holds every local change
     * made since.
     */
    static void rollback(DocData doc) {
        doc.shadow = Model.copyOf(doc.backup);
        doc.localVersion = doc.backupLocalVersion;
        doc.remoteVersion = doc.backupRemoteVersion;
        doc.pending.clear();
    }

    /**
     * The whole shadow as one set of adds, stamped with the local version the next edit set will
     * carry.
     */
    static EditsData shadowAsEdits(DocData doc) {
        List<EditData> adds = new ArrayList<>();
        for (int i = 0; i < doc.shadow.size(); i++) {
            adds.add(new EditData(Model.ADD, doc.shadow.get(i).copy(), -1, i));
        }
        EditsData edits = new EditsData();
        edits.docRemoteVersion = doc.remoteVersion;
        edits.sets.add(new EditSet(doc.localVersion, adds));
        return edits;
    }

    /**
     * The counterpart of shadowAsEdits on the receiving side: the shadow (and its backup) become
     * the sender's shadow, and the versions follow the sender's.
     */
    static void setShadowAsEdits(DocData doc, EditsData edits) {
        List<NodeData> shadow = new ArrayList<>();
        long version = doc.remoteVersion;
        for (EditSet set : edits.sets) {
            apply(shadow, set.edits);
            version = set.version;
        }
        doc.shadow = shadow;
        doc.backup = Model.copyOf(shadow);
        doc.remoteVersion = version;
        doc.localVersion = edits.docRemoteVersion;
        doc.backupRemoteVersion = doc.remoteVersion;
        doc.backupLocalVersion = doc.localVersion;
        doc.pending.clear();
    }

    static void removeDuplications(DocData doc) {
        Set<ByteBuffer> seen = new HashSet<>();
        doc.main.removeIf(node -> !seen.add(node.key()));
    }
}
