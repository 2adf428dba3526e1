/*
 * Drives ChargeHelper against the stub server through listeners that only count or record: Counter
 * tallies success and fail calls, and answered records the words and days left. Each test waits on
 * these fields until the server's answer arrives. Tests seed state through signedIn and paid, then
 * check the saved prefs, ServerTimeHelper's times and the toasts.
 */
package net.bralalia.bayaanak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/** J14 package status and expiry, J15 the charge calls. */
public class ChargeHelperTest extends AppTest {

    /**
     * Start at zero for each test, since JUnit makes a new instance per test method.
     */
    int successes, failures;
    /**
     * -1 means no answer came, which several tests assert.
     */
    long words = -1, days = -1;

    /**
     * A real Activity, used where a test waits on a dialog or a toast; Global.showProgress shows
     * nothing for the application context.
     */
    Activity host() {
        return Robolectric.setupActivity(Activity.class);
    }

    class Counter implements ChargeHelper.GetCurrentPackageListener, ChargeHelper.IsChargedListener {
        @Override
        public void success() {
            successes++;
        }

        @Override
        public void fail() {
            failures++;
        }
    }

    ChargeHelper.GetCurrentPackageListener current = new Counter();

    void answered(int remainedWords, long remainedDays) {
        words = remainedWords;
        days = remainedDays;
    }

    static void awaitResponse() {
        // Waits for the progress dialog to close, for calls whose listener is never told anything,
        // as with a refused charge code.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void currentPackageSavesProAndExpiryAndSetsTheTimes() {
        ApiServer.Held held = paid(signedIn(), 2);
        new ChargeHelper(host(), current).getCurrentPackage();
        await(() -> successes == 1);
        assertTrue(prefs().getBoolean("ispro", false));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(held.until)), prefs().getString("expdate", ""));
        // Allows 2000 ms between the server's expiry and the locally computed one.
        assertEquals(held.until, ServerTimeHelper.LocalExpirationMillis, 2000);
        assertFalse(ServerTimeHelper.IsExpired(app));
    }

    @Test
    public void expiryAsksTheServerUntilItKnowsTheTime() {
        ApiServer.Held held = paid(signedIn(), 1);
        // The expiry is one minute in the past, yet the first IsExpired answers false while server
        // time is unknown, and the call starts fetching that time.
        held.until = System.currentTimeMillis() - 60000;
        assertFalse(ServerTimeHelper.IsExpired(app));
        await(() -> ServerTimeHelper.ServerTime != null);
        assertTrue(ServerTimeHelper.IsExpired(app));
        assertFalse(prefs().getBoolean("ispro", true));
    }

    @Test
    public void currentPackageFailsWithoutAValidPackageAndPackage2Answers() {
        ApiServer.User user = signedIn();
        new ChargeHelper(host(), current).getCurrentPackage();
        await(() -> failures == 1);
        assertEquals(app.getString(R.string.charge_finished), ShadowToast.getTextOfLatestToast());

        // getCurrentPackage2 runs with only the application context; it fails with no package and
        // succeeds after package 1 is paid.
        new ChargeHelper(app, current).getCurrentPackage2();
        await(() -> failures == 2);
        paid(user, 1);
        new ChargeHelper(app, current).getCurrentPackage2();
        await(() -> successes == 1);
    }

    @Test
    public void isChargedKeepsItsAnswerForTheDay() {
        ApiServer.Held held = paid(signedIn(), 1);
        ChargeHelper.IsChargedListener charged = new Counter();
        new ChargeHelper(app, charged).isCharged();
        await(() -> successes == 1);
        // Marking the package unpaid on the server changes nothing within the day: the second call
        // succeeds at once from the saved answer.
        held.paid = false;
        new ChargeHelper(app, charged).isCharged();
        assertEquals(2, successes);

        // Backdating the last check by two days forces a fresh server call, which now fails.
        prefs().edit().putLong("chargecheckdate", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).apply();
        new ChargeHelper(app, charged).isCharged();
        await(() -> failures == 1);
        assertEquals(app.getString(R.string.charge_finished), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void decreaseAndCheckChargeAnswerTheWordsAndDaysLeft() {
        ApiServer.Held held = paid(signedIn(), 1);
        new ChargeHelper(host(), (ChargeHelper.DecreaseChargeListener) this::answered).decreaseCharge(10);
        // Package 1 starts with 5000 words: 5000 minus 10 leaves 4990, with 29 days left.
        await(() -> words == 4990);
        assertEquals(29, days);
        assertEquals(4990, held.words);

        held.words = 20;
        new ChargeHelper(host(), (ChargeHelper.CheckChargeListener) this::answered).checkCharge(true);
        await(() -> words == 20);
        assertEquals(29, days);
    }

    @Test
    public void chargeFinishedWhenTheWordsRunOutOrNoPackageIsValid() {
        paid(signedIn(), 3);
        // Spending 300 words on package 3 ends the charge; later calls report charge finished too,
        // and answered is never called.
        new ChargeHelper(host(), (ChargeHelper.DecreaseChargeListener) this::answered).decreaseCharge(300);
        awaitToast(R.string.charge_finished);
        ShadowToast.reset();
        new ChargeHelper(host(), (ChargeHelper.DecreaseChargeListener) this::answered).decreaseCharge(1);
        awaitToast(R.string.charge_finished);
        ShadowToast.reset();
        new ChargeHelper(host(), (ChargeHelper.CheckChargeListener) this::answered).checkCharge(true);
        awaitToast(R.string.charge_finished);
        assertEquals(-1, words);
    }

    @Test
    public void applyChargeAddsItsWordsAndDaysOnce() {
        ApiServer.Held held = paid(signedIn(), 1);
        ApiServer.ChargeCode code = new ApiServer.ChargeCode();
        code.words = 1000;
        code.days = 10;
        api.chargeCodes.put("GIFT-1", code);
        new ChargeHelper(host(), (ChargeHelper.ApplyChargeListener) this::answered).applyCharge("GIFT-1");
        // 5000 plus the code's 1000 words makes 6000, and 29 plus 10 days makes 39.
        await(() -> words == 6000);
        assertEquals(39, days);

        words = -1;
        // The same code is refused the second time: no answer comes, and the held words stay at
        // 6000.
        new ChargeHelper(host(), (ChargeHelper.ApplyChargeListener) this::answered).applyCharge("GIFT-1");
        awaitResponse();
        assertEquals(-1, words);
        assertEquals(6000, held.words);
    }

    @Test
    public void addPackageAddsItUnpaidAndRefusesASecond() {
        ApiServer.User user = signedIn();
        new ChargeHelper(host(), (ChargeHelper.AddPackageListener) () -> successes++).addPackage(1);
        await(() -> successes == 1);
        assertEquals(1, user.held.size());
        assertFalse(user.held.get(0).paid);

        // Once the first package is paid, adding another shows already_charged and adds nothing.
        user.held.get(0).paid = true;
        new ChargeHelper(host(), (ChargeHelper.AddPackageListener) () -> successes++).addPackage(2);
        awaitToast(R.string.already_charged);
        assertEquals(1, user.held.size());
    }
}
