package com.renreria.mate.criticalupdate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.renreria.mate.NimbusWebSocketService;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.nimbus.authentication.NimbusAuthenticator;
import com.renreria.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start steps that talk to the cloud: the critical-update gate and the signalling socket. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartServicesTest {

    private final StubServer server = new StubServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        server.start(0);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void waitFor(String request) throws InterruptedException {
        for (int i = 0; i < 100 && server.requestLog.stream().noneMatch(l -> l.startsWith(request)); i++) {
            Thread.sleep(50);
        }
        assertTrue(request + " in " + server.requestLog, server.requestLog.stream().anyMatch(l -> l.startsWith(request)));
    }

    @Test
    public void versionBelowServersMinimumIsBlocked() throws Exception {
        server.minAppVersion = "4.6.0.0";
        UpdateManager.INSTANCE.init(app, MateConfiguration.INSTANCE.getRenreriaCloudUrl(), "4.5.1.4");
        waitFor("GET /critical-update");
        for (int i = 0; i < 100 && !UpdateManager.INSTANCE.isUpdateRequired(); i++) Thread.sleep(20);

        Robolectric.buildActivity(Activity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertFalse(org.robolectric.Shadows.shadowOf(dialog).isCancelable());
    }

    @Test
    public void webSocketOpensOnTheServer() throws Exception {
        NimbusAuthenticator.INSTANCE.init(app);
        NimbusWebSocketService.Companion.getInstance(app).connectNimbusWebSocket();
        waitFor("GET /ws");
    }
}
