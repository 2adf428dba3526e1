/*
 * A background service that keeps a small draggable button floating over other apps and opens a
 * dictation panel in a second window when the button is tapped. A tap slides the button to the
 * screen centre and then shows the panel. Closing the panel shrinks it, removes its window and
 * slides the button back to where it was tapped. The Telegram, SMS, share and copy buttons store a
 * CCallback before closing, and that callback runs only when the return slide ends. It then reads
 * the panel's text, clears it and hands it to the chosen app or the clipboard. params,
 * move_dx/move_dy, firstpX/firstpY and the callback fields are shared by the touch handler, the
 * two slide runnables and closePanel.
 */
package net.bralalia.bayaanak;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.bralalia.bayaanak.activities.Global;

public class ChatHeadService extends Service {
    private WindowManager windowManager;
    View popupView;
    /**
     * Deadline in epoch milliseconds for the delete button's double tap: a second tap before this
     * time clears all text instead of removing one more word.
     */
    long clearAllDeadline;
    /**
     * Holds the wrapper FrameLayout built in onCreate, because inflating with a root returns that
     * root; its window is the one added and removed for the panel.
     */
    View mainwindow;
    ImageView startBtn;
    LinearLayout panel;
    Context appContext;
    VoiceRecognitonHelper voiceRecognitonHelper;
    public static final String ACTION_HANDLE_DATA = "ACTION_HANDLE_DATA";
    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return null; }
    Animation anim1;
    Animation anim2;
    Animation anim3;
    WindowManager.LayoutParams params;
    Handler handler_open;
    Runnable runnable_open;
    Runnable runnable_close;
    /**
     * Pending actions: at most a button's own field is set between closePanel and the end of the
     * return slide, which runs every non-null one and then resets all six to null.
     */
    CCallback openTelegram;
    CCallback openSms;
    CCallback openEmail;
    CCallback openShare;
    CCallback openCopy;
    CCallback myStopService;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_HANDLE_DATA:
                        break;
                }
            }

        }
        // START_STICKY lets the system recreate the service after killing it, and such a restart
        // can deliver a null intent, which is why the intent is checked first.
        return START_STICKY;
    }
    /**
     * Detects an installed package by asking PackageManager for its info: any result means true,
     * and NameNotFoundException means false.
     */
    public static boolean isAppAvailable(Context context, String appName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Sends the text to the Telegram messenger package only when it is installed; otherwise the
     * method does nothing.
     */
    void intentMessageTelegram(String message){
        boolean isAppInstalled = isAppAvailable(getApplicationContext(), "org.telegram.messenger");
        if(isAppInstalled) {
            Intent myIntent = new Intent(Intent.ACTION_SEND);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.setType("text/plain");
            myIntent.setPackage("org.telegram.messenger");
            myIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(myIntent);
        }
    }
    void intentMessageSMS(String message){
        // An "smsto:" URI with no number opens the messaging app without a recipient, and the text
        // goes in the sms_body extra.
        Uri uri = Uri.parse("smsto:");
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtra("sms_body", message);
        startActivity(it);
    }
    private void intentMessageEmail(String message) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        startActivity(emailIntent);
    }
    private void intentMessageCopy(String message) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Puts the text on the clipboard as the primary clip under the given label, replacing what
        // was there.
        ClipData clip = ClipData.newPlainText("text label", message);
        clipboard.setPrimaryClip(clip);
    }
    /**
     * Wraps the send intent in a chooser so the user picks the target app; FLAG_ACTIVITY_NEW_TASK
     * is set on both intents because the activity is started from a Service, not from an Activity.
     */
    private void intentMessageShare(String message) {
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        Intent chooserIntent = Intent.createChooser(sendIntent, "اشتراک گذاری...");
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(chooserIntent);
    }

    /**
     * Scales dp by the display density and truncates, for example 60 dp at density 3.0 gives 180
     * px.
     */
    public static int convertDpToPixels(float dp, Context context){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Overrides key dispatch on the panel's root so Back closes the panel and a headset-hook
        // press toggles voice recognition; every other key follows the normal path.
        FrameLayout wrapper = new FrameLayout(this)
        {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event)
            {

                boolean ret = true;
                if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
                    closePanel();
                } else if(event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK && event.getAction() == KeyEvent.ACTION_DOWN){
                    voiceRecognitonHelper.toggleVoiceRecognition();
                } else {
                    ret =  super.dispatchKeyEvent(event);
                }
                return ret;
            }
        };
        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.popup, null);
        mainwindow = layoutInflater.inflate(R.layout.mainwindow, wrapper);
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        ImageButton telegramBtn = (ImageButton) mainwindow.findViewById(R.id.telegramBtn);
        // closePanel runs before openTelegram is assigned, but the callback is read only after the
        // shrink animation and the slide finish on the main looper, so the field is set by then.
        telegramBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                closePanel();
                openTelegram = new CCallback(){
                    @Override
                    public void callback () {
                        String messageToIntent = voiceRecognitonHelper.editText.getText().toString();
                        voiceRecognitonHelper.clearText();
                        intentMessageTelegram(messageToIntent);
                }
                };
            }
        });
        ImageButton smsBtn = (ImageButton) mainwindow.findViewById(R.id.smsBtn);
        smsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                closePanel();
                openSms = new CCallback(){
                    @Override
                    public void callback () {
                        String messageToIntent = voiceRecognitonHelper.editText.getText().toString();
                        voiceRecognitonHelper.clearText();
                        intentMessageSMS(messageToIntent);
                }
                };

            }
        });
        ImageButton shareBtn = (ImageButton) mainwindow.findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                closePanel();
                openShare = new CCallback(){
                    @Override
                    public void callback () {
                        String messageToIntent = voiceRecognitonHelper.editText.getText().toString();
                        voiceRecognitonHelper.clearText();
                        intentMessageShare(messageToIntent);
                }
                };

            }
        });
        ImageButton copyBtn = (ImageButton) mainwindow.findViewById(R.id.copyBtn);
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                closePanel();
                openCopy = new CCallback(){
                    @Override
                    public void callback () {
                        String messageToIntent = voiceRecognitonHelper.editText.getText().toString();
                        voiceRecognitonHelper.clearText();
                        intentMessageCopy(messageToIntent);
                }
                };

            }
        });

        ImageButton closePanelBtn = (ImageButton) mainwindow.findViewById(R.id.close_panel_button);
        closePanelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePanel();
            }
        });
        mainwindow.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
        LinearLayout playout = (LinearLayout) mainwindow.findViewById(R.id.bg_panel);
        // A tap on the panel background first hides the soft keyboard if it is accepting text;
        // only a tap with no keyboard up closes the panel.
        playout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm.isAcceptingText()) { // verify if the soft keyboard is open
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.clearFocus();
                }
                else {
                    closePanel();
                }
            }
        });
        // Creates the helper once, bound to the panel's mic button and text field; all text
        // reading and clearing in this service goes through it.
        if(voiceRecognitonHelper == null) {
            voiceRecognitonHelper = new VoiceRecognitonHelper(
                                                this,
                                                (ImageButton)mainwindow.findViewById(R.id.micBtn),
                                                (EditText)mainwindow.findViewById(R.id.lblTextViewBig),
                                                null,null,null);
        }
        ImageButton deleteBtn = (ImageButton) mainwindow.findViewById(R.id.deleteBtn);
        // One tap stops recognition and removes the last word, keeping a trailing space, for
        // example "hello big world" becomes "hello big ". A second tap within 200 ms clears
        // everything, and text with no space after trimming is cleared at once.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voiceRecognitonHelper.stopVoiceRecognition();
                long nowtime = System.currentTimeMillis();
                if(clearAllDeadline >= nowtime){
                    voiceRecognitonHelper.clearText();
                } else {
                    clearAllDeadline = nowtime + 200;
                    String textToModify = voiceRecognitonHelper.editText.getText().toString();
                    textToModify = textToModify.trim();
                    if (!textToModify.contains(" ")){
                        voiceRecognitonHelper.clearText();
                    } else {
                        textToModify = textToModify.substring(0, textToModify.lastIndexOf(" "));
                        textToModify += " ";
                        voiceRecognitonHelper.setText(textToModify);
                    }
                }
            }
        });
        final Button btnClose = (Button) mainwindow.findViewById(R.id.btnClose);
        panel = (LinearLayout) mainwindow.findViewById(R.id.panel2);
        anim1 = AnimationUtils.loadAnimation(this, R.anim.animation_scale);
        anim2 = AnimationUtils.loadAnimation(this, R.anim.animation_scale_down);

        startBtn = (ImageView) popupView.findViewById(R.id.startBtn);
        // Fades the floating button to 40% opacity two seconds after the last interaction; touches
        // and closePanel cancel and reschedule this runnable.
        alphaHandler = new Handler(Looper.getMainLooper());
        alphaRunnable = new Runnable() {
            @Override
            public void run() {
                startBtn.setAlpha(0.4f);
            }
        }; alphaHandler.postDelayed(alphaRunnable, 2000);

        // The button first appears 20 px from the left and 50 px from the top.
        mCurrentX = 20;
        mCurrentY = 50;
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // The window type passed to the constructor is replaced here, so TYPE_TOAST is the type
        // used; START|TOP gravity makes x and y offsets from the top-left corner.
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = mCurrentX;
        params.y = mCurrentY;
        if (!popupView.isShown())
        {
            windowManager.addView(popupView, params);
        }
        // Full-width panel window. Unlike the button's window it may take focus, which lets the
        // wrapper receive key events, while FLAG_NOT_TOUCH_MODAL passes touches outside it to
        // windows behind it.
        final WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params2.type = WindowManager.LayoutParams.TYPE_TOAST;
        params2.gravity = Gravity.TOP | Gravity.LEFT;
        params2.x = 0;
        params2.y = 0;
        params2.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        // The button is treated as a 60 dp square when finding the centre target.
        viewHeight = convertDpToPixels(60, this);
        viewWidth = viewHeight;
        startBtn.setOnTouchListener(new View.OnTouchListener() {
            private float mDx, mDx2;
            private float mDy, mDy2;
            private float mUx, mUy;
            private int cx, cy;
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                final int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    // When IsExpired returns true, the touch is consumed, the "floatbtn"
                    // preference is set to false, the panel is closed and the service stops itself
                    // without starting a drag.
                    boolean expInfo = ServerTimeHelper.IsExpired(appContext);
                    if(expInfo){
                        Global.showMessage(appContext, R.string.charge_finished);
                        SharedPreferences sharedPref = appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor speditor = sharedPref.edit();
                        speditor.putBoolean("floatbtn", false);
                        speditor.apply();
                        closePanel();
                        stopSelf();
                        return true;
                    }
                    // Stores the offset between the button position and the finger so a move keeps
                    // the same point of the button under the finger; for example a button at x=20
                    // touched at raw x=50 gives mDx=-30, and a move to 150 puts the button at 120.
                    mDx = mCurrentX- event.getRawX();
                    mDy = mCurrentY- event.getRawY();
                    mDx2 = event.getRawX();
                    mDy2 = event.getRawY();
                    startBtn.setAlpha(1);
                    alphaHandler.removeCallbacks(alphaRunnable);
                } else if (action == MotionEvent.ACTION_MOVE) {
                    mCurrentX = (int) (mDx + event.getRawX());
                    mCurrentY = (int) (mDy + event.getRawY());
                    params.x = mCurrentX;
                    params.y = mCurrentY;
                    windowManager.updateViewLayout(popupView, params);
                } if (action == MotionEvent.ACTION_UP) {
                    alphaHandler.postDelayed(alphaRunnable, 2000);
                    DisplayMetrics dm = new DisplayMetrics();
                    windowManager.getDefaultDisplay().getMetrics(dm);
                    final int screenHeight = dm.heightPixels;
                    final int screenWidth = dm.widthPixels;
                    mUx = event.getRawX();
                    mUy = event.getRawY();
                    // A release within 10 px of the press on both axes counts as a tap and starts
                    // the slide to centre; a longer movement is a drag and leaves the button where
                    // it was dropped.
                    if((Math.abs(mUx - mDx2) < 10) && (Math.abs(mUy - mDy2) < 10)) {
                        cx = screenWidth / 2;
                        cy = screenHeight / 2;
                        move_dx = params.x;
                        move_dy = params.y;
                        // Remembers the pre-tap position as the place closePanel slides the button
                        // back to.
                        firstpX = params.x;
                        firstpY = params.y;
                        // The handler and runnable are built on the first tap and reused
                        // afterwards; they read cx and cy as this tap set them.
                        if(runnable_open == null){
                            handler_open = new Handler(Looper.getMainLooper());
                            runnable_open = new Runnable() {
                                @Override
                                public void run() {
                                    // Target is the screen centre minus half the button, for
                                    // example on a 1080 px wide screen with a 180 px button the
                                    // target x is 540 - 90 = 450.
                                    float dx = cx - move_dx  - (viewWidth / 2);
                                    float dy = cy - move_dy  - (viewHeight / 2);
                                    // Once both remaining offsets are under 21 px the button snaps
                                    // to the target, and the panel window is added if it is not
                                    // already shown, then scaled in.
                                    if (Math.abs(dx) < 21 && Math.abs(dy) < 21) {
                                        move_dx += dx;
                                        move_dy += dy;
                                        params.x = (int) move_dx;
                                        params.y = (int) move_dy;
                                        mCurrentX = params.x;
                                        mCurrentY = params.y;
                                        windowManager.updateViewLayout(popupView, params);
                                        //Animation logic
                                        if (!mainwindow.isShown()) {
                                            windowManager.addView(mainwindow, params2);
                                        }
                                        panel.startAnimation(anim1);
                                        panel.setVisibility(View.VISIBLE);
                                    } else {
                                        // Each frame moves a quarter of the remaining distance,
                                        // but never less than 20 px. For example, 200 px remaining
                                        // moves 50 px, while 60 px remaining moves 20 px instead
                                        // of 15; with (22, 5) the quarter is rescaled to about
                                        // (19.5, 4.4).
                                        dx = dx / 4;
                                        dy = dy / 4;
                                        if (Math.sqrt((dx * dx) + (dy * dy)) < 20) {
                                            float scale = (float) Math.sqrt((dx * dx) + (dy * dy));
                                            dx = dx / scale;
                                            dy = dy / scale;
                                            dx = dx * 20;
                                            dy = dy * 20;
                                        }
                                        move_dx += dx;
                                        move_dy += dy;
                                        params.x = (int) move_dx;
                                        params.y = (int) move_dy;
                                        mCurrentX = params.x;
                                        mCurrentY = params.y;
                                        windowManager.updateViewLayout(popupView, params);
                                        // Reposts itself with a 1 ms delay until the snap branch
                                        // ends the slide.
                                        handler_open.postDelayed(runnable_open, 1);
                                    }
                                }
                            };
                        }
                        handler_open.postDelayed(runnable_open, 10);
                    }
                    // The close button's listener is set here on every release rather than once in
                    // onCreate, and it only calls closePanel.
                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closePanel();
                        }
                    });
                }
                return true;
            }
        });
    }
    /**
     * Button size in pixels used to centre it, set from 60 dp.
     */
    int viewHeight;
    int viewWidth;
    /**
     * Current top-left position of the floating button, kept in step with params after every drag
     * and slide step.
     */
    int mCurrentX;
    int mCurrentY;
    Handler handler_close;
    /**
     * Shared by Back, the close buttons, the background tap, the action buttons and the expiry
     * path. It stops recognition, restarts the fade timer and plays the scale-down animation. Once
     * the animation ends it hides the panel, removes its window and slides the button back to
     * firstpX/firstpY.
     */
    private void closePanel() {
        voiceRecognitonHelper.stopVoiceRecognition();
        alphaHandler.removeCallbacks(alphaRunnable);
        startBtn.setAlpha(1);
        alphaHandler.postDelayed(alphaRunnable, 2000);
        panel.startAnimation(anim2);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation arg0) {}
            @Override
            public void onAnimationEnd(Animation arg0) {
                panel.setVisibility(View.GONE);
                WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
                window.removeView(mainwindow);
                move_dx = params.x;
                move_dy = params.y;
                if(runnable_close == null){
                    handler_close = new Handler(Looper.getMainLooper());
                    runnable_close = new Runnable() {
                        @Override
                        public void run() {
                            // Uses the same stepping as the opening slide, but the target is the
                            // position stored on the tap that opened the panel.
                            float dx = firstpX - move_dx;
                            float dy = firstpY - move_dy;
                            if (Math.abs(dx) < 21 && Math.abs(dy) < 21) {
                                move_dx += dx;
                                move_dy += dy;
                                params.x = (int) move_dx;
                                params.y = (int) move_dy;
                                mCurrentX = params.x;
                                mCurrentY = params.y;
                                windowManager.updateViewLayout(popupView, params);
                                // Pending actions run only after the button is back in place, each
                                // reading and clearing the panel text through the helper.
                                if(openTelegram != null){ openTelegram.callback();}
                                if(openSms != null){ openSms.callback();}
                                if(openEmail != null){ openEmail.callback();}
                                if(openShare != null){ openShare.callback();}
                                if(openCopy != null){ openCopy.callback();}
                                if(myStopService != null){ myStopService.callback();}
                                openCopy = null;
                                openShare = null;
                                openEmail = null;
                                openSms = null;
                                openTelegram = null;
                                myStopService = null;
                            } else {
                                dx = dx / 4;
                                dy = dy / 4;
                                if (Math.sqrt((dx * dx) + (dy * dy)) < 20) {
                                    float scale = (float) Math.sqrt((dx * dx) + (dy * dy));
                                    dx = dx / scale;
                                    dy = dy / scale;
                                    dx = dx * 20;
                                    dy = dy * 20;
                                }
                                move_dx += dx;
                                move_dy += dy;
                                params.x = (int) move_dx;
                                params.y = (int) move_dy;
                                mCurrentX = params.x;
                                mCurrentY = params.y;
                                windowManager.updateViewLayout(popupView, params);
                                handler_close.postDelayed(runnable_close, 1);
                            }
                        }
                    };
                }
                handler_close.postDelayed(runnable_close, 10);
            }
            @Override public void onAnimationRepeat(Animation arg0) {}
        });
    }
    Handler alphaHandler;
    Runnable alphaRunnable;
    /**
     * Slide position kept as floats so steps accumulate exactly; params gets the truncated int
     * each frame.
     */
    float move_dx;
    float move_dy;
    float firstpX;
    float firstpY;
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both windows are removed here, and the closing animation's end and the slides still
        // pending are dropped, so that none of them touches a removed window.
        if (popupView != null) {
            windowManager.removeView(popupView);
        }
        if (mainwindow.isShown()) {
            anim2.setAnimationListener(null);
            windowManager.removeView(mainwindow);
        }
        if (handler_open != null) handler_open.removeCallbacks(runnable_open);
        if (handler_close != null) handler_close.removeCallbacks(runnable_close);
        voiceRecognitonHelper.destroy();

    }

    /**
     * A single no-argument action that the slide-back step in closePanel runs.
     */
    interface CCallback {
        void callback ();
    }
}
