/*
 * Starts MainActivity in three account states and checks where the launcher sends the user. The
 * server answers arrive on Volley's threads, so each test waits with await() or awaitStarted() for
 * the started activity or service.
 */
package net.bralalia.bayaanak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.bralalia.bayaanak.activities.PackagesListActivity;
import net.bralalia.bayaanak.activities.SignupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J1: the launcher checks the token, then the package. */
public class StartTest extends AppTest {

    @Test
    public void noTokenOpensSignupFromMain() {
        // resetStatics and a fresh preferences file leave no token, so Main hands over to sign-up
        // at once.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent signup = awaitStarted(SignupActivity.class);
        assertEquals("main", signup.getStringExtra("parent"));
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void validPackageStartsTheFloatingButton() {
        // signedIn() saves a token and reruns the app's onCreate, and paid() gives that user
        // package 1 already paid, so the package check passes.
        paid(signedIn(), 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent[] service = new Intent[1];
        // The service is started only after the server answers, so the test polls for it instead
        // of checking at once.
        await(() -> (service[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(ChatHeadService.class.getName(), service[0].getComponent().getClassName());
    }

    @Test
    public void noValidPackageOpensThePackageList() {
        // Signed in but with no package added, so the check fails and the list of packages opens.
        signedIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitStarted(PackagesListActivity.class);
    }
}
