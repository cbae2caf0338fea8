/*
 * Holds shared string constants: an event name, new_message, and a payload key, pubk.
 */
package com.telnotia.byteChat.localbroadcast;

public class LBCConst {

    public static final String EVENT_NEW_MESSAGE_NAME = "new_message";
    public static final String EVENT_NEW_MESSAGE_KEY_PUBK = "pubk";

}
