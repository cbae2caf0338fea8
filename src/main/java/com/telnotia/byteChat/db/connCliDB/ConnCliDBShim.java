/*
 * Tracks connection status per client address and type on top of ConnCliDBManager, opening and
 * closing a fresh manager in every method. Status reads first purge rows whose last timestamp is
 * too old. The connect and disconnect handlers then use the read status to choose insert or
 * update, and isToConnectNow weighs the stored status and last timestamp against a configurable
 * interval.
 */
package com.telnotia.byteChat.db.connCliDB;

import android.content.Context;
import android.database.Cursor;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.db.settingDB.SettingDBShim;
import com.telnotia.byteChat.utils.TimeUtil;

/*
* this class is a CRUD interface for the client list DB
* */
public class ConnCliDBShim {

    static String TAG = "ConnCliDBShim";

    Context context;
    public ConnCliDBShim(Context context){
        this.context = context;
    }

    //create table in DB
    public void createTable(){
        ConnCliDBManager objDBManager = new ConnCliDBManager(this.context);
        objDBManager.open();
        objDBManager.createTable();
        objDBManager.close();
    }

   /**
    * Purges rows older than nine minutes (3*3), then returns the status of the last matching row
    * with a non-null status. It returns an empty string when none match, which callers treat as an
    * unknown client.
    */
   public String getStatus(String ip, String type) {
        ConnCliDBManager objDBManager = new ConnCliDBManager(this.context);
        objDBManager.open();
        objDBManager.deleteOlderThanXhours(3*3);
        Cursor cursor = objDBManager.fetchCliColByIpType(ip, type);
        String status = "";
        if (cursor.moveToFirst()) {   //if client list table is not empty
            do {
                int iStatus_Index = cursor.getColumnIndex(ConnCliDBHelper.STATUS);
                String rowStatus = cursor.getString(iStatus_Index);
                if (rowStatus!= null) {
                    status = rowStatus;
                }
                Log.d(TAG, " " + ip + " " + rowStatus + ":" + status);
            } while (cursor.moveToNext());
        }
        cursor.close();
        objDBManager.close();
        return status;
    }
    //on connect
    public void onClientConnected(String ip, String pubk, String type){
        // getStatus opens and closes its own manager, so its purge finishes before this connection
        // opens.
        String status = getStatus(ip, type);
        ConnCliDBManager objDBManager = new ConnCliDBManager(this.context);
        objDBManager.open();
        long ts = TimeUtil.getTimeStampMillis();

        Log.d(TAG, "cli on connect,"+ip+" "+ type+ " "+ts+" "+status);
        // For an unknown client, a row is inserted with both timestamps set to now. For a known
        // one, every row for the pair is set to connected, and fs_ts is also overwritten with now.
        if(status.equals("")) {
            objDBManager.insert(ip, pubk, ts, ts, "connected", type, "0");
        }else{
            objDBManager.updateCliByIpType(ip, pubk, ts, ts, "connected", type, "0");
        }
        objDBManager.close();
    }

    public void onClientDisconnected(String ip, String pubk, String type){
        String status = getStatus(ip, type);
        ConnCliDBManager objDBManager = new ConnCliDBManager(this.context);
        objDBManager.open();
        long ts = TimeUtil.getTimeStampMillis();

        Log.d(TAG, "cli on disconnect,"+ip+" "+ type+ " "+ts+" "+status);
        if(status.equals("")) {
            objDBManager.insert(ip, pubk, ts, ts, "disconnected", type, "0");
        }else{
            // A client already marked disconnected is left unchanged, so its ls_ts keeps the time
            // of the first disconnect.
            if(status.equals("connected")) {
                objDBManager.updateCliByIpType(ip, pubk, ts, ts, "disconnected", type, "0");
            }
        }
        objDBManager.close();
    }

    public void updatePubk(String ip, String pubk){
        ConnCliDBManager objDBManager = new ConnCliDBManager(this.context);
        objDBManager.open();
        // Updates the key on all rows for the address regardless of type; the log shows how many
        // rows changed.
        int i = objDBManager.updateCliPubk(ip, pubk);
        Log.d(TAG, "update pubk "+ ip+" "+pubk+" ["+i+"]");
        objDBManager.close();
    }

    public boolean isToConnectNow(String ip, String type) {
        ConnCliDBManager objDBManager = new ConnCliDBManager(this.context);
        objDBManager.open();
        // Uses the same nine-minute purge as getStatus, so a client last seen before that counts
        // as unknown and is connected at once.
        objDBManager.deleteOlderThanXhours(9);
        Cursor cursor = objDBManager.fetchCliColByIpType(ip, type);
        Boolean to_connect_now = true; // unknown client: connect
        if (cursor.moveToFirst()) {   //only the first matching row is checked

            SettingDBShim objSettingDBShim = new SettingDBShim(this.context);
            String conn_cli_interval = objSettingDBShim.getSetting("conn_cli_interval");
            // The interval defaults to 30,000 ms and is written to settings on first use; a
            // non-numeric stored value makes Long.parseLong throw.
            if(conn_cli_interval.equals("")){
                conn_cli_interval = String.valueOf(ConnCliConst.CONN_CLI_INTERVAL_DEFAULT);
                objSettingDBShim.setSetting("conn_cli_interval",conn_cli_interval);
            }
            long CONN_CLI_INTERVAL =  Long.parseLong(conn_cli_interval); /*interval after you should again connect to a device;*/
            int iIP_Index = cursor.getColumnIndex(ConnCliDBHelper.STATUS);
            String status = cursor.getString(iIP_Index);

            iIP_Index = cursor.getColumnIndex(ConnCliDBHelper.LAST_CONNECT_TS);
            long last_connect_ts = cursor.getLong(iIP_Index);
            long allowable_ts = (TimeUtil.getTimeStampMillis() - CONN_CLI_INTERVAL);
            // Example with the default 30,000 ms: a last ts of 100,000 and now of 125,000 give an
            // allowable of 95,000, so the result is false. At now 130,000 the allowable equals
            // 100,000, so the result is true. A connected row always gives false.
            if(status != null &&
                last_connect_ts > 0 &&
                !status.equals("connected") &&
                allowable_ts >= last_connect_ts){
                to_connect_now = true;
            }else{
                to_connect_now = false;
            }
            Log.d(TAG," "+ip+" "+status+":"+to_connect_now+"lcts:"+last_connect_ts+" allowedTs:"+ allowable_ts);
        }
        cursor.close();
        objDBManager.close();
        return to_connect_now;
    }

    /**
     * Purges rows older than six minutes and returns an empty string for any address.
     */
    public String getCliByIp(String ip){

        ConnCliDBManager objDBManager = new ConnCliDBManager(this.context);
        objDBManager.open();
        objDBManager.deleteOlderThanXhours(6);
        objDBManager.close();
        return "";
    }

    /**
     * Purges rows older than six minutes, in the same way as getCliByIp.
     */
    public void setClientOffline(String ip, boolean b) {
        ConnCliDBManager objDBManager = new ConnCliDBManager(this.context);
        objDBManager.open();
        objDBManager.deleteOlderThanXhours(6);
        objDBManager.close();
        return;
    }
}
