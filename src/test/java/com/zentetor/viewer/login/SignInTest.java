/*
 * Two starts of MainActivity share the FlirPreferencesManager state. The first must launch
 * LoginWebActivity for a result; that page finishes by itself once the main looper idles. Its
 * result is fed back by hand, and the preferences must then report signed in. The second start
 * must launch nothing with the login request code.
 */
package com.zentetor.viewer.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zentetor.flirsdk.tools.FlirPreferencesManager;
import com.zentetor.viewer.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The first start signs in through the sign-in page; the next start asks no sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void firstStartSignsInAndTheNextAsksNoMore() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult signIn = shadowOf(first.get()).getNextStartedActivityForResult();
        assertEquals(LoginWebActivity.class.getName(), signIn.intent.getComponent().getClassName());

        LoginWebActivity page = Robolectric.buildActivity(LoginWebActivity.class, signIn.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        // Robolectric does not pass results between activities on its own, so the page's result
        // code and intent are handed to the first activity here.
        shadowOf(first.get()).receiveResult(signIn.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(FlirPreferencesManager.getInstance().getIsLoggedIn());
        first.pause().stop().destroy();

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains every intent started for a result; the loop ends when the shadow returns null.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(second).getNextStartedActivityForResult()) != null;) {
            assertNotEquals(LoginSessionManager.LOGIN_ACTIVITY_REQUEST_CODE, started.requestCode);
        }
    }
}
