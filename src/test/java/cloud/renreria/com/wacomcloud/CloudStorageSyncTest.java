/*
 * Checks that a note synced from one local store reaches a new store of the same account. A
 * StubServer is started, the cloud singletons are cleared, and the user signs in through
 * AccountsExample. SyncExample then adds and syncs a note, swaps to a fresh store and syncs again,
 * and the note must be read back there.
 */
package cloud.renreria.com.wacomcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cloud.renreria.com.wacomcloud.cloud.CloudSingletons;
import cloud.renreria.com.wacomcloud.manager.CloudManager;
import cloud.renreria.com.wacomcloud.manager.RenreriaCloud;

import com.renreria.cloud.AccountsExample;
import com.renreria.cloud.RenreriaCloudClient;
import com.renreria.cloud.authentication.RenreriaUser;
import com.renreria.cloud.authentication.UserManager;
import com.renreria.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The cloud library's sync through the stand-in sync server: a second store of the account gets the note. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudStorageSyncTest {

    @Test
    public void noteSyncedFromOneStoreIsReadInAFreshOne() throws Exception {
        StubServer server = new StubServer();
        server.start(0);
        try {
            // These singletons outlive a test, so clearing all three makes getInstance build new
            // ones on this test's application.
            ReflectionHelpers.setStaticField(RenreriaCloudClient.class, "instance", null);
            ReflectionHelpers.setStaticField(RenreriaCloud.class, "instance", null);
            ReflectionHelpers.setStaticField(CloudSingletons.class, "cloudStorageInstance", null);
            UserManager users = RenreriaCloudClient.getInstance(RuntimeEnvironment.getApplication()).getUserManager();
            RenreriaUser user = (RenreriaUser) AccountsExample.signIn(users, "cleo@example.org", "pw");
            // Set up in the order SyncExample.main uses: the model provider first, then the user
            // id, then the token.
            CloudManager manager = RenreriaCloud.getCloudManager(RuntimeEnvironment.getApplication(), false);
            manager.setModelProvider(new SyncExample.Models());
            manager.setUserId(user.getId());
            manager.refreshAccessToken(user.getJsonWebToken());
            SyncExample.add(manager, SyncExample.note("Trip", new byte[] {7, 8}));
            assertTrue(SyncExample.sync(manager));

            // freshStore logs out, so the new store must start empty; the second sync must then
            // bring the note down from the server, its stroke bytes included.
            assertEquals("notes []", SyncExample.freshStore(manager, user));
            assertTrue(SyncExample.sync(manager));
            assertEquals("notes [\"Trip\" strokes [[7, 8]]]", SyncExample.library(manager));
        } finally {
            // Runs in finally, so the server stops even when a sync or an assertion fails.
            server.stop();
        }
    }
}
