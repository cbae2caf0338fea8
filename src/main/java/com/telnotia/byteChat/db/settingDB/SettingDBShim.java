/*
 * Each call opens a fresh SettingDBHelper and closes it before returning, so no connection is held
 * between calls.
 */
package com.telnotia.byteChat.db.settingDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Key-value settings, all values text. A key that was never set reads as "".
 */
public class SettingDBShim {
    Context context;

    public SettingDBShim(Context context) {
        this.context = context;
    }

    public void createTable() {
        SettingDBHelper helper = new SettingDBHelper(context);
        helper.createNewTable();
        helper.close();
    }

    public String getSetting(String key) {
        SettingDBHelper helper = new SettingDBHelper(context);
        String value = "";
        // The key is bound as a ? argument rather than pasted into the SQL text.
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT " + SettingDBHelper.VALUE
                + " FROM " + SettingDBHelper.TABLE_NAME + " WHERE " + SettingDBHelper.KEY + " = ?", new String[]{key})) {
            // With no matching row, value keeps its starting "".
            if (cursor.moveToFirst()) value = cursor.getString(0);
        }
        helper.close();
        return value;
    }

    public void setSetting(String key, String value) {
        SettingDBHelper helper = new SettingDBHelper(context);
        ContentValues contentValues = new ContentValues();
        contentValues.put(SettingDBHelper.KEY, key);
        contentValues.put(SettingDBHelper.VALUE, value);
        // CONFLICT_REPLACE replaces an existing row with the same key, so setting a key twice
        // leaves one row holding the later value.
        helper.getWritableDatabase().insertWithOnConflict(SettingDBHelper.TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        helper.close();
    }
}
