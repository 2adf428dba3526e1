/*
 * Binds to the headset profile proxy when Bluetooth is on, then registers one receiver for headset
 * connection and SCO audio state broadcasts. A headset already connected, or one connecting later,
 * starts SCO audio and tells the subclass. A headset disconnect stops SCO and tells the subclass,
 * while SCO state changes go straight to the SCO callbacks. stop undoes start only once the proxy
 * has arrived, since mHeadset also marks that the receiver is registered.
 */
package net.bralalia.bayaanak;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Follows the Bluetooth headset: a connected headset gets SCO audio, and the subclass hears of
 * headset and SCO audio changes.
 */
public abstract class BluetoothHeadsetUtils {

    private Context mContext;
    private AudioManager mAudioManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set only when the proxy arrives and cleared by stop; non-null means the receiver is
     * registered and the proxy is open.
     */
    private BluetoothProfile mHeadset;

    public BluetoothHeadsetUtils(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void start() {
        // With no adapter or Bluetooth off, nothing is bound or registered, so a later stop finds
        // mHeadset null and does nothing.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return;
        }
        mBluetoothAdapter.getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                mHeadset = proxy;
                IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
                // The receiver is registered only after the proxy is kept, so stop's null check on
                // mHeadset matches whether there is a receiver to unregister.
                mContext.registerReceiver(mReceiver, filter);
                // A headset that is already connected sends no state-changed broadcast, so it is
                // checked here once.
                if (!proxy.getConnectedDevices().isEmpty()) {
                    headsetConnected();
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.HEADSET);
    }

    /** Stops following the headset: the receiver, the proxy and SCO audio are released. */
    public void stop() {
        if (mHeadset != null) {
            mContext.unregisterReceiver(mReceiver);
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadset);
            mAudioManager.stopBluetoothSco();
            mHeadset = null;
        }
    }

    private void headsetConnected() {
        mAudioManager.startBluetoothSco();
        onHeadsetConnected();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra reads as disconnected; intermediate states such as connecting
                // match neither branch and are ignored.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    headsetConnected();
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    mAudioManager.stopBluetoothSco();
                    onHeadsetDisconnected();
                }
            } else {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    onScoAudioConnected();
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    onScoAudioDisconnected();
                }
            }
        }
    };

    public abstract void onHeadsetConnected();

    public abstract void onHeadsetDisconnected();

    public abstract void onScoAudioConnected();

    public abstract void onScoAudioDisconnected();
}
