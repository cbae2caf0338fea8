/*
 * Holds shared constants: the name of the SHA-256 algorithm, a port number, two intervals of
 * 120000 ms (two minutes each), input-state strings, a request code, and post status and type
 * strings.
 */
package com.telnotia.byteChat.utils;

public class OLConstants {

        // socket
        public static final String SHA256 = "SHA-256";
        public static final int PORT_NUMBER = 51437;
        public static final long SOCK_CLI_INTERVAL_MS = 120000;
        public static final long CHANNEL_INFO_FETCH_INTERVAL_MS = 120000;
        // input state variables
        public static final String INPUT_STATE_NULL = "null";
        /**
         * Input states are plain strings, and the null state is the text "null" rather than a Java
         * null reference.
         */
        public static final String INPUT_STATE_TEXT = "text";
        public static final String INPUT_STATE_FILE = "file";
        public static final String INPUT_STATE_VOICE = "voice";
        // Request codes and file related variables
        public static final int REQ_CODE_CHAT_PICK_FILES = 1996;
        // Post status variables
        public static final String POST_STATUS_DOWNLOADED = "downloaded";
        public static final String POST_TYPE_ADS_SHORTS = "ad_shorts";

}
