package cloud.renreria.com.wacomcloud.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cloud.renreria.com.wacomcloud.cloud.CloudSingletons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudManagerStoreTest {

    static class Stroke extends CloudData<CloudLayer> {
        Stroke(CloudLayer layer) {
            super(layer);
        }
    }

    static class Models implements ModelProvider<CloudDocument, CloudPage, CloudLayer, Stroke> {
        public CloudDocument getDocument() { return new CloudDocument(); }
        public CloudPage getPage(CloudDocument document) { return new CloudPage(document); }
        public CloudLayer getLayer(CloudPage page) { return new CloudLayer(page); }
        public Stroke getData(CloudLayer layer) { return new Stroke(layer); }
    }

    static class Result<T> implements CloudTransactionListener<T> {
        final CountDownLatch done = new CountDownLatch(1);
        T value;

        public void onTransactionCompleted(T arg, boolean success) {
            value = arg;
            done.countDown();
        }

        T get() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return value;
        }
    }

    /** Starts the manager as a fresh app process would, on the store in the app's files. */
    private static CloudManager start() {
        ReflectionHelpers.setStaticField(RenreriaCloud.class, "instance", null);
        ReflectionHelpers.setStaticField(CloudSingletons.class, "cloudStorageInstance", null);
        CloudManager manager = RenreriaCloud.getCloudManager(RuntimeEnvironment.getApplication(), new CloudConfig(false));
        manager.setUserId(null);
        manager.setModelProvider(new Models());
        return manager;
    }

    private static CloudDocument note(String title, byte[]... strokes) {
        CloudDocument doc = new CloudDocument();
        doc.setTitle(title);
        CloudPage page = new CloudPage(doc);
        CloudLayer layer = new CloudLayer(page);
        List<Stroke> data = new ArrayList<>();
        for (byte[] bytes : strokes) {
            Stroke stroke = new Stroke(layer);
            stroke.setCloudData(bytes);
            data.add(stroke);
        }
        layer.setChildren(data);
        page.setChildren(new ArrayList<>(Collections.singletonList(layer)));
        doc.setChildren(new ArrayList<>(Collections.singletonList(page)));
        return doc;
    }

    private static List<String> titles(CloudManager manager) throws InterruptedException {
        Result<List<CloudDocument>> library = new Result<>();
        manager.loadLibrary(library);
        List<String> titles = new ArrayList<>();
        for (CloudDocument doc : library.get()) titles.add(doc.getTitle());
        return titles;
    }

    @Test
    public void noteWithPagesLayersAndStrokesIsReadBackWholeAfterRestart() throws Exception {
        CloudManager manager = start();
        CloudDocument doc = note("Trip", new byte[]{1, 2, 3}, new byte[]{4, 5});
        doc.setCreationDate(1000);
        doc.addTag("travel");
        Result<CloudDocument> added = new Result<>();
        manager.add(doc, added);
        added.get();

        manager = start();
        Result<List<CloudDocument>> library = new Result<>();
        manager.loadLibrary(library);
        CloudDocument loaded = manager.loadFullDocument(library.get().get(0));
        assertEquals("Trip", loaded.getTitle());
        assertEquals(1000, loaded.getCreationDate());
        assertTrue(loaded.containsTag("travel"));
        List<CloudNode> strokes = ((CloudNode) ((CloudNode) loaded.getChildren().get(0)).getChildren().get(0)).getChildren();
        assertEquals(2, strokes.size());
        assertArrayEquals(new byte[]{4, 5}, ((Stroke) strokes.get(1)).getData());
    }

    @Test
    public void libraryKeepsSavedOrderAndLosesDeletedNotes() throws Exception {
        CloudManager manager = start();
        CloudDocument a = note("A", new byte[]{1});
        CloudDocument b = note("B", new byte[]{2});
        CloudDocument c = note("C", new byte[]{3});
        Result<List<CloudDocument>> inserted = new Result<>();
        manager.insertAll(Arrays.asList(a, b, c), inserted);
        inserted.get();

        manager.saveLibrary(Arrays.asList(c, a, b));
        assertEquals(Arrays.asList("C", "A", "B"), titles(manager));

        Result<Object> deleted = new Result<>();
        manager.delete(b, deleted);
        deleted.get();
        Result<Object> pastTheEnd = new Result<>();
        manager.delete(null, 2, pastTheEnd);
        pastTheEnd.get();
        assertEquals(Arrays.asList("C", "A"), titles(start()));
    }

    @Test
    public void tagsAreKeptOnTheReservedNode() {
        TagsHolder tags = start().getTagsHolder();
        tags.addTag("work");
        tags.addTag("home");
        tags.updateTag("home", "house");
        tags.removeTag("work");
        assertEquals(new HashSet<>(Collections.singletonList("house")), start().getTagsHolder().getTags());
    }
}
