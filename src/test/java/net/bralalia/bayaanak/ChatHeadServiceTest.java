/*
 * Starts ChatHeadService under Robolectric and drives its floating button with synthetic touches.
 * It reads the service's fields and the views attached to the shadow window manager to see where
 * the button sits and whether the panel window is attached. A closed state means one window, the
 * panel gone and the button back at 20, 50. The send tests type into the panel, press a button and
 * check the intent, which is started only after the panel closes.
 */
package net.bralalia.bayaanak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J10 the floating button and its panel, J12 sending the text. */
public class ChatHeadServiceTest extends AppTest {

    ChatHeadService service;

    static List<View> windows(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The views attached through addView, one for each floating window.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        service.startBtn.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Advances the main looper's clock so that posted delayed work, such as the fade, runs.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void start() {
        service = Robolectric.buildService(ChatHeadService.class).create().get();
    }

    void openPanel() {
        // A move of 2 and 1 pixels between down and up counts as a tap, not a drag.
        touch(MotionEvent.ACTION_DOWN, 40, 70);
        touch(MotionEvent.ACTION_UP, 42, 71);
        idle(1000);
    }

    EditText text() {
        return (EditText) service.mainwindow.findViewById(R.id.lblTextViewBig);
    }

    void assertClosed() {
        assertEquals(View.GONE, service.panel.getVisibility());
        assertEquals(1, windows(app).size());
        assertEquals(20, service.params.x);
        assertEquals(50, service.params.y);
    }

    @Test
    public void tapOpensThePanelAtTheCentreAndBackClosesIt() {
        start();
        assertEquals(1, windows(app).size());
        openPanel();
        assertEquals(2, windows(app).size());
        assertEquals(View.VISIBLE, service.panel.getVisibility());
        int half = service.viewWidth / 2;
        // The panel is centred: x is half the screen width minus half of viewWidth, and y is half
        // the height minus that same half width.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels / 2 - half, service.params.x);
        assertEquals(app.getResources().getDisplayMetrics().heightPixels / 2 - half, service.params.y);

        service.mainwindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1000);
        assertClosed();
    }

    @Test
    public void dragMovesTheButtonWhichFadesAfterTwoSeconds() {
        start();
        touch(MotionEvent.ACTION_DOWN, 40, 70);
        // A down at 40, 70 and a move to 140, 170 shift the button by 100 each way, from 20, 50 to
        // 120, 150.
        touch(MotionEvent.ACTION_MOVE, 140, 170);
        touch(MotionEvent.ACTION_UP, 140, 170);
        idle(1000);
        assertEquals(120, service.params.x);
        assertEquals(150, service.params.y);
        assertEquals(1, windows(app).size());
        // The button is still fully opaque one second after release; by two seconds its alpha has
        // dropped to 0.4.
        assertEquals(1f, service.startBtn.getAlpha(), 0);
        idle(1000);
        assertEquals(0.4f, service.startBtn.getAlpha(), 0);
    }

    @Test
    public void closeButtonsAndABackgroundTapClose() {
        start();
        // Each of the two close buttons and the background closes the panel, and the loop reopens
        // the panel every time.
        for (int id : new int[] {R.id.close_panel_button, R.id.btnClose, R.id.bg_panel}) {
            openPanel();
            assertEquals(View.VISIBLE, service.panel.getVisibility());
            service.mainwindow.findViewById(id).performClick();
            idle(1000);
            assertClosed();
        }
    }

    @Test
    public void expiredTouchWithThePanelOpenSaysSoStopsAndLeavesNoWindow() {
        prefs().edit().putBoolean("floatbtn", true).apply();
        start();
        openPanel();
        // Any set server time, with the local expiry one second past, makes the next touch count
        // as expired.
        ServerTimeHelper.ServerTime = "2026-01-01 00:00:00";
        ServerTimeHelper.LocalExpirationMillis = System.currentTimeMillis() - 1000;
        touch(MotionEvent.ACTION_DOWN, 40, 70);
        assertEquals(app.getString(R.string.charge_finished), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("floatbtn", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();
        idle(1000);
        // onDestroy is called directly after stopSelf is recorded; afterwards no window remains
        // and the recognizer from DictationTest is destroyed.
        assertEquals(0, windows(app).size());
        assertTrue(DictationTest.recognizer().isDestroyed());
    }

    Intent send(int button, String message) {
        openPanel();
        text().setText(message);
        service.mainwindow.findViewById(button).performClick();
        // Nothing starts on the click itself; the intent is started only once the panel has closed
        // after the idle.
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(1000);
        assertClosed();
        // The text field is cleared after each send.
        assertEquals("", text().getText().toString());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void telegramGetsTheTextWhenInstalled() {
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        shadowOf(app.getPackageManager()).installPackage(telegram);
        start();
        Intent sent = send(R.id.telegramBtn, "سلام دنیا");
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.telegram.messenger", sent.getPackage());
        assertEquals("سلام دنیا", sent.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(app.getPackageManager()).deletePackage("org.telegram.messenger");
        // With Telegram removed, its button starts nothing, yet the panel still closes.
        assertNull(send(R.id.telegramBtn, "بدون تلگرام"));
    }

    @Test
    public void smsShareAndCopyGetTheText() {
        start();
        Intent sms = send(R.id.smsBtn, "پیامک");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS has no recipient and carries the body in sms_body.
        assertEquals("smsto:", sms.getDataString());
        assertEquals("پیامک", sms.getStringExtra("sms_body"));

        Intent chooser = send(R.id.shareBtn, "اشتراک");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("اشتراک", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", shared.getType());

        // Copy starts no activity; the text goes into the clipboard's primary clip.
        assertNull(send(R.id.copyBtn, "کپی"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("کپی", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deleteRemovesTheLastWordAndADoubleTapClearsAll() throws InterruptedException {
        start();
        openPanel();
        View delete = service.mainwindow.findViewById(R.id.deleteBtn);
        text().setText("یک دو سه چهار");
        delete.performClick();
        // Each delete removes the last word and keeps the space before it, so "یک دو سه چهار"
        // becomes "یک دو سه ".
        assertEquals("یک دو سه ", text().getText().toString());
        // Sleeping 250 ms keeps the second delete a single tap; the third click comes straight
        // after it, counts as a double tap and clears all the text.
        Thread.sleep(250);
        delete.performClick();
        assertEquals("یک دو ", text().getText().toString());
        delete.performClick();
        assertEquals("", text().getText().toString());
    }
}
