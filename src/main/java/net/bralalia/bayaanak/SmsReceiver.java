/*
 * Turns each PDU of an incoming SMS broadcast into a message and passes its body to the one
 * statically bound listener; with no listener bound, the messages are parsed and dropped.
 */
package net.bralalia.bayaanak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

    /**
     * Static, so the receiver instance the system creates sees a listener bound elsewhere; binding
     * again replaces it.
     */
    private static SmsListener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        Object[] pdus = (Object[]) data.get("pdus");
        String format = data.getString("format");
        for (Object pdu : pdus) {
            SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdu, format);
            if (mListener != null) {
                mListener.messageReceived(smsMessage.getMessageBody());
            }
        }
    }

    public static void bindListener(SmsListener listener) {
        mListener = listener;
    }
}
