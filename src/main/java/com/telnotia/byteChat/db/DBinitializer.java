/*
 * Constructing this class creates the tables of seven stores: channel info, chat, connected
 * clients, direct devices, file semaphores, notifications and settings. It does this by building
 * each store's shim with the given context and calling its createTable in a fixed order. Each shim
 * manages its own database connection.
 */
package com.telnotia.byteChat.db;

import android.content.Context;

import com.telnotia.byteChat.chat.channelInfoDB.ChannelInfoDBShim;
import com.telnotia.byteChat.chat.chatDB.ChatDBShim;
import com.telnotia.byteChat.db.connCliDB.ConnCliDBShim;
import com.telnotia.byteChat.db.directDeviceDB.DirectDeviceDBShim;
import com.telnotia.byteChat.db.fileSemaphoreDB.FileSemaphoreDBShim;
import com.telnotia.byteChat.db.notificationDB.NotificationDBShim;
import com.telnotia.byteChat.db.settingDB.SettingDBShim;

public class DBinitializer {

    /**
     * The instance keeps no state; building it is its whole effect, so it can be dropped right
     * after.
     */
    public DBinitializer(Context context){
        ChannelInfoDBShim objChannelInfo = new ChannelInfoDBShim(context);
        objChannelInfo.createTable();

        ChatDBShim objChatDBShim = new ChatDBShim(context);
        objChatDBShim.createTable();

        ConnCliDBShim objConnCliDBShim = new ConnCliDBShim(context);
        objConnCliDBShim.createTable();

        DirectDeviceDBShim objDiredtDeviceDBShim = new DirectDeviceDBShim(context);
        objDiredtDeviceDBShim.createTable();

        FileSemaphoreDBShim objFileSemaphoreDBShim = new FileSemaphoreDBShim(context);
        objFileSemaphoreDBShim.createTable();

        NotificationDBShim objNotificationDBShim = new NotificationDBShim(context);
        objNotificationDBShim.createTable();

        SettingDBShim objSettingDBShim = new SettingDBShim(context);
        objSettingDBShim.createTable();
    }
}
