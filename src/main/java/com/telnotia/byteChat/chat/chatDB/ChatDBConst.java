/*
 * String values written to the status and direction columns of the Chats table; queries match them
 * exactly, so changing one stops them matching rows already stored.
 */
package com.telnotia.byteChat.chat.chatDB;

public class ChatDBConst {
    public static final String STATUS_QUEUED = "queued";
    public static final String STATUS_SENT = "sent";
    public static final String STATUS_RECEIVED = "received";
    public static final String STATUS_SEEN = "seen";

    public static final String STATUS_DELETED_RECEIVER = "deleted_receiver";
    public static final String STATUS_DELETED_SENDER = "deleted_sender";
    public static final String STATUS_DELETED_BOTH = "deleted_both";
    public static final String MESSAGE_DIRECTION_INCOMING = "incoming";
    public static final String MESSAGE_DIRECTION_OUTGOING = "outgoing";

}
