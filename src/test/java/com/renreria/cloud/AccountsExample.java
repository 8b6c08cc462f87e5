package com.renreria.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.renreria.cloud.authentication.BuildUserListener;
import com.renreria.cloud.authentication.LoginActivity;
import com.renreria.cloud.authentication.RenreriaUser;
import com.renreria.cloud.authentication.UserAuthenticationListener;
import com.renreria.cloud.authentication.UserManager;
import com.renreria.cdl.enums.InkDeviceType;
import com.renreria.mate.host.Examples;
import com.renreria.mate.persistence.InkSpaceAccountPreferences;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.util.DeviceRegisterUtil;
import com.renreria.mate.util.DeviceUtils;
import com.renreria.smartpad.enums.DeviceType;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Example of the older accounts client (RenreriaCloudClient's user manager) against the stand-in
 * accounts server: signs in through its browser page, refreshes the token and registers a pad as
 * an asset, as PurchaseController and SparkSetupController call it; then signs in with the newer
 * accounts client (com.renreria.authentication) on its own page, exchanges its Beijing token for a
 * new token and registers the pad again, as DeviceRegisterUtil calls it. In an action file:
 * {@code example com.renreria.cloud.AccountsExample EMAIL PASSWORD [PAD]}.
 */
public final class AccountsExample {

    public static void main(String[] args) throws Exception {
        UserManager users = RenreriaCloudClient.getInstance(RuntimeEnvironment.getApplication()).getUserManager();
        Object signedIn = signIn(users, args[0], args[1]);
        System.out.println("[example] sign-in: " + describe(signedIn));
        com.renreria.authentication.UserManager newer = com.renreria.authentication.UserManager.getInstance(
                RuntimeEnvironment.getApplication(), MateConfiguration.INSTANCE.getUserConfig());
        Object newerSignedIn = signIn(newer, args[0], args[1]);
        System.out.println("[example] newer client sign-in: " + newerSignedIn);
        if (!(signedIn instanceof RenreriaUser) || newerSignedIn instanceof com.renreria.authentication.UserManager.Error) {
            return;
        }
        Object[] refreshed = new Object[1];
        users.updateUserInfo(listener(refreshed));
        Examples.await(() -> refreshed[0] != null, 10000);
        System.out.println("[example] token refresh: " + describe(refreshed[0]));
        Object[] registered = new Object[1];
        String pad = args.length > 2 ? args[2] : "DISCOVERY";
        users.registerAsset(DeviceUtils.createDeviceAsset(users.getActiveUser(), DeviceUtils.matchForAsset(DeviceType.valueOf(pad))),
                listener(registered));
        Examples.await(() -> registered[0] != null, 10000);
        System.out.println("[example] pad registered: " + describe(registered[0]));
        Object[] exchanged = new Object[1];
        newer.getAccessToken(com.renreria.authentication.prefs.UserPreferences.Companion.getInstance(RuntimeEnvironment.getApplication())
                .getBeijingToken(), newerListener(exchanged));
        Examples.await(() -> exchanged[0] != null, 10000);
        System.out.println("[example] newer client token from its Beijing token: " + exchanged[0]);
        System.out.println("[example] pad registered by DeviceRegisterUtil: "
                + registerDevice(InkDeviceType.valueOf(pad)));
    }

    /**
     * Registers the pad as DeviceRegisterUtil does after a pairing; gives the newer client's user once
     * the registration's token refresh has built it anew, and the devices still queued.
     */
    public static String registerDevice(InkDeviceType pad) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        com.renreria.authentication.UserManager users = com.renreria.authentication.UserManager.getInstance(app,
                MateConfiguration.INSTANCE.getUserConfig());
        Object before = users.getActiveUser();
        InkSpaceAccountPreferences preferences = Preferences.getInkspaceAccountPreferences(app);
        DeviceRegisterUtil.INSTANCE.registerDeviceAssets(app, pad);
        Examples.await(() -> preferences.getRegisterDevices().isEmpty() && users.getActiveUser() != before, 10000);
        return "user " + users.getActiveUser() + ", token refreshed: " + (users.getActiveUser() != before)
                + ", waiting for registration: " + preferences.getRegisterDevices();
    }

    /**
     * Signs in as the user would: the client opens its LoginActivity, which shows the sign-in page
     * in the browser; there the user sends the form, then comes back to the app. Gives the user
     * built, or the client's error.
     */
    public static Object signIn(UserManager users, String email, String password) throws Exception {
        Object[] result = new Object[1];
        users.login(new UserAuthenticationListener() {
            @Override
            public void onUserBuild(RenreriaUser user) {
                result[0] = user;
            }

            @Override
            public void onError(UserManager.Error error) {
                result[0] = error;
            }
        });
        return browse(LoginActivity.class, email, password, result);
    }

    /** Signs in with the newer client the same way, on its own LoginActivity; gives its user or error. */
    public static Object signIn(com.renreria.authentication.UserManager users, String email, String password) throws Exception {
        Object[] result = new Object[1];
        users.login(newerListener(result));
        return browse(com.renreria.authentication.LoginActivity.class, email, password, result);
    }

    /** The user's part: the client's LoginActivity opens the page, the form is sent, the app resumes. */
    private static Object browse(Class<? extends Activity> loginActivity, String email, String password, Object[] result)
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        Examples.await(() -> result[0] != null || started[0] != null
                || (started[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
        if (started[0] == null) {
            return result[0];
        }
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(loginActivity, started[0]).setup();
        Intent browser = shadowOf(app).getNextStartedActivity();
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(browser.getData().toString())
                .post(new FormBody.Builder().add("email", email).add("password", password).build()).build()).execute()) {
            System.out.println("[example] browser: " + page.body().string().replaceAll("<[^>]*>", ""));
        }
        screen.pause().resume();
        Examples.await(() -> result[0] != null, 10000);
        screen.pause().stop().destroy();
        return result[0];
    }

    private static BuildUserListener listener(Object[] result) {
        return new BuildUserListener() {
            @Override
            public void onUserBuild(RenreriaUser user) {
                result[0] = user;
            }

            @Override
            public void onError(UserManager.Error error) {
                result[0] = error;
            }
        };
    }

    static com.renreria.authentication.listeners.UserAuthenticationListener newerListener(Object[] result) {
        return new com.renreria.authentication.listeners.UserAuthenticationListener() {
            @Override
            public void onUserBuild(com.renreria.authentication.models.RenreriaUser user) {
                result[0] = user;
            }

            @Override
            public void onError(com.renreria.authentication.UserManager.Error error) {
                result[0] = error;
            }

            @Override
            public void onUserLogout() {
            }
        };
    }

    private static String describe(Object result) {
        if (result instanceof RenreriaUser) {
            RenreriaUser user = (RenreriaUser) result;
            return "user " + user.getId() + " <" + user.getEmail() + ">, rights " + user.getRights()
                    + ", session expired: " + user.hasLoginSessionExpired();
        }
        return "failed: " + result;
    }
}
