/*
 * Walks sign-up, log-in and code verification through the real activities against the stub server.
 * Helper methods build each activity with its extras, fill its fields and click its button, and
 * the tests then wait for the next started activity, a toast, or a change on the stub's user. The
 * stub user's code field sets which code the server accepts. Its token and the saved preferences
 * show what the app stored. The SMS test builds a raw PDU and broadcasts it so that the verify
 * screen reads the code itself.
 */
package net.bralalia.bayaanak.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.ByteArrayOutputStream;

import net.bralalia.bayaanak.AppTest;
import net.bralalia.bayaanak.CustomStringRequest;
import net.bralalia.bayaanak.LoginHelper;
import net.bralalia.bayaanak.MainActivity;
import net.bralalia.bayaanak.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.ApiServer;

/** J2 sign up, J3 log in, J4 verify, J5 SMS auto-fill, J16 token check. */
public class AccountTest extends AppTest {

    /**
     * The parent extra travels on to the verify screen, and the fields are filled before the click
     * so validation sees them.
     */
    SignupActivity signup(String parent, String name, String email, String phone) {
        SignupActivity a = Robolectric.buildActivity(SignupActivity.class,
                new Intent().putExtra("parent", parent)).setup().get();
        a.nameEdit.setText(name);
        a.usernameEdit.setText(email);
        a.phoneEdit.setText(phone);
        a.loginBtn.performClick();
        return a;
    }

    /**
     * packId 2 and price 50000 are passed so the addPackage branch can be seen carrying them on to
     * PaymentActivity.
     */
    VerifyActivity verify(ApiServer.User user, String parent) {
        return Robolectric.buildActivity(VerifyActivity.class, new Intent().putExtra("email", user.email)
                .putExtra("userId", user.id).putExtra("parent", parent).putExtra("packId", 2).putExtra("price", 50000))
                .setup().get();
    }

    void submit(VerifyActivity a, String code) {
        a.codeEdit.setText(code);
        a.loginBtn.performClick();
    }

    @Test
    public void signupRegistersAndOpensVerify() {
        signup("main", "علی", "ali@example.com", "09121111111");
        Intent next = awaitStarted(VerifyActivity.class);
        assertEquals("ali@example.com", next.getStringExtra("email"));
        assertEquals("main", next.getStringExtra("parent"));
        // User ids are 1-based positions in the stub's list, so id 3 is users.get(2).
        ApiServer.User user = api.users.get(next.getIntExtra("userId", 0) - 1);
        assertEquals("09121111111", user.mobile);
        assertEquals("علی", prefs().getString("name", ""));
    }

    @Test
    public void takenUserGetsDuplicateUser() {
        ApiServer.User taken = newUser();
        // A fresh email with a mobile that is already registered still counts as a duplicate, and
        // no activity is started.
        signup("main", "دیگری", "other@example.com", taken.mobile);
        awaitToast(R.string.duplicate_user);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsGetErrors() {
        // An email of a single space gets the empty error, so blank input counts as empty.
        SignupActivity s = signup("main", "", " ", "");
        assertEquals(app.getString(R.string.name_empty_error), s.nameEdit.getError().toString());
        assertEquals(app.getString(R.string.username_empty_error), s.usernameEdit.getError().toString());
        assertEquals(app.getString(R.string.phone_empty_error), s.phoneEdit.getError().toString());

        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("parent", "main")).setup().get();
        l.loginBtn.performClick();
        assertEquals(app.getString(R.string.phone_empty_error), l.phoneEdit.getError().toString());

        VerifyActivity v = verify(newUser(), "main");
        submit(v, " ");
        assertEquals(app.getString(R.string.verifycode_empty_error), v.codeEdit.getError().toString());
    }

