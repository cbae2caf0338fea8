/*
 * Wraps ChatDBManager so each public method opens its own manager from the stored Context, runs
 * one insert, query or update, and closes it again, returning results as JSON strings. Saving
 * writes one row with a fresh millisecond timestamp and a direction of incoming or outgoing. The
 * queue readers walk a cursor of a user's queued rows and turn each row into a JSON object keyed
 * by the CFSC constants, with the stored msg_json parsed back into a nested object. The timestamp
 * methods export and import receive time, seen time and status per message id as a JSON array. No
 * connection is held between calls, so the Context is the only state the methods share.
 */
package com.telnotia.byteChat.chat.chatDB;

import static com.telnotia.byteChat.chat.chatFs.data.CFSC.CHAT_TEXT_ID;
import static com.telnotia.byteChat.chat.chatFs.data.CFSC.CHAT_TEXT_MSG_JSON;
import static com.telnotia.byteChat.chat.chatFs.data.CFSC.CHAT_TEXT_POST_ID;
import static com.telnotia.byteChat.chat.chatFs.data.CFSC.CHAT_TEXT_PRE_ID;
import static com.telnotia.byteChat.chat.chatFs.data.CFSC.CHAT_TEXT_SENDER_PUBK;
import static com.telnotia.byteChat.chat.chatFs.data.CFSC.CHAT_TEXT_SEND_TS;
import static com.telnotia.byteChat.chat.chatFs.data.CFSC.CHAT_TYPE;
import static com.telnotia.byteChat.chat.chatFs.data.CFSC.TRAIL1;
import static com.telnotia.byteChat.chat.chatFs.data.CFSC.TS_CHAT_ID;
import static com.telnotia.byteChat.chat.chatFs.data.CFSC.TS_RECEIVING_TIME;
import static com.telnotia.byteChat.chat.chatFs.data.CFSC.TS_SEEN_TIME;
import static com.telnotia.byteChat.chat.chatFs.data.CFSC.TS_STATUS;

