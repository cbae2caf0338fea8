/*
 * Names the setting keys and string defaults, in milliseconds, that time the general sync: its
 * interval, last run and accepted response age.
 */
package com.telnotia.byteChat.adm;

public class AdmSettingKey {
    public final static String LAST_GEN_SYNC_TS="lastGenSyncTs";
    public final static String GEN_SYNC_INTERVAL="genSyncInterval";// time intervals between two generic client side syncs
    public final static String GEN_SYNC_INTERVAL_DEF="7200000";//2hrs

    public final static String GEN_SYNC_VALIDITY="genSyncValidity";// shows if server response time stamp can be accepted
    public final static String GEN_SYNC_VALIDITY_DEF="720000000";
}
