/*
 * String values of chat_type; all but USER_FILE are dispatched to a parser.
 */
package com.telnotia.byteChat.chat.chatFs.data;

public class MessageType {

    public static final String CHAT_TYPE_TS_TSREQ_MSGREQ ="ts_tsreq_msgreq";
    public static final String TEXT ="text";
    public static final String VOICE ="voice";
    public static final String USER_FILE ="userFile";
    public static final String FILE ="file";
}
