/*
 * Two unit checks. ClientWebSocket must split one binary message into its several length-prefixed
 * commands, and keep a partial command until the next message completes it. A PayloadCollection
 * over a closed DataLocalPersistence must give an empty list without throwing.
 */
package cloud.renreria.com.wacomcloud.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The sync socket's reading of commands, and a payload collection of a store that is closed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocketAndStoreTest {

    /** A sequence-updated command: its length, type 3, then the parent payload (length and bytes). */
    private static byte[] sequenceUpdated(byte parent) {
        // The leading four bytes hold 6, the count of bytes after them: type byte 3, a four-byte
        // parent length of 1, and the parent byte, 10 bytes in all.
        return new byte[] {0, 0, 0, 6, 3, 0, 0, 0, 1, parent};
    }

    @Test
    public void commandsSharingMessagesAreAllRead() throws Exception {
        AtomicInteger received = new AtomicInteger();
        ClientWebSocket socket = new ClientWebSocket("ws://localhost/sync", new CloudClientListener() {
            public void onConnected(ClientWebSocket clientConnection) { }
            public void onDisconnected(ClientWebSocket clientConnection, boolean timeout) { }
            public void onError(Exception e) { }
            public void messageReceived(ClientWebSocket clientConnection, SyncCommand syncCommand) { }
            public void messageReceived(ClientWebSocket clientConnection, SyncFailedCommand syncFailedCommand) { }
            public void messageReceived(ClientWebSocket clientConnection, SequenceUpdatedCommand command) {
                received.incrementAndGet();
            }
        });
        byte[] first = sequenceUpdated((byte) 1), second = sequenceUpdated((byte) 2), third = sequenceUpdated((byte) 3);
        // The message is 23 bytes: the first command at 0, the second at 10, and only 3 bytes of
        // the third at 20, so even its length prefix is cut short.
        byte[] message = Arrays.copyOf(first, 20 + 3);
        System.arraycopy(second, 0, message, 10, 10);
        System.arraycopy(third, 0, message, 20, 3);

        socket.onBinaryMessage(null, message);
        // Only the two complete commands are delivered; the third's 3 bytes must stay buffered.
        assertEquals(2, received.get());
        // The remaining 7 bytes of the third command complete it, so it is delivered on this call.
        socket.onBinaryMessage(null, Arrays.copyOfRange(third, 3, 10));
        assertEquals(3, received.get());
    }

    @Test
    public void aClosedStoreGivesAnEmptyCollection() {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "closed-store");
        DataLocalPersistence store = new DataLocalPersistence(folder.getAbsolutePath());
        store.close();

        // get must return an empty collection from the closed store rather than throw.
        assertTrue(new PayloadCollection(store, new byte[] {9}).get().isEmpty());
    }
}
