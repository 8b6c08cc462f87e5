/*
 * Signs a user in against a MockWebServer and waits for the signalling socket's request to carry
 * that user's bearer token. The token and user id go into the auth preferences and the
 * authenticator is initialised before the sync scheduler's onLogin runs.
 */
package com.renreria.mate.cloud.sync;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.renreria.mate.preferences.Preferences;
import com.renreria.nimbus.authentication.NimbusAuthenticator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignInSocketTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void afterSignInTheSignallingSocketConnectsWithTheUsersToken() throws Exception {
        // Every request gets 404; the test reads only what was recorded, not what was answered.
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Points the mate.server property at the mock server's root before anything connects.
        System.setProperty("mate.server", server.url("/").toString());
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("nimbus.auth", Context.MODE_PRIVATE).edit().putString("token", "token-7").putString("userId", "anna").commit();
        NimbusAuthenticator.INSTANCE.init(app);
        Preferences.getInkspaceAccountPreferences(app).setCloudSyncEnabled(false);

        CloudSyncSchedulerImpl.Companion.getInstance(app).onLogin("anna");

        // Sockets of earlier app processes in this JVM may still be reconnecting without a token.
        RecordedRequest socket;
        // Takes requests until one carries Bearer token-7; takeRequest returns null after 10 s
        // without a request, which ends the loop and makes the path check fail.
        do {
            socket = server.takeRequest(10, TimeUnit.SECONDS);
        } while (socket != null && !"Bearer token-7".equals(socket.getHeader("Authorization")));
        assertEquals("/ws", socket.getPath());
    }
}