import android.content.Context;
import android.database.Cursor;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.chat.Chat2FSReplyStore;
import com.telnotia.byteChat.utils.TimeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatDBShim {
    /**
     * Log tag passed to every Log.d call in this class.
     */
    static String TAG ="chatDBShim";

	/**
	 * Handed to each new ChatDBManager; it is the only state the shim keeps between calls.
	 */
	Context context;

	public ChatDBShim(Context context){
		this.context = context;
	}

	/**
	 * Opens a manager, asks it to create the table and closes it; what the table holds and whether
	 * an existing one is kept is decided in ChatDBManager.
	 */
	public void createTable(){
		ChatDBManager manageDb = new ChatDBManager(context);
		manageDb.open();
		manageDb.createTable();
		manageDb.close();
	}

	/**
	 * Stores one chat row and reports whether the insert gave a row id of at least 1. The send
	 * timestamp is taken here at save time rather than passed in. isMine picks the direction
	 * column: true gives outgoing and false gives incoming, which is the value
	 * setUnseenMessageToSeen filters on. The last insert argument is always an empty string.
	 */
	public boolean saveNewChat(String textId, String preTextId, String postTextId, String senderPubk, String receiverPubk, String type, String friendPubk, String jsonData, String textStatus, boolean isMine, String receiverMake){

		String direction = "incoming";
		if(isMine){
			direction = "outgoing";
		}
		long row_id;
		ChatDBManager manageDb = new ChatDBManager(context);
		manageDb.open();
		// The JSON payload is stored as given, escapes and all, so the queue readers below parse
		// back with new JSONObject the text that was sent or received.
		row_id = manageDb.insert(textId, preTextId, postTextId, senderPubk, receiverPubk, type, friendPubk, TimeUtil.getTimeStampMillisString(),
				jsonData, textStatus, direction, receiverMake, "");
		manageDb.close();
		// Any id below 1 counts as failure, so zero is treated the same as a negative id.
		if (row_id < 1){ return false; }
		return true;
	}

	/**
	 * Pure pass-through for the given friend key; the returned string, including what comes back
	 * when nothing matches, is whatever ChatDBManager yields.
	 */
	public String getLastReceivedMessageId(String friend_pubk){
		ChatDBManager manageDb = new ChatDBManager(context);
		manageDb.open();
		String ts = manageDb.getLastReceivedMessageId(friend_pubk);
		manageDb.close();
		return ts;
	}

	/**
	 * Returns only the msg_id values of the user's queued rows as a JSON array string, in cursor
	 * order; with no queued rows the result is "[]".
	 */
	public String getQueuedAllMsgIdsJsonArr(String userPubK) {
		JSONArray queueAllJsonArr = new JSONArray();
		ChatDBManager manageDb = new ChatDBManager(context);
		manageDb.open();

		// The cursor reads from the open database, so it is closed before manageDb.close() further
		// down.
		Cursor msgCursor = manageDb.fetchSingleUserQueuedChat(userPubK);
		if (msgCursor.moveToFirst()) {
			do {
				String text_id = msgCursor.getString(msgCursor.getColumnIndex("msg_id"));
				try {queueAllJsonArr.put(text_id);} catch (Exception e) {e.printStackTrace();}
			} while (msgCursor.moveToNext());
		}

		msgCursor.close();
		manageDb.close();
		return queueAllJsonArr.toString();
	}

	/**
	 * Builds one JSON object per queued row with type, id, previous and next ids, sender, send
	 * timestamp and the parsed body, and returns them as an array string. A row whose msg_json
	 * fails to parse only prints a stack trace and is left out, so the array can be shorter than
	 * the queue; for example, three queued rows with one malformed body give two entries.
	 */
	public String getQueuedAllMsgJsonArr(String userPubK) {
		JSONArray queueAllJsonArr = new JSONArray();
		ChatDBManager manageDb = new ChatDBManager(context);
		manageDb.open();

		Cursor msgCursor = manageDb.fetchSingleUserQueuedChat(userPubK);
		if (msgCursor.moveToFirst()) {
			do {
				String chat_type = msgCursor.getString(msgCursor.getColumnIndex("msg_type"));
				String text_id = msgCursor.getString(msgCursor.getColumnIndex("msg_id"));
				String sender_pubk = msgCursor.getString(msgCursor.getColumnIndex("sender"));
				String text_pre_id = msgCursor.getString(msgCursor.getColumnIndex("pre_msg_id"));
				String text_post_id = msgCursor.getString(msgCursor.getColumnIndex("postmsg_id"));
				String text_send_ts = msgCursor.getString(msgCursor.getColumnIndex("send_ts"));
				String text_json = msgCursor.getString(msgCursor.getColumnIndex("msg_json"));
				Log.d(TAG, chat_type+" msg queue:" + text_id);

				JSONObject qJsonObj = new JSONObject();
				try {
					qJsonObj.put(CHAT_TYPE, chat_type);
					qJsonObj.put(CHAT_TEXT_ID, text_id);
					qJsonObj.put(CHAT_TEXT_PRE_ID, text_pre_id);
					qJsonObj.put(CHAT_TEXT_POST_ID, text_post_id);
					qJsonObj.put(CHAT_TEXT_SENDER_PUBK, sender_pubk);
					qJsonObj.put(CHAT_TEXT_SEND_TS, text_send_ts);
					// Parsing msg_json nests it as an object rather than a quoted string, so the
					// reader gets the structure saveNewChat stored; this parse is the step that
					// throws for a bad body.
					qJsonObj.put(CHAT_TEXT_MSG_JSON, new JSONObject(text_json));
					queueAllJsonArr.put(qJsonObj);
				} catch (Exception e) {e.printStackTrace();}
			} while (msgCursor.moveToNext());
		}

		msgCursor.close();
		manageDb.close();
		return queueAllJsonArr.toString();
	}

	/**
	 * Uses the same object layout as getQueuedAllMsgJsonArr, but the query is narrowed to one
	 * message id. It still returns an array, whose length is whatever the manager's query matches
	 * and which is empty when nothing matches.
	 */
	public String getQueuedSingleMsgJsonArr(String userPubK, String msgId) {
		JSONArray queueSingleJsonArr = new JSONArray();
		ChatDBManager manageDb = new ChatDBManager(context);
		manageDb.open();

		Cursor msgCursor = manageDb.fetchSingleUserQueuedSingleChat(userPubK, msgId);
		if (msgCursor.moveToFirst()) {
			do {
				String chat_type = msgCursor.getString(msgCursor.getColumnIndex("msg_type"));
				String text_id = msgCursor.getString(msgCursor.getColumnIndex("msg_id"));
				String sender_pubk = msgCursor.getString(msgCursor.getColumnIndex("sender"));
				String text_pre_id = msgCursor.getString(msgCursor.getColumnIndex("pre_msg_id"));
				String text_post_id = msgCursor.getString(msgCursor.getColumnIndex("postmsg_id"));
				String text_send_ts = msgCursor.getString(msgCursor.getColumnIndex("send_ts"));
				String text_json = msgCursor.getString(msgCursor.getColumnIndex("msg_json"));
				Log.d(TAG, chat_type+" msg queue:" + text_id);

				JSONObject qJsonObj = new JSONObject();
				try {
					qJsonObj.put(CHAT_TYPE, chat_type);
					qJsonObj.put(CHAT_TEXT_ID, text_id);
					qJsonObj.put(CHAT_TEXT_PRE_ID, text_pre_id);
					qJsonObj.put(CHAT_TEXT_POST_ID, text_post_id);
					qJsonObj.put(CHAT_TEXT_SENDER_PUBK, sender_pubk);
					qJsonObj.put(CHAT_TEXT_SEND_TS, text_send_ts);
					qJsonObj.put(CHAT_TEXT_MSG_JSON, new JSONObject(text_json));
					queueSingleJsonArr.put(qJsonObj);
				} catch (Exception e) {e.printStackTrace();}
			} while (msgCursor.moveToNext());
		}

		msgCursor.close();
		manageDb.close();
		return queueSingleJsonArr.toString();
	}

	/**
	 * Filters the full queue in Java rather than in the query. Only rows whose msg_type equals
	 * exactly "text" are kept, so a type stored as "Text" is skipped. Unlike the all-types
	 * readers, the objects carry no CHAT_TYPE field.
	 */
	public String getQueuedTextMsgJsonArr(String userPubK) {
		JSONArray queueTextJsonArr = new JSONArray();
		ChatDBManager manageDb = new ChatDBManager(context);
		manageDb.open();

		Cursor msgCursor = manageDb.fetchSingleUserQueuedChat(userPubK);
		if (msgCursor.moveToFirst()) {
			do {
				String chat_type = msgCursor.getString(msgCursor.getColumnIndex("msg_type"));
				if(chat_type.equals("text")) {
					String text_id = msgCursor.getString(msgCursor.getColumnIndex("msg_id"));
					String sender_pubk = msgCursor.getString(msgCursor.getColumnIndex("sender"));
					String text_pre_id = msgCursor.getString(msgCursor.getColumnIndex("pre_msg_id"));
					String text_post_id = msgCursor.getString(msgCursor.getColumnIndex("postmsg_id"));
					String text_send_ts = msgCursor.getString(msgCursor.getColumnIndex("send_ts"));
					String text_json = msgCursor.getString(msgCursor.getColumnIndex("msg_json"));
					Log.d(TAG, chat_type + " msg queue:" + text_id);

					JSONObject qJsonObj = new JSONObject();
					try {
						qJsonObj.put(CHAT_TEXT_ID, text_id);
						qJsonObj.put(CHAT_TEXT_PRE_ID, text_pre_id);
						qJsonObj.put(CHAT_TEXT_POST_ID, text_post_id);
						qJsonObj.put(CHAT_TEXT_SENDER_PUBK, sender_pubk);
						qJsonObj.put(CHAT_TEXT_SEND_TS, text_send_ts);
						qJsonObj.put(CHAT_TEXT_MSG_JSON, new JSONObject(text_json));
						queueTextJsonArr.put(qJsonObj);
					} catch (Exception e) {e.printStackTrace();}
				}
			} while (msgCursor.moveToNext());
		}

		msgCursor.close();
		manageDb.close();
		return queueTextJsonArr.toString();
	}

	/**
	 * Same as the text reader with the filter set to "voice"; the output objects have the same six
	 * fields.
	 */
	public String getQueuedVoiceMsgJsonArr(String userPubK) {
		JSONArray queueVoiceMsgsJsonArr = new JSONArray();
		ChatDBManager manageDb = new ChatDBManager(context);
		manageDb.open();

		Cursor msgCursor = manageDb.fetchSingleUserQueuedChat(userPubK);
		if (msgCursor.moveToFirst()) {
			do {
				String chat_type = msgCursor.getString(msgCursor.getColumnIndex("msg_type"));
				if(chat_type.equals("voice")) {
					String text_id = msgCursor.getString(msgCursor.getColumnIndex("msg_id"));
					String sender_pubk = msgCursor.getString(msgCursor.getColumnIndex("sender"));
					String text_pre_id = msgCursor.getString(msgCursor.getColumnIndex("pre_msg_id"));
					String text_post_id = msgCursor.getString(msgCursor.getColumnIndex("postmsg_id"));
					String text_send_ts = msgCursor.getString(msgCursor.getColumnIndex("send_ts"));
					String text_json = msgCursor.getString(msgCursor.getColumnIndex("msg_json"));
					Log.d(TAG, "voice msg queue:" + text_id);

					JSONObject qJsonObj = new JSONObject();
					try {
						qJsonObj.put(CHAT_TEXT_ID, text_id);
						qJsonObj.put(CHAT_TEXT_PRE_ID, text_pre_id);
						qJsonObj.put(CHAT_TEXT_POST_ID, text_post_id);
						qJsonObj.put(CHAT_TEXT_SENDER_PUBK, sender_pubk);
						qJsonObj.put(CHAT_TEXT_SEND_TS, text_send_ts);
						qJsonObj.put(CHAT_TEXT_MSG_JSON, new JSONObject(text_json));
						queueVoiceMsgsJsonArr.put(qJsonObj);
					} catch (Exception e) {e.printStackTrace();}
				}
			} while (msgCursor.moveToNext());
		}

		msgCursor.close();
		manageDb.close();
		return queueVoiceMsgsJsonArr.toString();
	}

	/**
	 * File variant of the same filter, keeping only rows whose msg_type is exactly "file".
	 */
	public String getQueuedFileMsgsJsonArr(String userPubK) {
		JSONArray queueFileMsgsJsonArr = new JSONArray();
		ChatDBManager manageDb = new ChatDBManager(context);
		manageDb.open();

		Cursor msgCursor = manageDb.fetchSingleUserQueuedChat(userPubK);
		if (msgCursor.moveToFirst()) {
			do {
				String chat_type = msgCursor.getString(msgCursor.getColumnIndex("msg_type"));
				if(chat_type.equals("file")) {
					String text_id = msgCursor.getString(msgCursor.getColumnIndex("msg_id"));
					String sender_pubk = msgCursor.getString(msgCursor.getColumnIndex("sender"));
					String text_pre_id = msgCursor.getString(msgCursor.getColumnIndex("pre_msg_id"));
					String text_post_id = msgCursor.getString(msgCursor.getColumnIndex("postmsg_id"));
					String text_send_ts = msgCursor.getString(msgCursor.getColumnIndex("send_ts"));
					String text_json = msgCursor.getString(msgCursor.getColumnIndex("msg_json"));
					Log.d(TAG, "file msgs queue:" + text_id);

					JSONObject qJsonObj = new JSONObject();
					try {
						qJsonObj.put(CHAT_TEXT_ID, text_id);
						qJsonObj.put(CHAT_TEXT_PRE_ID, text_pre_id);
						qJsonObj.put(CHAT_TEXT_POST_ID, text_post_id);
						qJsonObj.put(CHAT_TEXT_SENDER_PUBK, sender_pubk);
						qJsonObj.put(CHAT_TEXT_SEND_TS, text_send_ts);
						qJsonObj.put(CHAT_TEXT_MSG_JSON, new JSONObject(text_json));
						queueFileMsgsJsonArr.put(qJsonObj);
					} catch (Exception e) {e.printStackTrace();}
				}
			} while (msgCursor.moveToNext());
		}

		msgCursor.close();
		manageDb.close();
		return queueFileMsgsJsonArr.toString();
	}

	/**
	 * Exports receive time, seen time and status for each message id the manager returns for this
	 * user. They come back as an array of objects keyed by the TS_ constants, the same layout
	 * setMsgTSStatus reads.
	 */
	public String getMsgTsJsonArr(String userPubK) {
		JSONArray requiredMsgsTsJsonArr = new JSONArray();
		ChatDBManager manageDb = new ChatDBManager(context);
		manageDb.open();

		Cursor msgTsCursor = manageDb.fetchMessageTs(userPubK);
		if (msgTsCursor.moveToFirst()) {
			do {
				String text_id = msgTsCursor.getString(msgTsCursor.getColumnIndex("msg_id"));
				String receiving_ts = msgTsCursor.getString(msgTsCursor.getColumnIndex("receive_ts"));
				String seen_ts = msgTsCursor.getString(msgTsCursor.getColumnIndex("seen_ts"));
				String msg_status = msgTsCursor.getString(msgTsCursor.getColumnIndex("status"));
				 // Null columns become empty strings so each object keeps all four keys. Putting
				 // null into a JSONObject would drop the key, and getString on a reader such as
				 // setMsgTSStatus would then throw.
				 if(receiving_ts == null){receiving_ts = "";}
				 if(seen_ts == null){seen_ts = "";}
				 if(msg_status == null){msg_status = "";}
				Log.d(TAG,TRAIL1,"req TS msg :" +text_id);
				// Rows with an empty msg_id are logged but not exported.
				if (!text_id.equals("")) {
					JSONObject msgTsJsonObj = new JSONObject();
					try {
						msgTsJsonObj.put(TS_CHAT_ID, text_id);
						msgTsJsonObj.put(TS_RECEIVING_TIME, receiving_ts);
						msgTsJsonObj.put(TS_SEEN_TIME, seen_ts);
						msgTsJsonObj.put(TS_STATUS, msg_status);
						requiredMsgsTsJsonArr.put(msgTsJsonObj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} while (msgTsCursor.moveToNext());
		}
		msgTsCursor.close();
		manageDb.close();
		Log.d(TAG,TRAIL1,"requiredMsgsTSJsonArr:" + requiredMsgsTsJsonArr);
		return requiredMsgsTsJsonArr.toString();
	}

	/**
	 * Applies an array in the getMsgTsJsonArr layout, updating one row per element by message id
	 * with its receive time, seen time and status. A malformed array string throws before the
	 * database is opened. Each element needs all four keys, because getString throws on a missing
	 * key; that ends the loop, so elements before it stay applied and later ones are not.
	 */
	public void setMsgTSStatus(String msgTsJsonArrStr) {
		JSONArray msgTsJsonArr;
		JSONObject msgTsJsonObj;
		try {
			msgTsJsonArr = new JSONArray(msgTsJsonArrStr);
			ChatDBManager manageDb = new ChatDBManager(context);
			manageDb.open();
			String text_id;
			String receiving_ts;
			String seen_ts;
			String status;
			for(int i=0;i<msgTsJsonArr.length();i++) {
				msgTsJsonObj = msgTsJsonArr.getJSONObject(i);
				text_id = msgTsJsonObj.getString(TS_CHAT_ID);
				receiving_ts = msgTsJsonObj.getString(TS_RECEIVING_TIME);
				seen_ts = msgTsJsonObj.getString(TS_SEEN_TIME);
				status = msgTsJsonObj.getString(TS_STATUS);
				Log.d(TAG,TRAIL1,"updating msgTS:" +text_id);
				// row_changed is only logged; a count of 0 for an id is not treated as an error
				// and the loop moves on.
				int row_changed = manageDb.updateMessageTS(text_id, receiving_ts,seen_ts,status);
				Log.d(TAG,TRAIL1,"updating msgTS:" +text_id + " row changed:" + row_changed);
			}
			manageDb.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks a conversation read in two steps and returns how many rows the bulk update changed, or
	 * 0 if anything before that update throws. First each unseen incoming message id from
	 * friendPubK is queued in Chat2FSReplyStore as a timestamp reply. Then one update flips the
	 * incoming messages' status to seen.
	 */
	public int setUnseenMessageToSeen(String friendPubK, String userPubK) {
		int markedSeenMessageCount = 0;
		try {
			ChatDBManager manageDb = new ChatDBManager(context);
			manageDb.open();
			// The inner try stops a failure while queuing replies from also skipping the status
			// update below.
			try {
				// The ids are read first so they are collected before the bulk update changes
				// those rows' status.
				Cursor unseenMsgCursor = manageDb.fetchSingleUserUnseenChats(friendPubK, userPubK, "incoming");
				if (unseenMsgCursor.moveToFirst()) {
					// The store instance is fetched once, only when at least one row exists, and
					// reused for every id.
					Chat2FSReplyStore chat2FSReplyStore = Chat2FSReplyStore.getInstance();
					do {
						String text_id = unseenMsgCursor.getString(unseenMsgCursor.getColumnIndex("msg_id"));
						chat2FSReplyStore.addTSReply(friendPubK, text_id);
					} while (unseenMsgCursor.moveToNext());
				}
				unseenMsgCursor.close();
			} catch (Exception e) {e.printStackTrace();}

			// The returned count comes from this update, not from the number of ids queued above;
			// the two can differ if the two queries match different rows.
			markedSeenMessageCount = manageDb.updateMarkAllIncomingMessageStatusToSeen(friendPubK, userPubK);
			Log.d(TAG, "No of message just seen:" + markedSeenMessageCount);
			manageDb.close();
		} catch(Exception e) {e.printStackTrace();}
		return markedSeenMessageCount;
	}
}
