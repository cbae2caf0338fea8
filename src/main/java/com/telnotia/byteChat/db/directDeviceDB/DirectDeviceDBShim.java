/*
 * Gives one-call operations on the direct-device table. Each one creates a DirectDeviceDBManager,
 * opens it, runs its queries and closes it, so callers never hold a connection. addNewDevice
 * combines is_exist_device with either an update or an insert and stamps the current time as
 * last_sync_ts.
 */
package com.telnotia.byteChat.db.directDeviceDB;

import android.content.Context;
import android.database.Cursor;

import com.telnotia.byteChat.utils.TimeUtil;

public class DirectDeviceDBShim {
    Context context;
    static String TAG = "DirectDeviceDBShim";

    public DirectDeviceDBShim(Context context) {
        this.context = context;
    }

    // if exist then update or add a new one
    public long addNewDevice(String device_id, long score, String pubk) {

        // Both branches use this one timestamp, so the caller cannot choose last_sync_ts here.
        long last_sync_ts = TimeUtil.getTimeStampMillis();
        // For an existing id the result is the update count (1); for a new id it is the insert row
        // id, or -1 on failure. Callers should treat it only as success or failure.
        if (is_exist_device(device_id)) {
            return updateDevice(device_id, score, last_sync_ts, pubk);
        } else {
            DirectDeviceDBManager dbManager = new DirectDeviceDBManager(context);
            dbManager.open();
            long res = dbManager.insert(device_id, score, last_sync_ts, pubk);
            dbManager.close();
            return res;
        }
    }

    public long updateDevice(String device_id, long score, long last_sync_ts, String pubk){
        DirectDeviceDBManager dbManager = new DirectDeviceDBManager(context);
        dbManager.open();
        long res = dbManager.updateDevice(device_id, score, last_sync_ts, pubk);
        dbManager.close();
        return res;
    }

    /**
     * Returns true only when fetchCol gives a cursor that can be positioned on a row. A failed
     * query returns null, which is treated as no record.
     */
    public boolean is_exist_device(String device_id) {
        long res = 0;
        DirectDeviceDBManager dbManager = new DirectDeviceDBManager(context);
        dbManager.open();
        Cursor cursor = dbManager.fetchCol(device_id);
        if (cursor != null && cursor.moveToFirst()) { // record exist
            res = 1;
        }
        if (cursor != null)
            cursor.close();
        dbManager.close();
        return res > 0;
    }

    /**
     * Never returns null. When no row matches or the query failed, the result has a null device_id
     * and pubk and a zero score and last_sync_ts, so callers check device_id to detect a miss.
     */
    public DIRECT_DEVICE get_direct_device(String device_id) {
        DIRECT_DEVICE res = new DIRECT_DEVICE();
        DirectDeviceDBManager dbManager = new DirectDeviceDBManager(context);
        dbManager.open();
        Cursor cursor = dbManager.fetchCol(device_id);
        if (cursor != null && cursor.moveToFirst()) { // record exist
            res.device_id = cursor.getString(cursor.getColumnIndex(DirectDeviceDBHelper.DEVICE_ID));
            res.score = cursor.getLong(cursor.getColumnIndex(DirectDeviceDBHelper.SCORE));
            res.last_sync_ts = cursor.getLong(cursor.getColumnIndex(DirectDeviceDBHelper.LAST_SYNC_TS));
            res.pubk = cursor.getString(cursor.getColumnIndex(DirectDeviceDBHelper.PUBK));
        }
        if (cursor != null)
            cursor.close();
        dbManager.close();
        return res;
    }

    /**
     * Runs the helper's create-if-missing path on a short-lived connection.
     */
    public void createTable() {
        DirectDeviceDBManager dbManager = new DirectDeviceDBManager(context);
        dbManager.open();
        dbManager.createTable();
        dbManager.close();
    }
}
