/*
 * Holds the shared key name and the values that tag the type of a sync record.
 */
package com.telnotia.byteChat.adm;

public class AdmConst {
    public static final String SYNC_TYPE_KEY = "type";
    public static final String SYNC_TYPE_VAL_POST_DELETION = "post_deletion";

    public static final String SYNC_TYPE_VAL_FAV = "fav";
    public static final String SYNC_TYPE_VAL_LIKE_DISLIKE = "like_dislike";
}
