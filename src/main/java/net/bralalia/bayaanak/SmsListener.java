/*
 * Single-method callback that receives a message's text as a String.
 */
package net.bralalia.bayaanak;

public interface SmsListener {
    void messageReceived(String messageText);
}
