/*
 * Plain holder for one direct-device row; the no-argument constructor leaves both strings null and
 * both numbers zero until filled.
 */
package com.telnotia.byteChat.db.directDeviceDB;

public class DIRECT_DEVICE {
    public String device_id;
    public String pubk;
    public long score;
    public long last_sync_ts;
    public DIRECT_DEVICE(){}
    public DIRECT_DEVICE(String device_id, String pubk,long score, long last_sync_ts){
        this.device_id= device_id;
        this.pubk= pubk;
        this.score=score;
        this.last_sync_ts=last_sync_ts;
    }
}
