/*
 * Runs the accounts clients against a StubServer. Before each test the server is started and four
 * singletons are cleared, so each client is rebuilt on this test's application; after each test
 * the server is stopped. One test signs in with the older client, one with the newer client and
 * exchanges its Beijing token, and one registers a pad through DeviceRegisterUtil. Every sign-in
 * goes through AccountsExample, which drives the client's login activity and posts the browser
 * form.
 */
package com.renreria.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renreria.cloud.authentication.RenreriaUser;
import com.renreria.cloud.authentication.UserManager;
import com.renreria.cdl.enums.InkDeviceType;
import com.renreria.mate.host.Examples;
import com.renreria.mate.preferences.Preferences;
import com.renreria.stubserver.StubServer;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The accounts client against the stand-in accounts server: sign-in through the browser page; the
 * newer client (com.renreria.authentication) signing in on its page and registering a pad for the
 * signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountsClientTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own server and request
     * log.
     */
    private final StubServer server = new StubServer();

    /** The stand-in server, and new clients on this test's application (their singletons outlive a test). */
    @Before
    public void setUp() throws Exception {
        server.start(0);
        ReflectionHelpers.setStaticField(RenreriaCloudClient.class, "instance", null);
        ReflectionHelpers.setStaticField(com.renreria.cloud.authentication.UserPreferences.class, "instance", null);
        // The user manager and the preferences of both the older and the newer client are reset,
        // since the tests use both.
        ReflectionHelpers.setStaticField(com.renreria.authentication.UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(com.renreria.authentication.prefs.UserPreferences.class, "instance", null);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void signsInWithTheAccountsPasswordOnly() throws Exception {
        UserManager users = RenreriaCloudClient.getInstance(RuntimeEnvironment.getApplication()).getUserManager();

        // The email has a capital letter; the assertion below expects the lower-cased form back.
        RenreriaUser user = (RenreriaUser) AccountsExample.signIn(users, "Anna@example.org", "secret");
        assertEquals("anna@example.org", user.getEmail());
        assertEquals(Collections.singletonList("SYNC-NODES"), user.getRights());
        assertTrue(users.hasActiveUser());

        // signIn returns either a user or an error, so a wrong password must come back as the
        // UNAUTHORIZED error value.
        assertEquals(UserManager.Error.UNAUTHORIZED, AccountsExample.signIn(users, "anna@example.org", "guess"));
    }

    @Test
    public void newerClientSignsInOnItsPageAndExchangesItsBeijingToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        com.renreria.authentication.UserManager users = com.renreria.authentication.UserManager.getInstance(app,
                com.renreria.mate.preferences.MateConfiguration.INSTANCE.getUserConfig());

        com.renreria.authentication.models.RenreriaUser user =
                (com.renreria.authentication.models.RenreriaUser) AccountsExample.signIn(users, "carl@example.org", "pw");
        assertEquals(Collections.singletonList("SYNC-NODES"), user.getRights());
        assertTrue(users.hasActiveUser());

        // The Beijing token stored by the newer client's sign-in is exchanged; the callback fills
        // exchanged, which is polled for up to 10 seconds.
        String beijingToken = com.renreria.authentication.prefs.UserPreferences.Companion.getInstance(app).getBeijingToken();
        Object[] exchanged = new Object[1];
        users.getAccessToken(beijingToken, AccountsExample.newerListener(exchanged));
        Examples.await(() -> exchanged[0] != null, 10000);
        // The exchange must yield the same user id as the sign-in.
        assertEquals(user.getId(), ((com.renreria.authentication.models.RenreriaUser) exchanged[0]).getId());

        // For the newer client's failure, only the type Error is checked, not which error it is.
        assertTrue(AccountsExample.signIn(users, "carl@example.org", "guess") instanceof com.renreria.authentication.UserManager.Error);
    }

    @Test
    public void deviceRegisterUtilRegistersThePadOfTheSignedInUser() throws Exception {
        RenreriaUser user = (RenreriaUser) AccountsExample.signIn(
                RenreriaCloudClient.getInstance(RuntimeEnvironment.getApplication()).getUserManager(), "bob@example.org", "pw");

        // registerDevice waits until the queue of devices is empty and the newer client's active
        // user has been replaced.
        AccountsExample.registerDevice(InkDeviceType.VIPER);

        // An empty queue means the pad was sent; the request log must then show the create-asset
        // POST.
        assertTrue(Preferences.getInkspaceAccountPreferences(RuntimeEnvironment.getApplication()).getRegisterDevices().isEmpty());
        assertTrue(server.requestLog.stream().anyMatch(line -> line.startsWith("POST /renreria-id-ui/api/create-asset")));
        // The newer client, whose user is rebuilt by the registration's token refresh, must hold
        // the same user id as the one signed in with the older client.
        assertEquals(user.getId(), com.renreria.authentication.UserManager.getInstance(RuntimeEnvironment.getApplication(),
                com.renreria.mate.preferences.MateConfiguration.INSTANCE.getUserConfig()).getActiveUser().getId());
    }
}
