/*
 * Drives dictation in the floating panel under Robolectric. Each test builds ChatHeadService,
 * clicks its mic button or sends headset keys, and plays the speech recognizer's callbacks through
 * ShadowSpeechRecognizer. It then checks the panel's text, the mic's activated state, whether the
 * music stream is muted, and which activity or receivers the app set up. start() must run before
 * any use of the fields, since it fills them from the new service. The music stream is muted while
 * listening and left unmuted when listening stops or the mic is refused.
 */
package net.bralalia.bayaanak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Collections;

import net.bralalia.bayaanak.activities.PackagesListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** J11 dictation in the panel, J13 the Bluetooth headset. */
public class DictationTest extends AppTest {

    /**
     * Filled by start() from the service it builds, so each test gets the panel views of its own
     * service.
     */
    ChatHeadService service;
    ImageButton mic;
    EditText text;
    AudioManager audio;

    void start() {
        // the package is known and valid, so the mic is not held back by the expiry check
        ServerTimeHelper.ServerTime = "2026-01-01 00:00:00";
        // One minute ahead of the clock; expiredMicSaysSoAndOpensPackages moves it one second into
        // the past to make the same mic refuse.
        ServerTimeHelper.LocalExpirationMillis = System.currentTimeMillis() + 60000;
        // Only create() is run, which is enough to build mainwindow, the view the mic and text are
        // looked up in.
        service = Robolectric.buildService(ChatHeadService.class).create().get();
        mic = (ImageButton) service.mainwindow.findViewById(R.id.micBtn);
        text = (EditText) service.mainwindow.findViewById(R.id.lblTextViewBig);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Looks up the most recently created recognizer each time, so the callbacks reach whichever
     * one the app is using now.
     */
    static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * Wraps one heard phrase as the single candidate under RESULTS_RECOGNITION, the shape partial
     * and final results both take.
     */
    static Bundle heard(String words) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(words)));
        return b;
    }

    /**
     * Joins n copies with single spaces, so trim().split(" ") on it counts exactly n words.
     */
    static String words(int n) {
        return String.join(" ", Collections.nCopies(n, "کلمه"));
    }

    boolean musicMuted() {
        return audio.isStreamMute(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void micListensAndResultsAppendToTheText() {
        start();
        mic.performClick();
        Intent listening = recognizer().getLastRecognizerIntent();
        assertEquals("fa-IR", listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(musicMuted());
        // The mic shows as activated only once the recognizer reports it is ready, not on the
        // click itself.
        recognizer().triggerOnReadyForSpeech(new Bundle());
        assertTrue(mic.isActivated());

        recognizer().triggerOnPartialResults(heard("سلام"));
        // A partial result is shown in place, without the trailing space a final result gets.
        assertEquals("سلام", text.getText().toString());
        recognizer().triggerOnResults(heard("سلام دنیا"));
        // The final result replaces the partial "سلام" rather than adding to it, and ends with a
        // space so the next result joins as a new word.
        assertEquals("سلام دنیا ", text.getText().toString());
        recognizer().triggerOnReadyForSpeech(new Bundle());
        recognizer().triggerOnResults(heard("خوبی"));
        assertEquals("سلام دنیا خوبی ", text.getText().toString());

        // The recognizer is marked ready again before the second click, so that click stops an
        // active session.
        recognizer().triggerOnReadyForSpeech(new Bundle());
        mic.performClick();
        assertFalse(mic.isActivated());
        assertFalse(musicMuted());
    }

    @Test
    public void hundredWordsAtMostUnlessPro() {
        start();
        text.setText(words(99) + " ");
        mic.performClick();
        recognizer().triggerOnReadyForSpeech(new Bundle());
        recognizer().triggerOnResults(heard("یک دو"));
        // 99 words plus two heard words leaves 100, not 101: the text is held at the limit, a
        // toast explains why, and listening stops.
        assertEquals(100, text.getText().toString().trim().split(" ").length);
        assertEquals(app.getString(R.string.noprotextlimit_text), ShadowToast.getTextOfLatestToast());
        assertFalse(mic.isActivated());

        // The stream is unmuted by hand so the next check shows that a refused click never mutes
        // it.
        shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, false);
        mic.performClick();
        assertFalse(musicMuted());

        // With ispro set, the same 100-word text no longer blocks the mic, and both heard words
        // are kept: 100 + 2 = 102.
        prefs().edit().putBoolean("ispro", true).apply();
        mic.performClick();
        assertTrue(musicMuted());
        recognizer().triggerOnReadyForSpeech(new Bundle());
        recognizer().triggerOnResults(heard("سه چهار"));
        assertEquals(102, text.getText().toString().trim().split(" ").length);
    }

    @Test
    public void noMatchRestartsWhileActiveClientErrorIsIgnoredAndNetworkErrorStops() {
        start();
        mic.performClick();
        recognizer().triggerOnReadyForSpeech(new Bundle());
        // Unmuted by hand, so if ERROR_CLIENT restarted listening the stream would show as muted
        // again.
        shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, false);
        recognizer().triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        assertFalse(musicMuted());
        // A no-match while active restarts listening, which mutes the stream again and keeps the
        // mic activated.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertTrue(musicMuted());
        assertTrue(mic.isActivated());
        // A network error ends the session: music unmuted and the mic no longer activated.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertFalse(musicMuted());
        assertFalse(mic.isActivated());
    }

    @Test
    public void helperWithoutViewsStillBindsTheRecognizer() {
        // Built from the application context alone, with no panel views, yet a recognizer is still
        // created.
        new VoiceRecognitonHelper(app);
        assertTrue(ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
    }

    @Test
    public void headsetHookToggles() {
        start();
        KeyEvent hook = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        // The first hook press starts listening, as a mic click does, and the second press after
        // readiness stops it.
        service.mainwindow.dispatchKeyEvent(hook);
        assertTrue(musicMuted());
        recognizer().triggerOnReadyForSpeech(new Bundle());
        service.mainwindow.dispatchKeyEvent(hook);
        assertFalse(mic.isActivated());
        assertFalse(musicMuted());
    }

    @Test
    public void expiredMicSaysSoAndOpensPackages() {
        start();
        // The expiry now lies one second in the past, so the click is refused with a toast and the
        // package list opens instead.
        ServerTimeHelper.LocalExpirationMillis = System.currentTimeMillis() - 1000;
        mic.performClick();
        assertEquals(app.getString(R.string.charge_finished), ShadowToast.getTextOfLatestToast());
        assertEquals(PackagesListActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(musicMuted());
    }

    @Test
    public void pairedHeadsetFollowsTheMic() {
        // The headset is paired, connected and enabled on the shadow adapter before start(), so
        // the service can find it while it is created.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        start();
        ChatHeadServiceTest.idle(100);
        // The service has registered a receiver for both headset connection and SCO audio changes.
        assertTrue(followsTheHeadset());

        // Starting to listen opens SCO audio to the headset, and stopping closes it again.
        mic.performClick();
        assertTrue(headset.isAudioConnected(device));
        recognizer().triggerOnReadyForSpeech(new Bundle());
        mic.performClick();
        assertFalse(headset.isAudioConnected(device));

        // Once the profile proxy is closed, the mic still starts and stops without the headset.
        adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        mic.performClick();
        recognizer().triggerOnReadyForSpeech(new Bundle());
        mic.performClick();
        assertFalse(mic.isActivated());
        // Destroying the service removes the receiver that follows the headset.
        service.onDestroy();
        assertFalse(followsTheHeadset());
    }

    /**
     * True if any registered receiver's filter holds both actions; a filter with only one of them
     * does not count.
     */
    boolean followsTheHeadset() {
        boolean follows = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            follows |= w.getIntentFilter().hasAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                    && w.getIntentFilter().hasAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        }
        return follows;
    }
}
