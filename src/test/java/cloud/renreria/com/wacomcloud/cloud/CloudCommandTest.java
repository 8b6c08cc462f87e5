package cloud.renreria.com.wacomcloud.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cloud.renreria.com.wacomcloud.diffsync.DiffSyncDoc;
import cloud.renreria.com.wacomcloud.diffsync.Node;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudCommandTest {

    @Test
    public void syncCommandDecodesOnlyOnceWhole() {
        Payload parent = Payload.createUnique();
        DiffSyncDoc doc = new DiffSyncDoc();
        doc.setMain(Collections.singletonList(new Node(Payload.createUnique())));
        doc.diff();
        byte[] bytes = SyncCommand.encode(parent, doc.getPendingEdits(), null);

        assertEquals(0, new CloudCommand(Arrays.copyOf(bytes, bytes.length - 1)).handle);
        byte[] twoFrames = Arrays.copyOf(bytes, bytes.length + 3);
        CloudCommand command = new CloudCommand(twoFrames);
        assertEquals(1, command.getType());
        assertEquals(bytes.length, command.getReadCount());
        SyncCommand sync = command.getSyncCommand();
        assertEquals(parent, sync.getParentPayload());
        assertEquals(1, sync.getEdits().getCount());
        assertNull(sync.getShadowEdits());
    }
}
