/*
 * Packs every queued outgoing message for one receiver into a signed, encrypted bundle.
 * createChat3FsFile makes a temp directory with a files subfolder and walks the queued messages
 * after msgIdFrom. For each message it calls a type-specific builder, then builds a timestamp
 * file. Each builder wraps the message JSON with sender profile fields, sorts it, hashes it into
 * an id, signs that id and writes a file named by the id. The builders depend on the temp
 * directory and its files subfolder already existing. Finally a signed meta.json lists the ids,
 * and the directory is renamed, zipped, encrypted with the receiver's key and copied to the
 * pictures directory.
 */
package com.telnotia.byteChat.chat.chatFs;

import android.content.Context;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.chat.Chat2FSReplyStore;
import com.telnotia.byteChat.chat.chatDB.ChatDBShim;
import com.telnotia.byteChat.chat.chatFs.data.CFSC;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.crypto.FilesCryptoAesGcmEcc;
import com.telnotia.byteChat.file.ExternalFileHandler;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.utils.ChecksumCalculator;
import com.telnotia.byteChat.utils.JsonSorter;
import com.telnotia.byteChat.utils.RandomNumberUtil;
import com.telnotia.byteChat.utils.ZipUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class Chat3Fs {
    private static final String TAG = "Chat3Fs";

    /**
     * Written under CFSC.VERSION into every per-message and timestamp file, so it is part of the
     * hashed content and changes each id.
     */
    private static final String chatFsVersion = "3";

    /**
     * Set once in the constructor and shared by every builder. ifh is used with two path styles:
     * writeToFile, isExists and deleteFile take a directory relative to internal storage, while
     * copyFile, moveFolder and zipFiles get absolute paths built from getPath(internalStorageDir)
     * or getInternalDirPath().
     */
    Context context;
    InternalFileHandler ifh;
    ChatDBShim chatDBShim;
    Profile profile;

    /**
     * Builds its own file handler, database shim and profile from the context, so each Chat3Fs
     * instance reads the current profile and queue state through these objects.
     */
    public  Chat3Fs(Context context){
        this.context = context;
        this.ifh = new InternalFileHandler(this.context);
        this.chatDBShim = new ChatDBShim(this.context);
        this.profile = new Profile(this.context);
    }

    // Method to create the Chat3Fs file
    public String createChat3FsFile(String receiverPubK, String msgIdFrom){
        // The name is "chat_" plus the first 8 characters of the receiver key, "_temp" and a
        // random long in the given range. substring(0, 8) runs outside any try, so a key shorter
        // than 8 characters throws StringIndexOutOfBoundsException straight to the caller.
        String tempChatDirName = "chat_"+ receiverPubK.substring(0, 8)+"_temp"+ RandomNumberUtil.randomNumberBetweenL(34195643L,3419723942L);
        // If a directory with this random name already exists, creation is skipped and the
        // existing directory is reused as the bundle root.
        if (!this.ifh.isExists(this.ifh.DIR_CHAT_TEMP,tempChatDirName)){
            //create temp chat dir in the internalStorage/chat dir
            this.ifh.createSubdirectoryInInternalStorage(this.ifh.DIR_CHAT_TEMP,tempChatDirName);
            // The builders copy the logo and attached files into tempChatDirName/files, so this
            // subfolder must exist before any of them runs.
            this.ifh.createSubdirectoryInInternalStorage(this.ifh.DIR_CHAT_TEMP+"/"+tempChatDirName,"files");
        }
        // This is a JSON array string of every queued message for the receiver. It is parsed
        // inside the try below, so malformed JSON makes the method return "".
        String allChatsJsonArr_s = this.chatDBShim.getQueuedAllMsgJsonArr(receiverPubK);
        try {
            JSONArray allChatsJsonArr = new JSONArray(allChatsJsonArr_s);
            // Find the lower first index to use for subset
            int idxLowerId = -1;
            JSONArray ids = new JSONArray();
            // Finds the first message after msgIdFrom. Example: with 5 queued messages and
            // msgIdFrom matching index 2, idxLowerId becomes 3 and only indices 3 and 4 are
            // packed. If the match is the last element, idxLowerId equals the length and no
            // message is packed, only the timestamp file.
            for (int i = 0; i < allChatsJsonArr.length(); i++) {
                try {
                    JSONObject innerObject = allChatsJsonArr.getJSONObject(i);
                    if (innerObject.getString(CFSC.CHAT_TEXT_ID).equals(msgIdFrom)) {
                        idxLowerId = i+1;
                        break;
                    }
                } catch (Exception exception){
                    exception.printStackTrace();
                }
            }
            // If msgIdFrom is not found, packing starts from index 0 and includes the whole queue.
            if (idxLowerId==-1) idxLowerId=0;
            Log.d(TAG,"start index: "+idxLowerId);
            //Loop through outer Json objects starting from last sent msg index
            for (int i = idxLowerId; i < allChatsJsonArr.length(); i++) {
                // Unlike the search loop, a missing key here is not caught per element. It reaches
                // the outer catch, which returns "" and does not remove the temp directory.
                JSONObject elm = allChatsJsonArr.getJSONObject(i);
                String chatType = elm.getString(CFSC.CHAT_TYPE);
                String msgId = elm.getString(CFSC.CHAT_TEXT_ID);
                Log.d(TAG, "msg type: "+chatType);
                // Only "text", "voice" and "file" types are packed. Any other type is passed over
                // without a log entry.
                if (chatType.equals("text")){
                    // Save text chat in the temp chat directory
                    String tempFile = createChat3FsTextFile(receiverPubK,tempChatDirName,msgId);
                    // A builder returns "" when its database query gives an empty array, so only
                    // ids of files actually written go into the meta list.
                    if (!tempFile.equals("")){
                        // collect file names
                        ids.put(tempFile);
                    } else Log.d(TAG,"NO TEXT TO SEND!");
                } else if (chatType.equals("voice")){
                    // Save voice note in the temp chat directory
                    String tempFile = createChat3FsVoiceNoteFile(receiverPubK,tempChatDirName,msgId);
                    if (!tempFile.equals("")){
                        // collect file names
                        ids.put(tempFile);
                    } else Log.d(TAG,"NO voice note to send");

                } else if (chatType.equals("file")){
                    // Save file message in the temp chat directory
                    String tempFile = createChat3FsFileMsgsFile(receiverPubK,tempChatDirName,msgId);
                    if (!tempFile.equals("")){
                        // collect file names
                        ids.put(tempFile);
                    } else Log.d(TAG,"NO fileMsgs to send");
                }
            }
            //create timestamp request file i.e. a list of ids of all message sent by this sender and their timestamp
            String fileNameTsReq = createChatFs_ts_tsReq_msgReq_File(receiverPubK,tempChatDirName);
            // The timestamp file is collected like a message file, so its id also appears in the
            // meta list.
            if (!fileNameTsReq.equals("")){
                // collect file names
                ids.put(fileNameTsReq);
            } else Log.d(TAG,"NO ts req msg req   TO SEND!");

            // metaId stays "" until the checksum succeeds. The catch below returns early, so later
            // steps never use an empty id.
            JSONObject metaData = new JSONObject();
            String metaId = "";
            try {
                metaData.put(CFSC.CHATS_META_CHAT_IDS_KEY, ids);
                // Only the ids array is sorted and hashed. Sorting first makes the same id list
                // give the same string and so the same metaId.
                metaData = JsonSorter.sortJsonByKeysRecursively(metaData);
                metaId = ChecksumCalculator.calculateChecksumStringBase64x(metaData.toString(), "SHA-256");
                // add signature
                String metaSignature = this.profile.signMessage(CryptoUtils.base64xToByteArray(metaId)).getJSONString();
                // id and sign are added after hashing, so the hash covers only the ids array.
                // Checking it means removing these two fields first.
                metaData.put("id", metaId);
                metaData.put("sign", new JSONObject(metaSignature));
            } catch (Exception e){
                e.printStackTrace();
                return ""; // without its id the bundle can be neither named nor checked
            }
            try {
                Log.d(TAG,"metaData:"+metaData);
                // A write failure is only logged. The bundle is still renamed, zipped and
                // encrypted without meta.json.
                this.ifh.writeToFile(this.ifh.DIR_CHAT_TEMP + "/" + tempChatDirName,"meta.json",metaData.toString());
            } catch (Exception e){
                e.printStackTrace();
            }

            // Rename the directory name by the id of the meta data
            this.ifh.moveFolder(this.ifh.getPath(this.ifh.internalStorageDir)+"/"+ this.ifh.DIR_CHAT_TEMP+ "/" + tempChatDirName
                    ,this.ifh.getPath(this.ifh.internalStorageDir)+"/"+this.ifh.DIR_CHAT_TEMP+ "/" + metaId);

            // Zip files
            Log.d(TAG,"zipping starts!");

            // By this point the folder has been renamed to metaId, so the zip is metaId.zip beside
            // it in the temp directory.
            ZipUtil.zipFiles(this.ifh.getPath(this.ifh.internalStorageDir)+"/"+ this.ifh.DIR_CHAT_TEMP+ "/" + metaId,
                    this.ifh.getPath(this.ifh.internalStorageDir)+"/"+this.ifh.DIR_CHAT_TEMP+ "/" + metaId+".zip");
            Log.d(TAG,"Zipping ends");

            // The unzipped folder is removed once its contents are in the zip.
            this.ifh.deleteFolder(this.ifh.getPath(this.ifh.internalStorageDir)+"/"+ this.ifh.DIR_CHAT_TEMP+ "/" + metaId);

            // encrypt contents with receiver's public key
            Log.d(TAG,"encryption starts");
            FilesCryptoAesGcmEcc filesCrypto  = new FilesCryptoAesGcmEcc();
            // The receiver's public key is decoded from base64x to raw bytes for the AES-GCM/ECC
            // file encryption. The output is written next to the zip as metaId.zip.enc.
            filesCrypto.encryptFile(this.ifh.getPath(this.ifh.internalStorageDir)+"/"+ this.ifh.DIR_CHAT_TEMP+ "/" + metaId+".zip",
                    this.ifh.getPath(this.ifh.internalStorageDir)+"/"+ this.ifh.DIR_CHAT_TEMP+ "/" + metaId+".zip" + ".enc",
                    CryptoUtils.base64xToByteArray(receiverPubK));
            Log.d(TAG,"encryption ends");


            // copy encrypted contents to the pictures directory
            this.ifh.copyFile(this.ifh.getPath(this.ifh.internalStorageDir)+"/"+ this.ifh.DIR_CHAT_TEMP+ "/" + metaId+".zip.enc",
                    ExternalFileHandler.getPictureDirectory().getAbsolutePath()+"/"+metaId+".zip" + ".enc");
            // remove chat zip file
            this.ifh.deleteFile(this.ifh.DIR_CHAT_TEMP, metaId+".zip");
            // The caller gets metaId, which names metaId.zip.enc in the pictures directory. The
            // plain zip has been deleted by now.
            return metaId;

        } catch (Exception e){
            // Any JSON or file error in the steps above ends here with "". Later steps in the
            // chain do not run.
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Writes a single queued text message as a signed JSON file in the temp directory and returns
     * its id, or "" if the message query is empty.
     */
    public String createChat3FsTextFile(String receiverPubK, String tempChatDirName, String msgId) {
        String chatsJsonArr = this.chatDBShim.getQueuedSingleMsgJsonArr(receiverPubK, msgId);
        Log.d(TAG, "Chat3File text chats JSON",chatsJsonArr);
        // An empty JSON array serializes as "[]", which has length 2, so this test catches a
        // message that is not (or no longer) queued.
        if (chatsJsonArr.length()<=2){
            return "";
        }
        //Populate content chat object
        String senderPubK =  this.profile.getPubKfromStorageB64x();
        String senderName = this.profile.getChannelName();
        String senderDescription = this.profile.getChannelDescription();
        String senderLogoFile = this.profile.getChannelLogoFileName();

        // The wrapper holds the format version, receiver, type, sender key, name, description and
        // logo file name, plus the raw message array.
        JSONObject chatsJson = new JSONObject();
        try {
            chatsJson.put(CFSC.VERSION, chatFsVersion);
            chatsJson.put(CFSC.RECEIVER_PUBK, receiverPubK);
            chatsJson.put(CFSC.CHAT_TYPE, "text");
            chatsJson.put(CFSC.SENDER_PUBK, senderPubK);
            chatsJson.put(CFSC.SENDER_NAME, senderName);
            chatsJson.put(CFSC.SENDER_DESCRIPTION, senderDescription);
            chatsJson.put(CFSC.SENDER_LOGO, senderLogoFile);
            JSONArray jsonMsgs = new JSONArray(chatsJsonArr);
            chatsJson.put(CFSC.CHAT_TEXTS, jsonMsgs );
        } catch (Exception exception){
            // On failure the partly filled object is still hashed, signed and written below, so a
            // file is produced either way.
            exception.printStackTrace();
        }
        // Sorting keys recursively makes the serialized text, and so the SHA-256 id, the same for
        // equal content.
        JSONObject sortedContentJson = JsonSorter.sortJsonByKeysRecursively(chatsJson);
        // Calculate id
        String chatFileId = ChecksumCalculator.calculateChecksumStringBase64x(sortedContentJson.toString(), "SHA-256");
        //Add sign
        String sign = this.profile.signMessage(CryptoUtils.base64xToByteArray(chatFileId)).getJSONString();
        // id and sign go in after the hash, so recomputing the id requires removing these two
        // fields and hashing the sorted rest.
        try {
            sortedContentJson.put("id", chatFileId);
            sortedContentJson.put("sign", new JSONObject(sign));
        } catch (Exception e){
            e.printStackTrace();
        }
        Log.d(TAG, CFSC.TRAIL1, "chatsJson:"+sortedContentJson);

        //write to a file named by its id in the temp chat dir
        this.ifh.writeToFile(this.ifh.DIR_CHAT_TEMP+ "/" + tempChatDirName,chatFileId, sortedContentJson.toString());

        // copy the logo image into the raw chat folder
        this.ifh.copyFile(this.ifh.getPath(this.ifh.internalStorageDir)+"/"+this.ifh.DIR_PROFILE+"/"+this.profile.getChannelLogoFileName()
                ,this.ifh.getPath(this.ifh.internalStorageDir)+"/"+this.ifh.DIR_CHAT_TEMP+ "/" + tempChatDirName+"/files/"+this.profile.getChannelLogoFileName());
        // The file on disk is named by this id. The profile logo has also been copied into files/,
        // and repeated builder calls overwrite it with the same logo.
        return chatFileId;
    }

    /**
     * Same flow as the text builder with type "voice", but it also copies each message's audio
     * file into the bundle's files folder.
     */
    public String createChat3FsVoiceNoteFile(String receiverPubK, String tempChatDirName, String msgId) {
        String chatsJsonArr = this.chatDBShim.getQueuedSingleMsgJsonArr(receiverPubK, msgId);
        Log.d(TAG, "ChatFile voice chats JSON",chatsJsonArr);
        // content: sender info, list of msg jsons, [version, id sign not included]
        //        files
        if (chatsJsonArr.length()<=2){
            return "";
        }
        //Populate content chat object
        String senderPubK =  this.profile.getPubKfromStorageB64x();
        String senderName = this.profile.getChannelName();
        String senderDescription = this.profile.getChannelDescription();
        String senderLogoFile = this.profile.getChannelLogoFileName();

        JSONObject chatsJson = new JSONObject();
        try {
            chatsJson.put(CFSC.VERSION, chatFsVersion);
            chatsJson.put(CFSC.RECEIVER_PUBK, receiverPubK);
            chatsJson.put(CFSC.CHAT_TYPE, "voice");
            chatsJson.put(CFSC.SENDER_PUBK, senderPubK);
            chatsJson.put(CFSC.SENDER_NAME, senderName);
            chatsJson.put(CFSC.SENDER_DESCRIPTION, senderDescription);
            chatsJson.put(CFSC.SENDER_LOGO, senderLogoFile);
            JSONArray jsonMsgs = new JSONArray(chatsJsonArr);
            chatsJson.put(CFSC.CHAT_TEXTS, jsonMsgs );

            // copy the voice note files into the raw chat folder
            JSONObject chatVoiceJson;
            // Each message's CHAT_TEXT_MSG_JSON must contain a "files" object with an id. Voice
            // files are read from DIR_OTHERS.
            for ( int i = 0; i<jsonMsgs.length(); i++){
                try {
                    // Each message has its own try, so a message missing these keys is skipped and
                    // the rest are still copied.
                    chatVoiceJson = jsonMsgs.getJSONObject(i).getJSONObject(CFSC.CHAT_TEXT_MSG_JSON);
                    Log.d(TAG,"chatVoiceJSON:"+chatVoiceJson);
                JSONObject files = chatVoiceJson.getJSONObject("files");
                String fileId =files.getString(CFSC.FILES_ID);
                // An empty file id, or an id with no file in DIR_OTHERS, copies nothing. The
                // message is still listed in the JSON.
                if (!fileId.equals("")){
                    //copy the file to the temp chat dir
                    if (this.ifh.isExists(this.ifh.DIR_OTHERS,fileId)){
                        // Source and destination are absolute paths under getInternalDirPath().
                        // The destination keeps the file id as its name.
                        this.ifh.copyFile(this.ifh.getInternalDirPath()+"/"+this.ifh.DIR_OTHERS+"/"+fileId
                                ,this.ifh.getInternalDirPath()+"/"+this.ifh.DIR_CHAT_TEMP+ "/" + tempChatDirName+"/files/"+fileId);
                    }

                }
                } catch (Exception exception){
                    exception.printStackTrace();
                }
            }
        } catch (Exception exception){
            exception.printStackTrace();
        }
        JSONObject sortedContentJson = JsonSorter.sortJsonByKeysRecursively(chatsJson);
        // Calculate id
        String chatFileId = ChecksumCalculator.calculateChecksumStringBase64x(sortedContentJson.toString(), "SHA-256");
        //Add sign
        String sign = this.profile.signMessage(CryptoUtils.base64xToByteArray(chatFileId)).getJSONString();
        try {
            sortedContentJson.put("id", chatFileId);
            sortedContentJson.put("sign", new JSONObject(sign));
        } catch (Exception e){
            e.printStackTrace();
        }
        Log.d(TAG, CFSC.TRAIL1, "chatsJson:"+sortedContentJson);

        //write to a file named by its id in the temp chat dir
        this.ifh.writeToFile(this.ifh.DIR_CHAT_TEMP+ "/" + tempChatDirName,chatFileId, sortedContentJson.toString());

        // copy the logo image into the raw chat folder
        this.ifh.copyFile(this.ifh.getPath(this.ifh.internalStorageDir)+"/"+this.ifh.DIR_PROFILE+"/"+this.profile.getChannelLogoFileName()
                ,this.ifh.getPath(this.ifh.internalStorageDir)+"/"+this.ifh.DIR_CHAT_TEMP+ "/" + tempChatDirName+"/files/"+this.profile.getChannelLogoFileName());
        // Returns the id that names the written file. The id is computed even when the JSON block
        // above failed partway.
        return chatFileId;
    }

    /**
     * Same flow as the voice builder with type "file". Attached files are looked up in
     * DIR_CHAT_TEMP itself, not in DIR_OTHERS.
     */
    public String createChat3FsFileMsgsFile(String receiverPubK, String tempChatDirName, String msgId) {
        String chatsJsonArr = this.chatDBShim.getQueuedSingleMsgJsonArr(receiverPubK, msgId);
        Log.d(TAG, "ChatFile files chats JSON",chatsJsonArr);
        // content: sender info, list of msg jsons, [version, id sign not included]
        //        files
        if (chatsJsonArr.length()<=2){
            return "";
        }
        //Populate content chat object
        String senderPubK =  this.profile.getPubKfromStorageB64x();
        String senderName = this.profile.getChannelName();
        String senderDescription = this.profile.getChannelDescription();
        String senderLogoFile = this.profile.getChannelLogoFileName();

        JSONObject chatsJson = new JSONObject();
        try {
            chatsJson.put(CFSC.VERSION, chatFsVersion);
            chatsJson.put(CFSC.RECEIVER_PUBK, receiverPubK);
            chatsJson.put(CFSC.CHAT_TYPE, "file");
            chatsJson.put(CFSC.SENDER_PUBK, senderPubK);
            chatsJson.put(CFSC.SENDER_NAME, senderName);
            chatsJson.put(CFSC.SENDER_DESCRIPTION, senderDescription);
            chatsJson.put(CFSC.SENDER_LOGO, senderLogoFile);
            JSONArray jsonMsgs = new JSONArray(chatsJsonArr);
            chatsJson.put(CFSC.CHAT_TEXTS, jsonMsgs );

            // copy the attached files into the raw chat folder
            JSONObject chatFileMsgJson;
            for ( int i = 0; i<jsonMsgs.length(); i++){
                try {
                    chatFileMsgJson = jsonMsgs.getJSONObject(i).getJSONObject(CFSC.CHAT_TEXT_MSG_JSON);
                    Log.d(TAG, "chatFileMsgJson:"+chatFileMsgJson);
                    JSONObject files = chatFileMsgJson.getJSONObject("files");
                    String fileId =files.getString(CFSC.FILES_ID);
                    if (!fileId.equals("")){
                        //copy the file to the temp chat dir
                        if (this.ifh.isExists(this.ifh.DIR_CHAT_TEMP,fileId)){
                            // Copies from the top of the temp chat directory into this bundle's
                            // files folder, keeping the file id as the name.
                            this.ifh.copyFile(this.ifh.getInternalDirPath()+"/"+this.ifh.DIR_CHAT_TEMP+"/"+fileId
                                    ,this.ifh.getInternalDirPath()+"/"+this.ifh.DIR_CHAT_TEMP+ "/" +
                                            tempChatDirName+"/files/"+fileId);
                        }

                    }
                } catch (Exception exception){
                    exception.printStackTrace();
                }
            }
        } catch (Exception exception){
            exception.printStackTrace();
        }
        JSONObject sortedContentJson = JsonSorter.sortJsonByKeysRecursively(chatsJson);
        // Calculate id
        String chatFileId = ChecksumCalculator.calculateChecksumStringBase64x(sortedContentJson.toString(), "SHA-256");
        //Add sign
        String sign = this.profile.signMessage(CryptoUtils.base64xToByteArray(chatFileId)).getJSONString();
        try {
            sortedContentJson.put("id", chatFileId);
            sortedContentJson.put("sign", new JSONObject(sign));
        } catch (Exception e){
            e.printStackTrace();
        }
        Log.d(TAG, CFSC.TRAIL1, "chatsJson:"+sortedContentJson);

        //write to a file named by its id in the temp chat dir
        this.ifh.writeToFile(this.ifh.DIR_CHAT_TEMP+ "/" + tempChatDirName,chatFileId, sortedContentJson.toString());

        // copy the logo image into the raw chat folder
        this.ifh.copyFile(this.ifh.getPath(this.ifh.internalStorageDir)+"/"+this.ifh.DIR_PROFILE+"/"+this.profile.getChannelLogoFileName()
                ,this.ifh.getPath(this.ifh.internalStorageDir)+"/"+this.ifh.DIR_CHAT_TEMP+ "/" + tempChatDirName+"/files/"+this.profile.getChannelLogoFileName());
        return chatFileId;
    }

    /**
     * Unlike the other builders, this one reads every queued message for the receiver with
     * getQueuedAllMsgJsonArr, and msgId is not used. The wrapper type is set to "text" whatever
     * the message types are.
     */
    public String createChat3FsTextVoiceFile(String receiverPubK, String tempChatDirName, String msgId) {
        String chatsJsonArr = this.chatDBShim.getQueuedAllMsgJsonArr(receiverPubK);
        Log.d(TAG, "ChatFile all chats JSON",chatsJsonArr);
        if (chatsJsonArr.length()<=2){
            return "";
        }
        //Populate content chat object
        String senderPubK =  this.profile.getPubKfromStorageB64x();
        String senderName = this.profile.getChannelName();
        String senderDescription = this.profile.getChannelDescription();
        String senderLogoFile = this.profile.getChannelLogoFileName();

        JSONObject chatsJson = new JSONObject();
        try {
            chatsJson.put(CFSC.VERSION, chatFsVersion);
            chatsJson.put(CFSC.RECEIVER_PUBK, receiverPubK);
            chatsJson.put(CFSC.CHAT_TYPE, "text");
            chatsJson.put(CFSC.SENDER_PUBK, senderPubK);
            chatsJson.put(CFSC.SENDER_NAME, senderName);
            chatsJson.put(CFSC.SENDER_DESCRIPTION, senderDescription);
            chatsJson.put(CFSC.SENDER_LOGO, senderLogoFile);
            JSONArray jsonMsgs = new JSONArray(chatsJsonArr);
            chatsJson.put(CFSC.CHAT_TEXTS, jsonMsgs );

            // Loop to copy voice note and attached files

            for (int i = 0; i<jsonMsgs.length();i++){
                // There is no per-message try, so one message without a type or msg JSON stops the
                // copy loop for all later messages.
                JSONObject singleMsg = jsonMsgs.getJSONObject(i);
                String tmpMsgType = singleMsg.getString(CFSC.CHAT_TYPE);
                JSONObject tmpMsgJson = singleMsg.getJSONObject(CFSC.CHAT_TEXT_MSG_JSON);
                // Only "file" and "voice" messages carry attachments. Both are looked up in
                // DIR_CHAT_TEMP here.
                if (tmpMsgType.equals("file")||tmpMsgType.equals("voice")){
                    JSONObject files = tmpMsgJson.getJSONObject("files");
                    String fileId =files.getString(CFSC.FILES_ID);
                    if (!fileId.equals("")){
                        //copy the file to the temp chat dir
                        if (this.ifh.isExists(this.ifh.DIR_CHAT_TEMP,fileId)){
                            this.ifh.copyFile(this.ifh.getInternalDirPath()+"/"+this.ifh.DIR_CHAT_TEMP+"/"+fileId
                                    ,this.ifh.getInternalDirPath()+"/"+this.ifh.DIR_CHAT_TEMP+ "/" +
                                            tempChatDirName+"/files/"+fileId);
                        }
                    }
                }
            }
        } catch (Exception exception){
            exception.printStackTrace();
        }
        JSONObject sortedContentJson = JsonSorter.sortJsonByKeysRecursively(chatsJson);
        // Calculate id
        String chatFileId = ChecksumCalculator.calculateChecksumStringBase64x(sortedContentJson.toString(), "SHA-256");
        //Add sign
        String sign = this.profile.signMessage(CryptoUtils.base64xToByteArray(chatFileId)).getJSONString();
        try {
            sortedContentJson.put("id", chatFileId);
            sortedContentJson.put("sign", new JSONObject(sign));
        } catch (Exception e){
            e.printStackTrace();
        }
        Log.d(TAG, CFSC.TRAIL1, "chatsJson:"+sortedContentJson);

        //write to a file named by its id in the temp chat dir
        this.ifh.writeToFile(this.ifh.DIR_CHAT_TEMP+ "/" + tempChatDirName,chatFileId, sortedContentJson.toString());

        // copy the logo image into the raw chat folder
        this.ifh.copyFile(this.ifh.getPath(this.ifh.internalStorageDir)+"/"+this.ifh.DIR_PROFILE+"/"+this.profile.getChannelLogoFileName()
                ,this.ifh.getPath(this.ifh.internalStorageDir)+"/"+this.ifh.DIR_CHAT_TEMP+ "/" + tempChatDirName+"/files/"+this.profile.getChannelLogoFileName());
        // Returns the id naming the written file. All queued messages go into this one file
        // instead of one file per message.
        return chatFileId;
    }

    /**
     * Builds the timestamp file: it takes the pending reply ids for the receiver, looks up their
     * timestamps in the database and signs the result. There is no empty check, so a file is
     * written even when no ids are pending.
     */
    public String createChatFs_ts_tsReq_msgReq_File(String receiverPubK, String tempChatDirName) {
        //prepare and cut msg ids
        String msgIdJsonArr = cutMsgIdsForTs(receiverPubK);
        // The ids arrive as a JSON array string. With none pending this is "[]".
        Log.d(TAG,CFSC.TRAIL_F,"msgIdJson to send TS:"+msgIdJsonArr );
        //get ts of the collected messages
        String msgTsJsonArr = this.chatDBShim.getMsgTsJsonArr(msgIdJsonArr);
        Log.d(TAG,CFSC.TRAIL_F,"TsJsonArr to send: "+ msgTsJsonArr);
        //Populate content chat object
        String senderPubK =  this.profile.getPubKfromStorageB64x();
        String senderName = this.profile.getChannelName();
        String senderDescription = this.profile.getChannelDescription();
        String senderLogoFile = this.profile.getChannelLogoFileName();
        JSONObject chatsJson = new JSONObject();
        try {
            chatsJson.put(CFSC.VERSION, chatFsVersion);
            chatsJson.put(CFSC.RECEIVER_PUBK, receiverPubK);
            chatsJson.put(CFSC.CHAT_TYPE, "ts_tsreq_msgreq");
            chatsJson.put(CFSC.SENDER_PUBK, senderPubK);
            chatsJson.put(CFSC.SENDER_NAME, senderName);
            chatsJson.put(CFSC.SENDER_DESCRIPTION, senderDescription);
            chatsJson.put(CFSC.SENDER_LOGO, senderLogoFile);
            JSONArray jsonMsgs = new JSONArray(msgTsJsonArr);
            // A parse failure of the timestamp array is only logged. The wrapper is then hashed
            // without this key.
            chatsJson.put(CFSC.CHAT_TS_TS, jsonMsgs );
        } catch (Exception exception){
            exception.printStackTrace();
        }
        JSONObject sortedContentJson = JsonSorter.sortJsonByKeysRecursively(chatsJson);
        // Calculate id
        String chatFileId = ChecksumCalculator.calculateChecksumStringBase64x(sortedContentJson.toString(), "SHA-256");
        //Add sign
        String sign = this.profile.signMessage(CryptoUtils.base64xToByteArray(chatFileId)).getJSONString();
        try {
            sortedContentJson.put("id", chatFileId);
            sortedContentJson.put("sign", new JSONObject(sign));
        } catch (Exception e){
            e.printStackTrace();
        }
        Log.d(TAG, CFSC.TRAIL1, "chatsJson:"+sortedContentJson);

        //write to a file named by its id in the temp chat dir
        this.ifh.writeToFile(this.ifh.DIR_CHAT_TEMP+ "/" + tempChatDirName,chatFileId, sortedContentJson.toString());

        // copy the logo image into the raw chat folder
        this.ifh.copyFile(this.ifh.getPath(this.ifh.internalStorageDir)+"/"+this.ifh.DIR_PROFILE+"/"+this.profile.getChannelLogoFileName()
                ,this.ifh.getPath(this.ifh.internalStorageDir)+"/"+this.ifh.DIR_CHAT_TEMP+ "/" + tempChatDirName+"/files/"+this.profile.getChannelLogoFileName());
        // Returns the id that names the timestamp file. It is added to the meta ids list like any
        // message file.
        return chatFileId;
    }

    /**
     * Gets the pending ids for this receiver from the shared Chat2FSReplyStore singleton via
     * cutAllTSReplyIds and turns them into a JSON array string.
     */
    private String cutMsgIdsForTs(String receiverPubK ){
        // Collect the ids of sent messages whose ts reply is still pending
        String[] msgIds = Chat2FSReplyStore.getInstance().cutAllTSReplyIds(receiverPubK);
        // Ids are added in the order the store returns them, so the array order, and the timestamp
        // lookup built from it, follows that order.
        JSONArray msgIdJsonArr = new JSONArray();
        for (String id : msgIds){
            msgIdJsonArr.put(id);
        }

        // An empty result gives "[]", which is passed on to the database lookup unchanged.
        return msgIdJsonArr.toString();
    }
}
