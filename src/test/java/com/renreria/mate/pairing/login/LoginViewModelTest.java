/*
 * Checks that a sign-in the user cancels leaves the login view model with no event.
 */
package com.renreria.mate.pairing.login;

import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renreria.nimbus.authentication.NimbusAuthenticator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginViewModelTest {

    @Test
    public void aCancelledSignInIsNoError() {
        Application app = RuntimeEnvironment.getApplication();
        NimbusAuthenticator.INSTANCE.init(app);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "login").commitNow();
        NimbusAuthenticator.INSTANCE.login(fragment, false);
        // The request code is read from the sign-in activity the authenticator started through the
        // fragment.
        int requestCode = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().requestCode;

        LoginViewModel viewModel = new LoginViewModel(app);
        // Masking with 0xffff keeps the low 16 bits, because a request started from a fragment
        // carries its index in the bits above them.
        viewModel.resolveAuthenticationResult(requestCode & 0xffff, Activity.RESULT_CANCELED);

        assertNull(viewModel.getLoginEventLiveData().getValue());
    }
}
