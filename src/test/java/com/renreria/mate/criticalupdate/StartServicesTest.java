package com.renreria.mate.criticalupdate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.renreria.mate.MateApp;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start steps that talk to the cloud: the critical-update gate and the signalling socket. The
 * server runs before the application (the manifest's MateApp) is created.
 */
@RunWith(RobolectricTestRunner.class)
public class StartServicesTest {

    /**
     * Shared by all tests; it is started once before any application in the class is created and
     * stopped after the last test.
     */
    private static final StubServer server = new StubServer();

    @BeforeClass
    public static void startServer() throws Exception {
        server.start(0);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private void waitFor(String request) throws InterruptedException {
        // Polls up to 100 rounds of 50 ms; the log is copied before each scan because the server
        // adds to it from its own thread.
        for (int i = 0; i < 100 && new java.util.ArrayList<>(server.requestLog).stream().noneMatch(l -> l.startsWith(request)); i++) {
            Thread.sleep(50);
        }
        // Matches on a prefix, so a request carrying a query string still counts; on failure the
        // message lists the whole log.
        assertTrue(request + " in " + server.requestLog, new java.util.ArrayList<>(server.requestLog).stream().anyMatch(l -> l.startsWith(request)));
    }

    @Test
    @Config(application = Application.class)
    public void versionBelowServersMinimumCoversTheScreenInFront() throws Exception {
        // A second server that answers a raised minimum only once a screen is in front.
        java.util.concurrent.CountDownLatch inFront = new java.util.concurrent.CountDownLatch(1);
        StubServer late = new StubServer().handle("/critical-update", (request, path) -> {
            inFront.await(5, java.util.concurrent.TimeUnit.SECONDS);
            return new okhttp3.mockwebserver.MockResponse().setBody("{\"minVersion\": \"4.6.0.0\"}");
        });
        // Saved before the second server starts and restored afterwards, so later tests see the
        // class server's value again.
        String first = System.getProperty(StubServer.PROPERTY);
        String url = late.start(0);
        try {
            UpdateManager.INSTANCE.init(RuntimeEnvironment.getApplication(), url, "4.5.1.4");
            // Brings an activity to the front, then releases the held answer.
            Robolectric.buildActivity(Activity.class).setup();
            inFront.countDown();
            // The dialog appears only after the network answer, so the test polls up to 100 rounds
            // of 20 ms, idling the main looper so the dialog can be shown.
            for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                Thread.sleep(20);
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            }
        } finally {
            late.stop();
            System.setProperty(StubServer.PROPERTY, first);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // The dialog must not be cancellable, so it keeps covering the screen.
        assertFalse(org.robolectric.Shadows.shadowOf(dialog).isCancelable());
    }

    @Test
    public void mateAppStartChecksForUpdateAndOpensTheSocket() throws Exception {
        // This test keeps the manifest's application, so MateApp's start is what makes the
        // requests waited for below.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MateApp);
        waitFor("GET /critical-update");
        waitFor("GET /ws");
        // A logged /ws request is not enough: the test waits until the server counts an opened
        // socket.
        for (int i = 0; i < 100 && server.openedSockets.get() == 0; i++) Thread.sleep(50);
        assertTrue(server.openedSockets.get() > 0);
        // The settings outlive a test (AppPreferences is a singleton): wait for this start's answer.
        for (int i = 0; i < 100 && UpdateManager.INSTANCE.isUpdateRequired(); i++) Thread.sleep(50);
        assertFalse(UpdateManager.INSTANCE.isUpdateRequired());
    }

    /** A network portal answers the update check with 200 and its own page: the start goes on. */
    @Test
    @Config(application = Application.class)
    public void anUpdateAnswerThatIsNoJsonDoesNotCrashTheStart() throws Exception {
        // The portal answers with HTML and the default status, 200.
        StubServer portal = new StubServer().handle("/critical-update",
                (request, path) -> new okhttp3.mockwebserver.MockResponse().setBody("<html>Sign in to the network</html>"));
        java.util.List<Throwable> uncaught = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A default handler records exceptions thrown on any thread, including the one that reads
        // the answer, instead of letting them end the process; the previous handler is restored in
        // finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        String first = System.getProperty(StubServer.PROPERTY);
        String url = portal.start(0);
        try {
            UpdateManager.INSTANCE.init(RuntimeEnvironment.getApplication(), url, "4.5.1.4");
            // Waits up to two seconds for the update check to reach the portal.
            for (int i = 0; i < 100 && portal.requestLog.isEmpty(); i++) Thread.sleep(20);
            // The answer is read on OkHttp's thread just after the server logs the request.
            Thread.sleep(500);
        } finally {
            portal.stop();
            System.setProperty(StubServer.PROPERTY, first);
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertFalse(portal.requestLog.isEmpty());
        // The start has survived the answer that is not JSON only if no thread threw.
        assertTrue("uncaught: " + uncaught, uncaught.isEmpty());
    }
}
