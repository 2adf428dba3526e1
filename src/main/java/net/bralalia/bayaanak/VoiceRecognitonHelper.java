/*
 * Drives continuous Persian speech-to-text into an EditText, with an optional microphone button
 * that starts and stops listening. Setup gets a Bluetooth headset proxy, wires the button's click
 * handler and a TextWatcher, and creates a SpeechRecognizer that reports back to this object.
 * startVoiceRecognition mutes music and starts listening. onReadyForSpeech then marks the session
 * active, detaches the watcher and animates the button. Partial results are shown over wholeText;
 * a final result is appended to it, and a new session starts at once. stopVoiceRecognition clears
 * the active flag, reattaches the watcher and unmutes music, while users without the "ispro"
 * preference are held to about 100 space-separated words.
 */
package net.bralalia.bayaanak;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Set;

import net.bralalia.bayaanak.activities.Global;
import net.bralalia.bayaanak.activities.PackagesListActivity;

public class VoiceRecognitonHelper implements RecognitionListener {

    public String m_TAG = "VoiceRecognitonHelper";

    public SpeechRecognizer speech = null;
    public Intent recognizerIntent;
    /**
     * True from onReadyForSpeech until onResults or stopVoiceRecognition clears it. While it is
     * true, the watcher is detached and edits are not copied into wholeText.
     */
    public boolean speechActive = false;
    /**
     * Holds the committed text. Final results are appended with a trailing space, and while not
     * listening it follows the EditText through the watcher.
     */
    public String wholeText = "";
    public Context context;
    public EditText editText;
    private ImageButton micBtn;
    private Animation scaleAnim;

    private OnStopSpeechListener onStopSpeechListener;
    private OnResultListener onResultListener;
    private OnReadyForSpeechListener onReadyForSpeechListener;

    private BluetoothAdapter btAdapter;
    private BluetoothHelper mBluetoothHelper;
    private BluetoothHeadset btHeadset;
    /**
     * Read once at setup. The headset start and stop loops try these devices in the set's
     * iteration order.
     */
    private Set<BluetoothDevice> pairedDevices;

    public interface OnStopSpeechListener {
        void callback();
    }

    public interface OnResultListener {
        void callback(String text);
    }

    public interface OnReadyForSpeechListener {
        void callback();
    }

    /**
     * Leaves micBtn, editText, scaleAnim and the three listeners null.
     */
    public VoiceRecognitonHelper(Context c) {
        this.InitRecognitonHelper(c);
    }

    public VoiceRecognitonHelper(
            Context c,
            ImageButton mic,
            EditText et,
            OnResultListener onResultListener,
            OnReadyForSpeechListener onReadyForSpeechListener,
            OnStopSpeechListener onStopSpeechListener) {

        this.onStopSpeechListener = onStopSpeechListener;
        this.onResultListener = onResultListener;
        this.onReadyForSpeechListener = onReadyForSpeechListener;
        this.editText = et;
        this.micBtn = mic;

        // Loaded once here and started again on every onReadyForSpeech.
        this.scaleAnim = AnimationUtils.loadAnimation(c, R.anim.animation_scale_ripple);

        this.InitRecognitonHelper(c);
    }