    @Test
    public void loginByPhoneOpensVerifyWithTheGivenExtras() {
        ApiServer.User user = newUser();
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("parent", "addPackage").putExtra("packId", 2)).setup().get();
        l.phoneEdit.setText(user.mobile);
        l.loginBtn.performClick();
        Intent next = awaitStarted(VerifyActivity.class);
        assertEquals(user.email, next.getStringExtra("email"));
        assertEquals(user.id, next.getIntExtra("userId", 0));
        assertEquals("addPackage", next.getStringExtra("parent"));
        assertEquals(2, next.getIntExtra("packId", 0));
        // Logging in by phone makes the stub server set a code for that user.
        assertTrue(user.code != null);
    }

    @Test
    public void unknownPhoneGetsMobileNotExist() {
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("parent", "main")).setup().get();
        l.phoneEdit.setText("09000000000");
        l.loginBtn.performClick();
        awaitToast(R.string.mobile_not_exist);
    }

    @Test
    public void rightCodeSavesTokenAndOpensFirstHelp() {
        ApiServer.User user = newUser();
        user.code = "12345";
        paid(user, 1);
        // The package is paid and firstrun was never saved, so verification leads to first-run
        // help, not Main.
        submit(verify(user, "main"), "12345");
        Intent next = awaitStarted(FirstHelpActivity.class);
        assertTrue(next.getBooleanExtra("firstrun", false));
        assertEquals(user.token, prefs().getString("token", ""));
        assertEquals(user.token, Global.token);
        // Only the token is kept, both in preferences and in Global.token, and no password is
        // stored.
        assertFalse(prefs().contains("password"));
    }

    @Test
    public void verifyLeadsOnByParentFirstRunAndPackage() {
        ApiServer.User user = newUser();
        user.code = "22222";
        // Each submit sets a new code first. With parent addPackage, payment opens carrying the
        // userId, packId and price extras.
        submit(verify(user, "addPackage"), "22222");
        Intent payment = awaitStarted(PaymentActivity.class);
        assertEquals(user.id, payment.getIntExtra("userId", 0));
        assertEquals(2, payment.getIntExtra("packId", 0));
        assertEquals(50000, payment.getIntExtra("price", 0));

        user.code = "33333";
        submit(verify(user, "main"), "33333");
        // With parent main and no paid package, the list of packages opens.
        awaitStarted(PackagesListActivity.class);

        paid(user, 1);
        prefs().edit().putBoolean("firstrun", false).apply();
        user.code = "44444";
        submit(verify(user, "main"), "44444");
        // With a paid package and firstrun false, the app goes back to Main.
        awaitStarted(MainActivity.class);
    }

    @Test
    public void wrongCodeGetsWrongPassUsername() {
        ApiServer.User user = newUser();
        user.code = "12345";
        submit(verify(user, "main"), "54321");
        awaitToast(R.string.wrong_pass_username);
        // After a wrong code, no token is saved.
        assertEquals("", prefs().getString("token", ""));
    }

    @Test
    public void smsCodeIsFilledInAndSubmitted() {
        ApiServer.User user = newUser();
        user.code = "06789";
        VerifyActivity v = verify(user, "main");
        // One PDU in 3gpp format, as the platform delivers it; the code has a leading zero, so it
        // must be read as text, not as a number.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu("98300", "Bayaanak code: 06789, valid 2 min")}).putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        // The stub sets the token once the submitted code is accepted, which shows that the SMS
        // led to a submit.
        await(() -> user.token != null);
        assertEquals("06789", v.codeEdit.getText().toString());
        // No package is paid, so the accepted code leads to the package list.
        awaitStarted(PackagesListActivity.class);
    }

    /** An SMS-DELIVER PDU (GSM 03.40) with 7-bit text, as a phone's radio hands it on. */
    static byte[] pdu(String from, String text) {
        // Writes the header, then the sender as semi-octets, then the text as packed 7-bit
        // characters.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no SMSC address
        out.write(0x04); // SMS-DELIVER
        out.write(from.length());
        out.write(0x81);
        // Digits are swapped in pairs and an odd last digit is padded with 0xF: "98300" gives
        // 0x89, 0x03, 0xF0.
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | (from.charAt(i) - '0'));
        }
        out.write(0x00); // protocol
        out.write(0x00); // GSM 7-bit
        for (int b : new int[] {0x62, 0x21, 0x81, 0x01, 0x00, 0x00, 0x00}) out.write(b); // 2026-12-18 10:00
        // The length is counted in characters, not in packed bytes.
        out.write(text.length());
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            // Each character's low seven bits go in above the bits still pending, and whole bytes
            // are written out as they fill: 8 characters give 56 bits, which is 7 bytes.
            acc |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        // Writes the partly filled last byte, for a text whose bit count is not a multiple of
        // eight.
        if (bits > 0) out.write(acc);
        return out.toByteArray();
    }

    @Test
    public void aBodyThatIsNoJsonReadsAsEmpty() {
        // A body that is not JSON makes the getters return empty strings instead of failing.
        CustomStringRequest.ResponseM page = new CustomStringRequest.ResponseM();
        page.response = "<html>error</html>";
        assertEquals("", page.getToken());
        assertEquals("", page.getName(0));
    }

    @Test
    public void tokenCheckSavesTheUserAndFailsForAnUnknownToken() {
        ApiServer.User user = signedIn();
        user.score = 7;
        // One-element arrays hold the results, since the listener's methods can only write to
        // captured objects, not to locals.
        int[] id = {0};
        String[] failed = {null};
        LoginHelper.CheckTokenListener listener = new LoginHelper.CheckTokenListener() {
            @Override
            public void success(int i) {
                id[0] = i;
            }

            @Override
            public void fail(String message) {
                failed[0] = message;
            }
        };
        new LoginHelper(app, listener).tokenCheck();
        await(() -> id[0] != 0);
        // On success the check passes back the user's id and saves the user's name, score and id
        // in preferences.
        assertEquals(user.id, id[0]);
        assertEquals(user.name, prefs().getString("name", ""));
        assertEquals(7, prefs().getInt("score", 0));
        assertEquals(user.id, prefs().getInt("userid", 0));

        // A token the stub does not know makes the check call fail with a message.
        prefs().edit().putString("token", "unknown").apply();
        new LoginHelper(app, listener).tokenCheck();
        await(() -> failed[0] != null);
    }

    @Test
    public void connectionFailureGetsConnectionError() {
        // The login runs while the stub server is stopped, so the request cannot connect.
        offline(() -> {
            LoginActivity l = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("parent", "main")).setup().get();
            l.phoneEdit.setText("09120000000");
            l.loginBtn.performClick();
            awaitToast(R.string.connection_error);
        });
    }
}
