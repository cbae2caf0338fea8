/*
 * Default reconnect interval in milliseconds: 3000 × 10 = 30,000.
 */
package com.telnotia.byteChat.db.connCliDB;

public class ConnCliConst {
    public static long CONN_CLI_INTERVAL_DEFAULT = 3000 * 10; //30s
}
