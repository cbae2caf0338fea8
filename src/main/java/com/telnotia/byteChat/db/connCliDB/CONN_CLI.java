/*
 * Plain holder for one client record: address, public key, last and first timestamps as nullable
 * Longs, and online and verified flags kept as strings. The empty constructor leaves every field
 * null.
 */
package com.telnotia.byteChat.db.connCliDB;

public class CONN_CLI {
    public String ip;
    public String pubk;
    public Long last_ts;
    public Long first_ts;
    public String is_online;
    public String is_verified;

    public CONN_CLI(String ip, String pubk, Long lts, Long fts, String is_online, String is_verified){
        this.ip = ip;
        this.pubk = pubk;
        this.last_ts = lts;
        this.first_ts = fts;
        this.is_online = is_online;
        this.is_verified = is_verified;
    }

    public CONN_CLI(){}


}
