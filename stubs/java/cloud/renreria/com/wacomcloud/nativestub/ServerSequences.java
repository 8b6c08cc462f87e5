// Stand-in for the missing native library libRenreriaCloud: its counterpart on the sync server, for
// the stand-in sync server (com.renreria.stubserver.SyncServer). One account's sequences, each with
// the shadow the server keeps for every client instance; each sync command a client sends is
// answered with the server's edits, by differential synchronisation (DiffSync), in the wire
// encoding of Commands.
package cloud.renreria.com.wacomcloud.nativestub;

import cloud.renreria.com.wacomcloud.nativestub.Model.DocData;
import cloud.renreria.com.wacomcloud.nativestub.Model.NodeData;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DoNotInstrument
public final class ServerSequences {
    /** Reason of a failed sync: the server keeps no shadow of this sequence for the client. */
    private static final int SHADOW_NOT_FOUND = 2;

    private final Map<ByteBuffer, List<NodeData>> sequences = new HashMap<>();
    /** The server's document (its shadow for the client, main = the kept sequence) by client and sequence. */
    private final Map<String, Map<ByteBuffer, DocData>> shadows = new HashMap<>();

    /** The answer to one command a client instance sent, or null when it is no sync command. */
    public synchronized byte[] answer(String client, byte[] message) {
        Commands.Command command = Commands.tryDecode(message);
        if (command == null || command.type != Commands.SYNC) {
            return null;
        }
        ByteBuffer key = command.parent.key();
        Map<ByteBuffer, DocData> docs = shadows.computeIfAbsent(client, c -> new HashMap<>());
        if (command.shadowEdits != null) {
            DocData doc = new DocData();
            DiffSync.setShadowAsEdits(doc, command.shadowEdits);
            docs.put(key, doc);
        }
        DocData doc = docs.get(key);
        Commands.Command reply = new Commands.Command();
        reply.parent = command.parent;
        if (doc == null) {
            reply.type = Commands.SYNC_FAILED;
            reply.reason = SHADOW_NOT_FOUND;
            return reply.encode();
        }
        doc.main = sequences.computeIfAbsent(key, k -> new ArrayList<>());
        DiffSync.patch(doc, command.edits);
        DiffSync.diff(doc);
        reply.type = Commands.SYNC;
        reply.edits = DiffSync.pendingEdits(doc);
        return reply.encode();
    }

    /** How many nodes the server keeps, over all the account's sequences. */
    public synchronized int nodeCount() {
        int count = 0;
        for (List<NodeData> sequence : sequences.values()) {
            count += sequence.size();
        }
        return count;
    }
}
