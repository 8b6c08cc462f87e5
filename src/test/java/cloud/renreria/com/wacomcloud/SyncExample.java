package cloud.renreria.com.wacomcloud;

import android.app.Application;

import cloud.renreria.com.wacomcloud.cloud.CloudStorageListener;
import cloud.renreria.com.wacomcloud.diffsync.NodeEdit;
import cloud.renreria.com.wacomcloud.diffsync.Payload;
import cloud.renreria.com.wacomcloud.manager.CloudData;
import cloud.renreria.com.wacomcloud.manager.CloudDocument;
import cloud.renreria.com.wacomcloud.manager.CloudLayer;
import cloud.renreria.com.wacomcloud.manager.CloudManager;
import cloud.renreria.com.wacomcloud.manager.CloudNode;
import cloud.renreria.com.wacomcloud.manager.CloudPage;
import cloud.renreria.com.wacomcloud.manager.CloudTransactionListener;
import cloud.renreria.com.wacomcloud.manager.ModelProvider;
import cloud.renreria.com.wacomcloud.manager.RenreriaCloud;

import com.renreria.cloud.AccountsExample;
import com.renreria.cloud.RenreriaCloudClient;
import com.renreria.cloud.authentication.RenreriaUser;
import com.renreria.cloud.authentication.UserManager;
import com.renreria.mate.host.Examples;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Example of the cloud library's own sync (CloudStorage over the sync WebSocket) against the
 * stand-in sync server: signed in with the accounts client, one local store gets a new note and
 * syncs; the same account then starts on a fresh local store (logout empties the store, the new one
 * is another client to the server), syncs, reads the note, renames it and syncs; a third fresh
 * store reads the new name. The calls are those of MateCloudManager (user, token, sync, logout)
 * and DatabaseManager (model provider, add, save, library). In an action file:
 * {@code example cloud.renreria.com.wacomcloud.SyncExample EMAIL PASSWORD TITLE NEW-TITLE}.
 */
public final class SyncExample {

    public static void main(String[] args) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserManager users = RenreriaCloudClient.getInstance(app).getUserManager();
        if (!users.hasActiveUser()) {
            Object signedIn = AccountsExample.signIn(users, args[0], args[1]);
            System.out.println("[example] sign-in: " + (signedIn instanceof RenreriaUser
                    ? "user " + ((RenreriaUser) signedIn).getId() : "failed: " + signedIn));
        }
        if (!users.hasActiveUser()) {
            return;
        }
        RenreriaUser user = users.getActiveUser();
        CloudManager manager = RenreriaCloud.getCloudManager(app, false);
        manager.setModelProvider(new Models());
        manager.setUserId(user.getId());
        manager.refreshAccessToken(user.getJsonWebToken());

        CloudDocument note = note(args[2], new byte[] {10, 20, 30, 40});
        add(manager, note);
        System.out.println("[example] store 1: " + library(manager) + ", synced: " + sync(manager));

        System.out.println("[example] store 2: " + freshStore(manager, user) + ", synced: " + sync(manager)
                + ", then " + library(manager));
        List<CloudDocument> notes = SyncExample.<List<CloudDocument>>done(manager::loadLibrary);
        notes.get(0).setTitle(args[3]);
        SyncExample.<List<CloudDocument>>done(listener -> manager.save(notes.get(0), listener));
        System.out.println("[example] store 2 renamed the note: " + library(manager) + ", synced: " + sync(manager));