    /**
     * Must run after the constructor has set micBtn and editText; with the one-argument
     * constructor both are null, and their listeners are not set.
     */
    private void InitRecognitonHelper(final Context context) {

        btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            pairedDevices = btAdapter.getBondedDevices();

            BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.HEADSET) {
                        btHeadset = (BluetoothHeadset) proxy;
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.HEADSET) {
                        btHeadset = null;
                    }
                }
            };

            // The headset proxy arrives asynchronously, so btHeadset stays null until
            // onServiceConnected fires; the loops in start and stop skip the headset until then.
            btAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
        }


        if (micBtn != null) micBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When expired, the tap opens the package list instead of listening, and any
                // exception thrown while doing that is swallowed.
                boolean isExpired = ServerTimeHelper.IsExpired(context);

                if(isExpired)
                {
                    try
                    {
                        Global.showMessage(context, R.string.charge_finished);
                        Intent in = new Intent(context, PackagesListActivity.class);
                        context.startActivity(in);
                    }
                    catch (Exception ex)
                    {}
                }
                else
                {
                    if (!speechActive) {

                        if (countWords(wholeText) > 99 && !context.getSharedPreferences("prefs", 0).getBoolean("ispro", false)) {
                            Global.showMessage(context, R.string.noprotextlimit_text);
                        } else {
                            startVoiceRecognition();
                        }

                    } else {
                        stopVoiceRecognition();
                    }
                }
            }
        });





        // The watcher is built once per instance, so the removes and adds in onReadyForSpeech,
        // stopVoiceRecognition and restartVoiceRecognition all act on this same object.
        if (textWatcher == null) {
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!speechActive) {
                        wholeText = VoiceRecognitonHelper.this.editText.getText().toString();
                    }
                }
            };
        }

        if (editText != null) editText.addTextChangedListener(textWatcher);

        // The click handler above uses the parameter, not this field, so the late assignment does
        // not affect it.
        this.context = context;
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                "net.bralalia.bayaanak");
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks for up to 20 alternatives with partial results, so onPartialResults can show text
        // while it is spoken; only the first alternative is used.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR");
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 20);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        // Created only once, with an explicit recognition service component. Every recognizer
        // callback comes to this object.
        if (speech == null)
        {
            speech = SpeechRecognizer.createSpeechRecognizer(context, ComponentName
                    .unflattenFromString("com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService"));
            speech.setRecognitionListener(this);
        }

        // Started here and stopped in destroy.
        mBluetoothHelper = new BluetoothHelper(context);
        mBluetoothHelper.start();

    }

    /**
     * Releases the recognizer, the headset proxy and the Bluetooth helper; the owner calls it
     * when it is destroyed.
     */
    public void destroy() {
        speech.destroy();
        if (btHeadset != null) {
            btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, btHeadset);
        }
        mBluetoothHelper.stop();
    }

    public void toggleVoiceRecognition() {


        if (!speechActive) {

            // Because onResults truncates non-pro text to exactly 100 pieces, which countWords
            // reports as 100, a later toggle is refused until text is removed.
            if (countWords(wholeText) > 99 && !context.getSharedPreferences("prefs", 0).getBoolean("ispro", false)) {
                Global.showMessage(context, R.string.noprotextlimit_text);
            } else {
                startVoiceRecognition();
            }

        } else {
            stopVoiceRecognition();
        }
    }

    /**
     * Leaves speechActive unchanged. The recognizer sets it later through onReadyForSpeech.
     */
    public void startVoiceRecognition() {

        AudioManager amanager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Music is muted while listening and unmuted only in stopVoiceRecognition; the restart
            // paths (onResults, onError, restartVoiceRecognition) call this again without unmuting.
            amanager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        } else {
            // setStreamMute requests add up, so a restart's earlier request is released first
            // and the single unmute in stopVoiceRecognition still unmutes.
            amanager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            amanager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }


        if (btAdapter != null) {
            if (btAdapter.isEnabled() && btHeadset != null) {
                // Asks each paired device in turn to start headset voice recognition and stops at
                // the first that accepts. Until the proxy connects, btHeadset is null and the loop
                // is skipped.
                for (BluetoothDevice device : pairedDevices) {
                    if (btHeadset.startVoiceRecognition(device)) {
                        break;
                    }
                }
            }
        }

        speech.startListening(recognizerIntent);

    }

    public void stopVoiceRecognition() {

        // Cleared before the watcher is reattached, so its guard lets typed edits update wholeText
        // again.
        speechActive = false;

        speech.cancel();


        editText.addTextChangedListener(textWatcher);
        micBtn.clearAnimation();
        micBtn.setActivated(false);


        // Also fired from onResults after each committed result, not only when listening stops.
        if (onStopSpeechListener != null) {
            onStopSpeechListener.callback();
        }


        if (btAdapter != null) {
            if (btAdapter.isEnabled() && btHeadset != null) {
                for (BluetoothDevice device : pairedDevices) {
                    if (btHeadset.stopVoiceRecognition(device)) {
                        break;
                    }
                }
            }
        }

        AudioManager amanager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            amanager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
        } else {
            amanager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }

    /**
     * Cancels and starts a new session without clearing speechActive and without unmuting. The
     * watcher added here is removed again when onReadyForSpeech fires.
     */
    public void restartVoiceRecognition() {

        speech.cancel();

        editText.addTextChangedListener(textWatcher);
        startVoiceRecognition();

    }

    /**
     * Replaces the committed text and puts the cursor at the end. If listening is active, later
     * partials are appended to this new text.
     */
    public void setText(String text) {
        wholeText = text;
        editText.setText(wholeText);
        editText.setSelection(wholeText.length());
        if (onResultListener != null) {
            onResultListener.callback(wholeText);
        }
    }

    public void clearText() {
        wholeText = "";
        editText.setText("");

        if (onResultListener != null) {
            onResultListener.callback(wholeText);
        }
    }

    /**
     * Package-private and assigned once in InitRecognitonHelper.
     */
    TextWatcher textWatcher;

    /**
     * Runs on every session, restarts included, so the watcher is detached and the animation
     * restarted each time.
     */
    public void onReadyForSpeech(Bundle params) {

        Log.i(m_TAG, "onReadyForSpeech");

        speechActive = true;

        editText.removeTextChangedListener(textWatcher);

        micBtn.setActivated(true);
        micBtn.startAnimation(scaleAnim);

        if (onReadyForSpeechListener != null) {
            onReadyForSpeechListener.callback();
        }
    }

    public void onBeginningOfSpeech() {
        Log.i(m_TAG, "onBeginningOfSpeech");
    }

    public void onRmsChanged(float rmsdB) {
    }

    public void onBufferReceived(byte[] buffer) {
    }

    public void onEndOfSpeech() {
        Log.i(m_TAG, "onEndOfSpeech");

    }

    public void onError(int error) {
        Log.i(m_TAG, "onError:" + error);

        // No match -> keep listening while active; a client error is ignored; a speech
        // timeout or no match restarts, and the errors that can persist (network, audio, server,
        // busy, permissions, language) stop listening
        if (error == SpeechRecognizer.ERROR_NO_MATCH && speechActive) {
            startVoiceRecognition();
        } else if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || error == SpeechRecognizer.ERROR_NO_MATCH) {
            // Reached for a speech timeout, or for no match after onResults or
            // stopVoiceRecognition has cleared speechActive. restartVoiceRecognition cancels
            // before it starts again.
            restartVoiceRecognition();
        } else if (error != SpeechRecognizer.ERROR_CLIENT) {
            stopVoiceRecognition();
        }

    }

    public void onEvent(int eventType, Bundle params) {

    }

    public void requestFocus() {
        editText.requestFocus();
    }

    /**
     * Counts the pieces produced by splitting on single spaces. "a b c" gives 3, "a b " gives 2
     * because trailing empty pieces are dropped, "a  b" gives 3 because of the empty piece between
     * the two spaces, and "" gives 1.
     */
    public int countWords(String s) {

        String[] arr = s.split(" ");
        Log.i("tester125:", "" + arr.length);

        return arr.length;
    }

    /**
     * Joins the first limitWithoutPro pieces, each followed by a space. A limit of 2 on "a b c"
     * gives "a b ", and a limit of 0 or less gives "".
     */
    public String limitWords(int limitWithoutPro, String s) {
        String newS = "";
        String[] arr = s.split(" ");
        int i;
        for (i = 0; i < limitWithoutPro && i < arr.length; i++) {
            newS += arr[i] + " ";
        }
        return newS;
    }


    @Override
    public void onResults(Bundle results) {

        // Stays false until the next session's onReadyForSpeech, so a no-match error in between
        // takes the restart branch in onError.
        speechActive = false;

        // Only the first recognition alternative is appended; an empty bundle leaves wholeText
        // unchanged.
        if (results.size() > 0) {
            ArrayList<String> strList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (strList.size() > 0)
                wholeText += strList.get(0) + " ";
            Log.i(m_TAG, "onResults:" + wholeText);
        } else
            Log.i(m_TAG, "onResults:result empty");

        // Example: 98 committed pieces plus a five-word result make 103, which is cut to the first
        // 100; a non-pro user then gets a message and listening stops.
        if (countWords(wholeText) > 100 && !context.getSharedPreferences("prefs", 0).getBoolean("ispro", false)) {
            wholeText = limitWords(100, wholeText);

            Global.showMessage(context, R.string.noprotextlimit_text);

            editText.setText(wholeText);
            editText.setSelection(editText.getText().length());
            if (onResultListener != null) {
                onResultListener.callback(wholeText);
            }

            stopVoiceRecognition();
        } else {
            editText.setText(wholeText);
            editText.setSelection(editText.getText().length());
            editText.requestFocus();
            if (onResultListener != null) {
                onResultListener.callback(wholeText);
            }
            // Dictation goes on by starting a new session directly, so music stays muted and the
            // watcher stays detached until the next stop.
            startVoiceRecognition();

            if (onStopSpeechListener != null) {
                onStopSpeechListener.callback();
            }
        }


    }


    public void onPartialResults(Bundle results) {

        String partialText = "";


        if (results.size() > 0) {
            ArrayList<String> strList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (strList.size() > 0)
                partialText = strList.get(0);
            Log.i(m_TAG, "onPartialResults:" + partialText);
        } else
            Log.i(m_TAG, "onPartialResults:result empty");

        // Partial text is shown appended to wholeText but not stored; only onResults commits it,
        // unless it crosses the word limit.
        String fff = wholeText + partialText;

        // Example: 95 committed pieces plus a seven-word partial make 102, so the first 100 are
        // kept as committed text and listening stops.
        if (countWords(fff) > 100 && !context.getSharedPreferences("prefs", 0).getBoolean("ispro", false)) {
            // The truncated text is shown and kept, as listening stops here.
            fff = limitWords(100, fff);
            wholeText = fff;

            Global.showMessage(context, R.string.noprotextlimit_text);

            editText.setText(fff);
            editText.setSelection(editText.getText().length());
            if (onResultListener != null) {
                onResultListener.callback(fff);
            }
            stopVoiceRecognition();


        } else {
            // Shown and reported but not stored in wholeText; the next partial replaces it, and
            // onResults commits the final version.
            editText.setText(fff);
            editText.setSelection(editText.getText().length());
            if (onResultListener != null) {
                onResultListener.callback(fff);
            }
        }


    }
}
