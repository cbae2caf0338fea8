/*
 * String values naming the input states: text, file, voice and none.
 */
package com.telnotia.byteChat.chat;

public class Chat2Const {
    public static final String INPUT_STATE_TEXT     = "text";
    public static final String INPUT_STATE_FILE     = "file";
    public static final String INPUT_STATE_VOICE    = "voice";
    public static final String INPUT_STATE_NULL     = "null";


}
