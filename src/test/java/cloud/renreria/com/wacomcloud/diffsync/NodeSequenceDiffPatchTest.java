package cloud.renreria.com.wacomcloud.diffsync;

import static org.junit.Assert.assertEquals;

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
public class NodeSequenceDiffPatchTest {

    private static Node node(String name, String title) {
        Node node = new Node(Payload.createUniqueWithContent(name));
        node.setAttribute("title", title);
        return node;
    }

    private static String describe(NodeSequence sequence) {
        List<String> nodes = new ArrayList<>();
        for (int i = 0; i < sequence.getCount(); i++) {
            Node node = sequence.nodeAtIndex(i);
            nodes.add(new String(node.getPayload().getContent()) + "=" + node.getAttribute("title"));
        }
        return String.join(",", nodes);
    }

    @Test
    public void patchingWithTheDiffTurnsOldSequenceIntoNew() {
        NodeSequence oldSequence = new NodeSequence(Arrays.asList(node("a", "1"), node("b", "1"), node("c", "1")));
        NodeSequence newSequence = new NodeSequence(Arrays.asList(node("c", "1"), node("a", "2"), node("d", "1")));
        DiffPatchUtil util = new DiffPatchUtil();

        NodeSequenceDiff diff = util.diff(oldSequence, newSequence);
        List<NodeEdit.Type> types = new ArrayList<>();
        for (NodeEdit edit : diff.getSequence()) types.add(edit.getType());
        // c moves (delete + add), b goes, a changes its title, d comes
        assertEquals(Arrays.asList(NodeEdit.Type.DELETE, NodeEdit.Type.DELETE, NodeEdit.Type.ADD,
                NodeEdit.Type.METADATA_UPDATE, NodeEdit.Type.ADD), types);
        assertEquals("c=1,a=2,d=1", describe(util.patch(oldSequence, diff)));
        assertEquals("a=1,b=1,c=1", describe(oldSequence));
    }
}