        System.out.println("[example] store 3: " + freshStore(manager, user) + ", synced: " + sync(manager)
                + ", then " + library(manager));
    }

    /** A note with one page, one layer and one stroke of the given bytes. */
    public static CloudDocument note(String title, byte[] strokeBytes) {
        CloudDocument note = new CloudDocument();
        note.setTitle(title);
        CloudPage page = new CloudPage(note);
        CloudLayer layer = new CloudLayer(page);
        Stroke stroke = new Stroke(layer);
        stroke.setCloudData(strokeBytes);
        layer.setChildren(new ArrayList<>(Collections.singletonList(stroke)));
        page.setChildren(new ArrayList<>(Collections.singletonList(layer)));
        note.setChildren(new ArrayList<>(Collections.singletonList(page)));
        return note;
    }

    /** Adds a note to the store. */
    public static void add(CloudManager manager, CloudDocument note) throws Exception {
        SyncExample.<CloudDocument>done(listener -> manager.add(note, listener));
    }

    /** The same account on a new, empty local store, as after signing out and in again. */
    public static String freshStore(CloudManager manager, RenreriaUser user) throws Exception {
        manager.logout();
        manager.login(user.getId(), user.getJsonWebToken());
        manager.refreshAccessToken(user.getJsonWebToken());
        return library(manager);
    }

    /** Syncs the store with the server; true when the library reports it fully synced. */
    public static boolean sync(CloudManager manager) throws Exception {
        List<Boolean> finished = Collections.synchronizedList(new ArrayList<>());
        CloudStorageListener listener = new CloudStorageListener() {
            public void onConnected() {
            }

            public void onDisconnected(boolean shouldReconnect) {
            }

            public void onSyncStarted(Payload parentPayload, List<NodeEdit> changes) {
            }

            public void onSequenceSynced(Payload parentPayload, Payload invalidatePayload, List<NodeEdit> changes) {
            }

            public void onSyncFinished(boolean isFullySynced) {
                finished.add(isFullySynced);
            }

            public void onError() {
            }
        };
        manager.setCloudStorageListener(listener);
        manager.sync();
        Examples.await(() -> !finished.isEmpty(), 60000);
        manager.deleteCloudStorageListener(listener);
        return !finished.isEmpty() && finished.get(0);
    }

    /** The notes of the store: title and, for each, its strokes' bytes. */
    public static String library(CloudManager manager) throws Exception {
        List<String> lines = new ArrayList<>();
        for (CloudDocument note : SyncExample.<List<CloudDocument>>done(manager::loadLibrary)) {
            CloudDocument full = manager.loadFullDocument(note);
            List<String> strokes = new ArrayList<>();
            for (Object page : full.getChildren()) {
                for (Object layer : ((CloudNode) page).getChildren()) {
                    for (Object stroke : ((CloudNode) layer).getChildren()) {
                        strokes.add(java.util.Arrays.toString(((CloudData) stroke).getData()));
                    }
                }
            }
            lines.add("\"" + full.getTitle() + "\" strokes " + strokes);
        }
        return "notes " + lines;
    }

    private interface Transaction<T> {
        void run(CloudTransactionListener<T> listener);
    }

    /** Runs a transaction of the manager and waits for its result. */
    private static <T> T done(Transaction<T> transaction) throws Exception {
        List<Object> result = Collections.synchronizedList(new ArrayList<>());
        transaction.run((arg, success) -> result.add(arg == null ? "" : arg));
        Examples.await(() -> !result.isEmpty(), 10000);
        @SuppressWarnings("unchecked")
        T value = result.isEmpty() || "".equals(result.get(0)) ? null : (T) result.get(0);
        return value;
    }

    /** A stroke: a data node under a layer. */
    public static class Stroke extends CloudData<CloudLayer> {
        public Stroke(CloudLayer layer) {
            super(layer);
        }
    }

    /** The library's own node classes, as DatabaseManager hands in the app's. */
    public static class Models implements ModelProvider<CloudDocument, CloudPage, CloudLayer, Stroke> {
        public CloudDocument getDocument() {
            return new CloudDocument();
        }

        public CloudPage getPage(CloudDocument document) {
            return new CloudPage(document);
        }

        public CloudLayer getLayer(CloudPage page) {
            return new CloudLayer(page);
        }

        public Stroke getData(CloudLayer layer) {
            return new Stroke(layer);
        }
    }
}
