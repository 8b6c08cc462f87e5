/*
 * Runs the zushi SDK end to end against StubServer. It signs in, creates and syncs a document,
 * then twice signs out and in again and reads the document back each time. Disk stats for the root
 * are registered so the SDK sees free space, and the server is stopped in finally whether the test
 * passes or not.
 */
package com.renreria.zushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.renreria.mate.cloud.Zushi;
import com.renreria.mate.host.Examples;
import com.renreria.stubserver.StubServer;
import com.renreria.zushi.classes.RenreriaUser;
import com.renreria.zushi.helpers.CloudResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/** The zushi SDK against the stand-in zushi server: a document synced up comes back to a fresh store, at each sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZushiCloudTest {

    @Test
    public void documentSyncedUpIsReadBackAfterSigningInAgain() throws Exception {
        StubServer server = new StubServer();
        server.start(0);
        try {
            // Reports 1 << 19 = 524,288 blocks for the root, all free and available, so a
            // free-space check there sees room.
            ShadowStatFs.registerStats("/", 1 << 19, 1 << 19, 1 << 19);
            CloudInkSpace cloud = CloudInkSpace.initCloudService(Zushi.APP_KEY, RuntimeEnvironment.getApplication());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Sign-in must return a RenreriaUser; any other result fails the test.
            assertTrue(ZushiExample.signIn(cloud, activity, "ben@example.org", "pw") instanceof RenreriaUser);
            InkSpaceFileManager files = cloud.getFileManagerInstance();
            ZushiExample.createAndSync(files, "Plan", "buy pens");
            // getSyncStatus is expected to be false once createAndSync has returned.
            assertEquals(false, files.getSyncStatus());

            // Twice in one process: the second sign-out empties the file manager's cache too.
            for (int round = 0; round < 2; round++) {
                List<String> loggedOut = new ArrayList<>();
                // Both callbacks add to the list, so the wait ends on a failed logout as well as
                // on a successful one. The sign-in and read-back that follow decide the outcome.
                cloud.logout(new CloudResponseHandler<String>() {
                    @Override
                    public void onSuccess(String result) {
                        loggedOut.add(result);
                    }

                    @Override
                    public void onFailure(com.renreria.zushi.api.CloudError error) {
                        loggedOut.add(error.getMessage());
                    }
                }, activity);
                // Waits until either callback has fired, with 10000 as the limit passed to
                // Examples.await.
                Examples.await(() -> !loggedOut.isEmpty(), 10000);
                assertTrue(ZushiExample.signIn(cloud, activity, "ben@example.org", "pw") instanceof RenreriaUser);

                // The same four lines must come back in both rounds, so the document has to
                // survive each sign-out.
                assertEquals(Arrays.asList("document \"Plan\" version 1", "page 1 {pen=ballpoint}", "InkElement: 8 bytes",
                        "TextElement: buy pens"), ZushiExample.readBack(files));
            }
        } finally {
            server.stop();
        }
    }
}
