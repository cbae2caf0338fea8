/*
 * Holds the JSON key names read from received chat files and meta.json; a value here must match
 * the key in the received JSON, or getString on it throws and the item is skipped.
 */
package com.telnotia.byteChat.chat.chatFs.data;

/**
 * The fields are public static and not final, so they are plain variables and an assignment
 * anywhere changes the key for every reader.
 */
public class CFSC {
    public static String FILES = "files";
    public static String FILES_SIZE = "size";
    public static String FILES_DESC = "description";
    /**
     * A file entry's name is stored under the key filename; the file parser copies that name out
     * of the unzipped files folder.
     */
    public static String FILES_ID = "filename";
    public static String FILES_TYPE= "type";
    public static String FILES_TYPE_USER_FILE = "userFile";

    /**
     * Key of the meta.json array listing the chat file names inside the zip.
     */
    public static String CHATS_META_CHAT_IDS_KEY = "chat_ids";
    public static String TIMESTAMPS = "timestamps";
    public static String TRAIL1 = "REPLYX";
    public static String TRAIL_F = "FILEX";
    public static String REQ = "req";


    public static String REQ_TS = "tsReq";
    public static String REQ_CHAT = "chatReq";

    public static String VERSION = "version";
    public static String SENDER_PUBK = "sender_pubk";
    public static String SENDER_NAME = "sender_name";
    public static String SENDER_DESCRIPTION = "sender_description";
    public static String SENDER_LOGO = "sender_logo";
    public static String RECEIVER_PUBK = "receiver_pubk";
    /**
     * Its value selects the parser in the post-transfer processor and is compared with the
     * MessageType constants.
     */
    public static String CHAT_TYPE = "chat_type";
    public static String CHAT_TYPE_CODE = "code";
    public static String CHAT_TS_TS = "chat_ts_ts";
    public static String CHAT_TS_TS_REQ = "chat_ts_tsreq";
    public static String CHAT_TS_MSG_REQ = "chat_ts_msgreq";
    public static String CHAT_TEXTS = "chat_texts";
    /**
     * CHAT_TEXT_ID and TS_CHAT_ID share the value chat_id.
     */
    public static String CHAT_TEXT_ID = "chat_id";
    public static String CHAT_TEXT_PRE_ID = "chat_pre_id";
    public static String CHAT_TEXT_POST_ID = "chat_post_id";
    public static String CHAT_TEXT_MSG_JSON = "chat_text_msg_json";
    public static String CHAT_VOICE_VOICE = "chat_voice_voice";
    public static String CHAT_TEXT_SENDER_PUBK = "chat_sender_pubk";
    public static String CHAT_TEXT_TS = "chat_ts";
    public static String CHAT_TEXT_FILE = "chat_file";

    public static String CHAT_TEXT_SEEN_TS = "chat_seen_ts";
    public static String CHAT_TEXT_SEND_TS = "chat_send_ts";
    public static String CHAT_TEXT_RECEIVE_TS = "chat_receive_ts";
    public static String CHAT_TEXT_INSERT_TS = "chat_insert_ts";
    /**
     * SIGN and ID are left out of the checksum that must equal ID; SIGN holds a JSON string with
     * msg and extra fields.
     */
    public static String SIGN = "sign";
    public static String ID = "id";

    public static String TS_CHAT_ID ="chat_id";
    public static String TS_SENDING_TIME ="sending_time";
    public static String TS_SEEN_TIME ="seen_time";
    public static String TS_STATUS ="status";
    public static String TS_RECEIVING_TIME ="receiving_time";
}
