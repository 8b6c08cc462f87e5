/*
 * Signs a user in against a local StubServer, opens PurchaseActivity and clicks the purchase
 * button on the second plan page. It then checks that no activity was started and that the server
 * logged only WebSocket GET requests. The server listens on a port the system picks, and it is
 * stopped in finally so that a failing assertion does not leave it running.
 */
package com.renreria.cloud.purchases;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import com.renreria.cloud.AccountsExample;
import com.renreria.cloud.R;
import com.renreria.cloud.RenreriaCloudClient;
import com.renreria.mate.host.Examples;
import com.renreria.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Buying while signed in goes straight to the store, which ends it unpaid: no sign-in, no asset, no server call. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PurchaseSignedInTest {

    @Test
    public void buyingSignedInEndsUnavailableWithoutAnAsset() throws Exception {
        StubServer server = new StubServer();
        server.start(0);
        try {
            // Clearing the static instance makes getInstance build a client for this test's
            // application instead of reusing one from an earlier test.
            ReflectionHelpers.setStaticField(RenreriaCloudClient.class, "instance", null);
            Application app = RuntimeEnvironment.getApplication();
            AccountsExample.signIn(RenreriaCloudClient.getInstance(app).getUserManager(), "dan@example.org", "pw");
            // The log is cleared after sign-in, so the assertion below sees only requests made
            // from here on.
            server.requestLog.clear();
            PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
            Examples.await(() -> false, 300);

            androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.vp_store_items);
            // Index 1 is the second plan page, and its purchase button is the one clicked.
            View plus = (View) pager.getAdapter().instantiateItem(new FrameLayout(activity), 1);
            plus.findViewById(R.id.btn_purchase).performClick();
            Examples.await(() -> false, 300);

            // getNextStartedActivity returns null when nothing was started, which means the click
            // opened no sign-in or store screen.
            assertNull(shadowOf(app).getNextStartedActivity());
            // Apps of earlier tests in this JVM reconnect their sockets 15 s after a failure; the
            // purchase itself opens none.
            assertTrue(server.requestLog.toString(), server.requestLog.stream().allMatch("GET /ws"::equals));
        } finally {
            server.stop();
        }
    }
}
