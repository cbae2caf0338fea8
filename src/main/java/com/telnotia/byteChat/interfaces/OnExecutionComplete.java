/*
 * Callback contract whose single method receives two strings, resultInNestedJsonHex and hmac.
 */
package com.telnotia.byteChat.interfaces;

public interface OnExecutionComplete {

    void onExecutionCompleteResult(String resultInNestedJsonHex, String hmac);
}
