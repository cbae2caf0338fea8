/*
 * Runs one side of a line-based peer exchange: a signed challenge handshake, then a sync in which
 * one peer sends an encrypted chat bundle and the other receives, checks, decrypts and processes
 * it. Each handle_ method parses the JSON of one incoming message and answers through
 * Chat3PullerSenders, so messages chain INIT, AUTH_REQ, AUTH, AUTH_RES, LAST_SYNC, FS_SYNC,
 * FS_SYNC_SEND and then raw file bytes. The peer key and the authenticated flag live in instance
 * fields, so all messages of one connection must reach the same instance, and the sync handlers do
 * nothing until a signature check has set the flag. After a received bundle is processed,
 * replyChat starts a notifier client toward the peer when replies are pending for it.
 */
package com.telnotia.byteChat.chat.chat3;

import android.content.Context;
import android.os.Handler;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.chat.Chat2FSReplyStore;
import com.telnotia.byteChat.chat.channelInfoDB.ChannelInfo;
import com.telnotia.byteChat.chat.channelInfoDB.ChannelInfoDBShim;
import com.telnotia.byteChat.chat.chatFs.ChatFsPostTransferProcessor;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.crypto.FilesCryptoAesGcmEcc;
import com.telnotia.byteChat.db.fileSemaphoreDB.FileSemaphoreDBShim;
import com.telnotia.byteChat.file.ExternalFileHandler;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.notification.DownloadNotificationManager;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.utils.ChecksumCalculator;
import com.telnotia.byteChat.utils.TimeUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class Chat3PullerHandlers {
    private static final String TAG = "Chat3PullerHandlers";
    Context context;
    Chat3PullerSenders chat3PullerSenders;
    InternalFileHandler ifh;
    FileSemaphoreDBShim fileSemaphoreDBShim;
    /**
     * Key of the peer on this connection; set from INIT or after a valid signature, and used to
     * pick the sync bundle and the reply target.
     */
    private String otherEndpubk;
    /**
     * Set true only when validateMessage accepts the peer's signature; LAST_SYNC, FS_SYNC and
     * FS_SYNC_SEND return at once while it is false.
     */
    private boolean isAuthentic;

    public Chat3PullerHandlers(Context context) {
        this.context = context;
        this.chat3PullerSenders = new Chat3PullerSenders(context);
        this.ifh = new InternalFileHandler(context);
        this.fileSemaphoreDBShim = new FileSemaphoreDBShim(context);
        this.otherEndpubk = "";
        this.isAuthentic = false;
    }

    /**
     * Answers the peer's opening challenge by signing its authMsg with the local profile key and
     * sending AUTH_REQ with that signature, this side's channel details and a fresh challenge made
     * by the sender. A missing pubk or authMsg throws JSONException, which is only logged, so
     * nothing is answered.
     */
    public void handle_CHAT3P_INIT(BufferedWriter writer, String receivedText) {
        Log.d(TAG,"handle_CHAT3P_INIT response:"+receivedText);

        try {
            JSONObject receivedTextJSONObject = new JSONObject(receivedText);
            String otherPubk = receivedTextJSONObject.getString("pubk");
            String otherAuthMsg = receivedTextJSONObject.getString("authMsg");

            // The key is recorded but trust is cleared, so a repeated INIT on this instance
            // restarts authentication.
            this.otherEndpubk = otherPubk;
            this.isAuthentic = false;

            Profile profile = new Profile(context);
            // The challenge arrives base64x-encoded; the signature comes back as JSON text, which
            // the sender parses back into an object.
            String authMessage = profile.signMessage(CryptoUtils.base64xToByteArray(otherAuthMsg)).getJSONString();

            JSONObject myChannelInfo = new JSONObject();
            // Inner try: a profile field that fails leaves the channel info partial, but AUTH_REQ
            // is still sent.
            try {
                myChannelInfo.put("pubk", profile.getPubKfromStorageB64x());
                myChannelInfo.put("name", profile.getChannelName());
                myChannelInfo.put("description", profile.getChannelDescription());
                myChannelInfo.put("logo", profile.getChannelLogoFileName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            chat3PullerSenders.sender_CHAT3P_AUTH_REQ(writer, otherPubk, authMessage, myChannelInfo.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the peer's signature and, only if it validates, trusts the peer, stores its channel
     * info and answers its challenge with AUTH; a failed check sends nothing, so the handshake
     * stops here.
     */
    public void handle_CHAT3P_AUTH_REQ(BufferedWriter writer, String receivedText, String channelInfoLoc) {
        Log.d(TAG,"handle_CHAT3P_AUTH_REQ response:"+receivedText);

        try {
            JSONObject receivedTextJSONObject = new JSONObject(receivedText);
            String otherPubk = receivedTextJSONObject.getString("pubk");
            String otherAuthMsg = receivedTextJSONObject.getString("authMsg");
            String otherSignMsg = receivedTextJSONObject.getString("sign");
            String otherChannelInfoMsg = receivedTextJSONObject.getString("channelInfo");

            Profile profile = new Profile(context);
            Boolean authResult = profile.validateMessage(otherSignMsg, otherPubk);
            Log.d(TAG,"authentication of server res:"+authResult);

            if (authResult) {
                this.otherEndpubk = otherPubk;
                this.isAuthentic = true;
                ChannelInfoDBShim channelInfoDBShim = new ChannelInfoDBShim(context);
                // Stores the peer key, the caller's channelInfoLoc, the signature and the channel
                // info with a millisecond timestamp; replyChat later loads this record by the same
                // key.
                channelInfoDBShim.saveChannelInfo(new ChannelInfo(otherPubk, channelInfoLoc, otherSignMsg, otherChannelInfoMsg, TimeUtil.getTimeStampMillisString()));


                // Same signing as in INIT, this time over the challenge the peer put in AUTH_REQ.
                String authMessage = profile.signMessage(CryptoUtils.base64xToByteArray(otherAuthMsg)).getJSONString();
                JSONObject myChannelInfo = new JSONObject();
                try {
                    myChannelInfo.put("pubk", profile.getPubKfromStorageB64x());
                    myChannelInfo.put("name", profile.getChannelName());
                    myChannelInfo.put("description", profile.getChannelDescription());
                    myChannelInfo.put("logo", profile.getChannelLogoFileName());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                chat3PullerSenders.sender_CHAT3P_AUTH(writer, otherPubk, authMessage, myChannelInfo.toString());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Last step of the handshake: validates the signature in AUTH, stores the peer's channel info
     * and confirms with AUTH_RES; an invalid signature leaves isAuthentic unchanged and sends
     * nothing.
     */
    public void handle_CHAT3P_AUTH(BufferedWriter writer, String receivedText, String channelInfoLoc) {
        Log.d(TAG,"handle_CHAT3P_AUTH response:"+receivedText);

        try {
            JSONObject receivedTextJSONObject = new JSONObject(receivedText);
            String otherPubk = receivedTextJSONObject.getString("pubk");
            String otherSignMsg = receivedTextJSONObject.getString("sign");
            String otherChannelInfoMsg = receivedTextJSONObject.getString("channelInfo");

            Profile profile = new Profile(context);
            Boolean authResult = profile.validateMessage(otherSignMsg, otherPubk);
            Log.d(TAG,"authentication of server res:"+authResult);

            if (authResult) {
                this.otherEndpubk = otherPubk;
                this.isAuthentic = true;

                ChannelInfoDBShim channelInfoDBShim = new ChannelInfoDBShim(context);
                channelInfoDBShim.saveChannelInfo(new ChannelInfo(otherPubk, channelInfoLoc, otherSignMsg, otherChannelInfoMsg, TimeUtil.getTimeStampMillisString()));

                JSONObject authRes = new JSONObject();
                authRes.put("validity", "valid");
                // The role is always "normal"; the receiving handler requires the key but does not
                // act on its value.
                authRes.put("role", "normal");

                chat3PullerSenders.sender_CHAT3P_AUTH_RES(writer, otherPubk, authRes.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On acceptance starts the sync with LAST_SYNC, which carries the last message id received
     * from this peer; a rejection is only logged.
     */
    public void handle_CHAT3P_AUTH_RES(BufferedWriter writer, String receivedText) {
        Log.d(TAG,"handle_CHAT3P_AUTH_RES response:"+receivedText);

        try {
            JSONObject receivedTextJSONObject = new JSONObject(receivedText);
            new Profile(context);
            String otherPubk = receivedTextJSONObject.getString("pubk");
            JSONObject otherAuthResJsonObject = receivedTextJSONObject.getJSONObject("authRes");
            String validity = otherAuthResJsonObject.getString("validity");
            // Read so that an AUTH_RES without a role throws and is rejected through the catch.
            otherAuthResJsonObject.getString("role");



            // only a peer whose signature this connection checked, under that key
            if (validity.equals("valid") && isAuthentic && otherPubk.equals(this.otherEndpubk)) {
                this.isAuthentic = true;
                this.otherEndpubk = otherPubk;

                chat3PullerSenders.sender_CHAT3P_LAST_SYNC(writer, otherPubk);

            } else {
                Log.e(TAG, "auth denied!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hands the peer's last_sync_message_id to sender_CHAT3P_FS_SYNC; if that produces no bundle
     * it sends nothing and the exchange stops.
     */
    public void handle_CHAT3P_LAST_SYNC(BufferedWriter writer, String receivedText) {
        Log.d(TAG,"handle_CHAT3P_LAST_SYNC response:"+receivedText);
        if (!isAuthentic) {
            return;
        }

        try {
            JSONObject receivedTextJSONObject = new JSONObject(receivedText);
            // Required but ignored; otherEndpubk from the handshake decides which bundle is built.
            receivedTextJSONObject.getString("pubk");
            String otherLastSyncMessageId = receivedTextJSONObject.getString("last_sync_message_id");

            chat3PullerSenders.sender_CHAT3P_FS_SYNC(writer, this.otherEndpubk, otherLastSyncMessageId);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receiving side of the transfer: echoes the metadata as FS_SYNC_SEND to ask for the bytes,
     * then reads the file from the same connection.
     */
    public void handle_CHAT3P_FS_SYNC(BufferedWriter writer, InputStream inputStream, String receivedText) {
        Log.d(TAG,"handle_CHAT3P_FS_SYNC response:"+receivedText);

        if (!isAuthentic) {
            return;
        }

        try {
            JSONObject receivedTextJSONObject = new JSONObject(receivedText);
            String filename = receivedTextJSONObject.getString("filename");
            Long filesize = receivedTextJSONObject.getLong("filesize");
            String filehash = receivedTextJSONObject.getString("filehash");

            // Must go out before receiveChatFile starts its blocking reads, since the peer sends
            // the bytes only after this request.
            chat3PullerSenders.sender_CHAT3P_FS_SYNC_SEND(writer, receivedText);

            receiveChatFile(writer, inputStream, filename, filesize, filehash);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sending side: streams the named file from chat temp only if it exists and its size equals
     * the requested filesize, otherwise sends nothing; the hash is required but not checked here.
     */
    public void handle_CHAT3P_FS_SYNC_SEND(OutputStream outputStream, String receivedText) {
        Log.d(TAG,"handle_CHAT3P_FS_SYNC_SEND response:"+receivedText);
        if (!isAuthentic) {
            return;
        }

        try {
            JSONObject receivedTextJSONObject = new JSONObject(receivedText);
            String filename = receivedTextJSONObject.getString("filename");
            Long filesize = receivedTextJSONObject.getLong("filesize");
            receivedTextJSONObject.getString("filehash");

            if (ifh.isExists(ifh.DIR_CHAT_TEMP, filename)) {
                long localFileSize = ifh.getFileSize(ifh.DIR_CHAT_TEMP, filename);
                try {
                    // only send when the requested size matches the local file
                    if (filesize.longValue() == localFileSize) {
                        sendChatFile(outputStream, filename, filesize);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handle_CHAT3P_FS_FILE_RECEIVED(String receivedText) {
        Log.d(TAG,"handle_CHAT3P_FS_FILE_RECEIVED response:"+receivedText);
    }

    public void handle_CHAT3P_FS_STOP(String receivedText) {
        Log.d(TAG,"handle_CHAT3P_FS_STOP response:"+receivedText);
    }

    public void handle_CHAT3P_FS_STOP_ACK(String receivedText) {
        Log.d(TAG,"handle_CHAT3P_FS_STOP_ACK response:"+receivedText);
    }

    /**
     * Writes raw bytes with no framing, so the receiver relies on the announced filesize to know
     * where the file ends.
     */
    private void sendChatFile(OutputStream outputStream, String filename, Long filesize) {
        File sendDir = new File(ifh.getInternalDirPath() + "/" + ifh.DIR_CHAT_TEMP);
        try {
            // Rejects names that resolve outside the temp directory, such as "../x".
            if (!isInsideDir(sendDir, filename)) {
                Log.e(TAG, "in SendFile: " + "file name outside chat temp dir");
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        File sendFile = new File(ifh.getInternalDirPath() + "/" + ifh.DIR_CHAT_TEMP + "/" + filename);
        if (sendFile.exists()) {
            // file exists get ready to send it
            Log.d(TAG, "in SendFile: " + "file exists sending file");
            try {
                try (FileInputStream fis = new FileInputStream(sendFile)) {
                    byte[] buffer = new byte[1048576];
                    int bytesRead;
                    while ((bytesRead = fis.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
                outputStream.flush();
                // Lowered only after a complete write and flush; an exception on the way leaves
                // the count unchanged.
                fileSemaphoreDBShim.decreaseFileSemaphore(filename);

                Log.d(TAG, "in SendFile: " + "file sent");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else Log.d(TAG, "in SendFile: " + "file Not Found");
    }

    /**
     * Reads up to filesize bytes into chat temp and accepts the file only if its length and
     * SHA-256 checksum both match the announced values; on a match it decrypts, copies the
     * plaintext to the public chats folder and hands it to processReceivedChatFile.
     */
    private void receiveChatFile(BufferedWriter writer, InputStream inputStream, String filename, long filesize, String filehash) {
        Log.d(TAG, "receive starts " + filename);

        // create an instance of notification manager
        try {
            File receiveDir = new File(ifh.internalStorageDir, ifh.DIR_CHAT_TEMP);
            // Both the encrypted name and the decrypted name, which is the same string minus its
            // last four characters, must stay inside the temp directory.
            if (!isInsideDir(receiveDir, filename)
                    || (filename.length() >= 4 && !isInsideDir(receiveDir, filename.substring(0, filename.length() - 4)))) {
                Log.e(TAG, "file name outside chat temp dir " + filename);
                return;
            }
            // A name shorter than two characters throws here, outside the IOException catches, so
            // it ends in the caller's catch.
            DownloadNotificationManager downloadNotificationManager = new DownloadNotificationManager(context, "incoming message ", filename.substring(0, 2));
            File receivedFile = new File(receiveDir, filename);
            // Creates the file or truncates an existing one of that name.
            try (FileOutputStream fos = new FileOutputStream(receivedFile)) {
                byte[] buffer = new byte[1048576];
                int count;
                long totalBytesRead = 0;
                // Starting at -5 makes the first pass differ by more than one point, so 0% is
                // reported at once.
                double prevProcInt, procInt = -5;
                while (totalBytesRead < filesize) {
                    count = inputStream.read(buffer);
                    prevProcInt = procInt;
                    // Measured before this chunk is added, so each report lags by one read.
                    procInt = (double) (totalBytesRead * 100) / filesize;

                    // report progress only after it advanced by more than one percent
                    if (procInt - prevProcInt > 1) {
                        Log.d(TAG, "BR:" + (count / 1024) + "KB totB:" + (totalBytesRead / 1000000) + "/" + (filesize / 1000000) + "MB p:" + ((long) procInt) + "%");
                        downloadNotificationManager.updateProgress((int) procInt);
                    } else {
                        // Restoring the last reported value lets small steps add up: reported
                        // 10.0, then 10.6 is skipped, then 11.3 is reported.
                        procInt = prevProcInt;
                    }

                    // read returns -1 at end of stream; a short file then fails the size check
                    // below.
                    if (count >= 0) {
                        fos.write(buffer, 0, count);
                        totalBytesRead += count;
                    } else {
                        // stream ended before the whole file arrived
                        break;
                    }
            }
            }

            // get the files size
            Long receivedFileLen = ifh.getFileSize(ifh.DIR_CHAT_TEMP, filename);

            String receivedFileHash = "";
            try {
                receivedFileHash = ChecksumCalculator.calculateChecksumFileBase64x(receivedFile, "SHA-256");
            } catch (Exception e) {
                Log.e(TAG, "error while calculating file checksum");
            }

            // filesize is a primitive long, so == unboxes receivedFileLen and compares values.
            if (receivedFileLen == filesize && receivedFileHash.equals(filehash)) {
                // matches !!!
                Profile profile = new Profile(context);
                FilesCryptoAesGcmEcc filesCrypto = new FilesCryptoAesGcmEcc();

                // Dropping the last four characters removes ".enc", e.g. "a1.zip.enc" becomes
                // "a1.zip"; the profile's private key decrypts it.
                filesCrypto.decryptFile(ifh.getInternalDirPath() + "/" + ifh.DIR_CHAT_TEMP + "/" + filename, ifh.getInternalDirPath() + "/" + ifh.DIR_CHAT_TEMP + "/" + filename.substring(0, filename.length() - 4), profile.getPrivateFromStorage());
                ifh.copyFile(ifh.getInternalDirPath() + "/" + ifh.DIR_CHAT_TEMP + "/" + filename.substring(0, filename.length() - 4), ExternalFileHandler.getPictureDirectory() + "/chats/" + filename.substring(0, filename.length() - 4));
                // Only the encrypted file is deleted; the decrypted one stays in temp for the
                // post-transfer processor.
                ifh.deleteFile(ifh.DIR_CHAT_TEMP, filename);

                processReceivedChatFile(writer, filename.substring(0, filename.length() - 4));
            } else {
                // not matches !!!
                Log.e(TAG, "file size or hash didn't matched");
                Log.e(TAG, "orig: " + filesize + " " + filehash);
                Log.e(TAG, "calc: " + receivedFileLen + " " + receivedFileHash);
            }
            // Runs after both a match and a mismatch, but is skipped when an IOException ends the
            // receive.
            downloadNotificationManager.completeDownload();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "receive abrupt FileNotFound " + filename);
        } catch (IOException e) {
            Log.d(TAG, "receive abrupt IOException " + filename);
        }
        Log.d(TAG, "receive ends " + filename);
    }

    /**
     * Canonical paths resolve "..", so a name climbing out of dir fails the prefix test; the
     * appended separator stops a sibling like "/a/tmp2" matching "/a/tmp".
     */
    private static boolean isInsideDir(File dir, String name) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return new File(dir, name).getCanonicalPath().startsWith(base);
    }

    /**
     * Blocks the caller until ChatFsPostTransferProcessor has finished with the decrypted file,
     * then calls replyChat; if the processor throws, future.get throws and replyChat is skipped.
     */
    private void processReceivedChatFile(BufferedWriter writer, String filename) {
        // run the post-transfer processor on its own thread and wait for it
        try {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            Future<?> future = executorService.submit(() -> {
                ChatFsPostTransferProcessor chatFsPostReceiveProcessor = new ChatFsPostTransferProcessor(context, filename, "");
                chatFsPostReceiveProcessor.run();
            });
            executorService.shutdown();

            try {
                future.get();
                replyChat(writer);
            } catch (Exception e) {
                e.printStackTrace();

            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Runs replyChat five seconds later on the Looper of the calling thread, which new Handler()
     * requires.
     */
    private void delayedReplyRun(BufferedWriter writer) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                replyChat(writer);
            }
        }, 5000);// 5 sec
    }

    /**
     * Fetches pending reply ids for the current peer and, if any exist, starts a
     * Chat3NotifierClient toward the IP in the peer's stored channel info; with none it does
     * nothing.
     */
    private void replyChat(BufferedWriter writer) {
        Log.d(TAG, "Reply Chat : " + this.otherEndpubk);
        String[] tsIdList = Chat2FSReplyStore.getInstance().getAllTSReplyIds(this.otherEndpubk);
        Log.d(TAG, "Reply Chat len: " + tsIdList.length);
        if (tsIdList.length > 0) {
            // check other endpuk ip
            // start a client
            try {
                ChannelInfoDBShim channelInfoDBShim = new ChannelInfoDBShim(context);
                ChannelInfo otherChannelInfo = channelInfoDBShim.getChannelInfo(otherEndpubk);
                String otherIP = otherChannelInfo.getIp();
                Log.d(TAG, "notifying ... XD " + otherEndpubk + " => " + otherIP);

                // Runs on its own thread and is not joined, so this method returns at once.
                Chat3NotifierClient chat3NotifierClient = new Chat3NotifierClient(this.context, this.otherEndpubk, otherIP, "", "");
                Thread chat3NotifierClientThread = new Thread(chat3NotifierClient);
                chat3NotifierClientThread.start();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
