/*
 * Subclasses BluetoothHeadsetUtils and supplies empty handlers for headset and SCO audio connect
 * and disconnect events, so none of these events trigger any action.
 */
package net.bralalia.bayaanak;

import android.content.Context;

public class BluetoothHelper extends BluetoothHeadsetUtils {


    public BluetoothHelper(Context ctx) {
        super(ctx);
    }


    @Override
    public void onHeadsetDisconnected() {

    }

    @Override
    public void onHeadsetConnected() {

    }

    @Override
    public void onScoAudioDisconnected() {

    }

    @Override
    public void onScoAudioConnected() {

    }
}
