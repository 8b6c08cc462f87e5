package cloud.renreria.com.wacomcloud.diffsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiffSyncDocTest {

    private static String contents(List<Node> nodes) {
        StringBuilder text = new StringBuilder();
        for (Node node : nodes) text.append(new String(node.getPayload().getContent()));
        return text.toString();
    }

    /** Edits travel as bytes, as they do between client and server. */
    private static DiffSyncEdits send(DiffSyncDoc from) {
        return new DiffSyncEdits(from.getPendingEdits().encode());
    }

    @Test
    public void editsRoundTripBetweenTwoDocumentsAndAreAcknowledged() {
        Node page = new Node(Payload.createUniqueWithContent("p"));
        Node stroke = new Node(new Payload(new byte[]{7}, Payload.Type.DATA));
        DiffSyncDoc client = new DiffSyncDoc();
        client.setMain(Arrays.asList(page, stroke));
        client.diff();
        assertEquals(2, client.getPendingEdits().getCount());

        DiffSyncDoc server = new DiffSyncDoc();
        List<NodeEdit> changes = new ArrayList<>();
        server.patchAndReturnChanges(send(client), changes);
        assertEquals("p\u0007", contents(server.getMain()));
        assertEquals(page.getPayload(), changes.get(0).getPayloadForSync());
        assertNull(changes.get(1).getPayloadForSync());

        server.add(new Node(Payload.createUniqueWithContent("q")));
        server.diff();
        changes.clear();
        client = new DiffSyncDoc(client.encode());
        client.patchAndReturnChanges(send(server), changes);
        assertEquals("p\u0007q", contents(client.getMain()));
        assertEquals(NodeEdit.Type.ADD, changes.get(0).getType());
        assertEquals(2, changes.get(0).getAfterIndex());
        assertEquals(0, client.getPendingEdits().getCount());
        assertEquals(1, client.getRemoteVersion());
        assertFalse(!client.shadowSameAsMain());
    }
}
