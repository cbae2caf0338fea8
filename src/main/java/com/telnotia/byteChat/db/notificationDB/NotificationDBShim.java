/*
 * Connects the notification table to the screen and to the rest of the app. setNotification
 * derives an id from the notification text and the current millisecond timestamp, stores the row
 * and sends a "NewNotification" local broadcast. setAllNotification rebuilds a LinearLayout from
 * the newest stored rows through NotificationView. Each method opens its own NotificationDBManager
 * and closes it before returning, so no database handle is held between calls.
 */
package com.telnotia.byteChat.db.notificationDB;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.notification.NotificationView;
import com.telnotia.byteChat.utils.ChecksumCalculator;
import com.telnotia.byteChat.utils.LocalBroadcast;
import com.telnotia.byteChat.utils.TimeUtil;

public class NotificationDBShim {

    static String TAG="notificationDBShim";

    Context context;
    /**
     * Created once in the constructor and reused to build every row view.
     */
    NotificationView notificationView;

    public NotificationDBShim(Context context){
        this.context=context;
        notificationView = new NotificationView(context);
    }

    /**
     * open already creates the table for a new file, so this step only matters for a file whose
     * table is missing; otherwise the swallowed error makes it a no-op.
     */
    public void createTable() {
        NotificationDBManager notificationDBManager = new NotificationDBManager(context);
        notificationDBManager.open();
        notificationDBManager.createTable();
        notificationDBManager.close();
    }

    /**
     * Clears the layout first, so it ends with exactly one view per fetched row: at most 60,
     * newest first, and none for an empty table.
     */
    public void setAllNotification(LinearLayout wnp){
            NotificationDBManager notificationDBManager = new NotificationDBManager(context);
            notificationDBManager.open();
            wnp.removeAllViews();
            Cursor m_cursor_indexList = notificationDBManager.fetchNotificationCols();

            // moveToFirst returns false on an empty result, so the loop body runs only when there
            // are rows.
            if (m_cursor_indexList.moveToFirst()) {

                do {
                    String nId = (m_cursor_indexList.getString(m_cursor_indexList.getColumnIndex(NotificationDBHelper.NOTIFICATION_ID)));

                    String description = (m_cursor_indexList.getString(m_cursor_indexList.getColumnIndex(NotificationDBHelper.DESCRIPTION)));
                    // Long description and action are nullable and come back null when insert left
                    // them out for empty input.
                    String longDescription = (m_cursor_indexList.getString(m_cursor_indexList.getColumnIndex(NotificationDBHelper.LONG_DESCRIPTION)));
                    String timestamp = (m_cursor_indexList.getString(m_cursor_indexList.getColumnIndex(NotificationDBHelper.TIMESTAMP)));
                    String action = (m_cursor_indexList.getString(m_cursor_indexList.getColumnIndex(NotificationDBHelper.ACTION)));

                    View v = notificationView.createSingleNotificationView(nId, description,longDescription, timestamp,action);
                    wnp.addView(v);
                    Log.d(TAG," n_id:" + nId + " desc:" + description);
                }
                while (m_cursor_indexList.moveToNext());
            }

        // The cursor is closed before the manager closes the helper and its database.
        m_cursor_indexList.close();
        notificationDBManager.close();
    }

    /**
     * The id is a checksum, computed with the "SHA-256" argument, over the three fields plus the
     * timestamp. Identical text therefore gets a new id unless two calls fall in the same
     * millisecond, and in that case insert rejects the duplicate key.
     */
    public void setNotification(String desc, String long_desc, String action) {
        Log.d(TAG,"setNotification:"+desc + " :"+long_desc + " :"+action);

        String timeStampMillis = TimeUtil.getTimeStampMillisString();
        // This string feeds only the checksum on the next line; it is never stored or parsed.
        String metaData =   "{\"desc\":\""+desc+"\",\"long_desc\":\""+long_desc+"\",\"action\":\""+action+"\",\"timestamp\":\""+timeStampMillis+"\"}";
        String uID= ChecksumCalculator.calculateChecksumStringBase64x(metaData,"SHA-256");

        NotificationDBManager notificationDBManager = new NotificationDBManager(context);
        notificationDBManager.open();
        notificationDBManager.insert(uID,timeStampMillis,desc,long_desc,action);
        notificationDBManager.close();

        // Sent after the row is written and the manager closed, so a receiver that reads the table
        // sees the new row.
        LocalBroadcast.sendLocalBroadcast(context,"NewNotification","notification","na");
    }

    /**
     * Empties the table only; views already in a layout stay until setAllNotification runs again.
     */
    public void deleteAllNotification() {
        NotificationDBManager notificationDBManager = new NotificationDBManager(context);
        notificationDBManager.open();
        notificationDBManager.deleteAll();
        notificationDBManager.close();
    }

}
