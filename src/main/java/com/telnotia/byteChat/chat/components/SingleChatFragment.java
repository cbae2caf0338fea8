/*
 * Shows a single conversation with one peer, identified by userID, and lets the user send text,
 * picked files or a held-to-record voice note to that peer. onCreateView binds the views, wires
 * every input handler and then draws the header and the message list from the channel and chat
 * databases. The composer is a small state machine in inputState ("null", "text", "file", "voice")
 * that the text watcher, the file picker result and the audio-enhance callback set, and that
 * sendMessage reads to build a signed JSON message and queue it in the chat DB. After each send or
 * broadcast of a new incoming message for this peer, createChatView redraws the whole list, and
 * the peer is told over a background Chat3NotifierClient thread.
 */
package com.telnotia.byteChat.chat.components;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.R;
import com.telnotia.byteChat.audio.AudioEnhance1_0;
import com.telnotia.byteChat.audio.AudioPlayer;
import com.telnotia.byteChat.audio.AudioRecorder;
import com.telnotia.byteChat.audio.Sound2Type;
import com.telnotia.byteChat.chat.channelInfoDB.ChannelInfo;
import com.telnotia.byteChat.chat.channelInfoDB.ChannelInfoDBShim;
import com.telnotia.byteChat.chat.chat3.Chat3NotifierClient;
import com.telnotia.byteChat.chat.chatDB.ChatDBManager;
import com.telnotia.byteChat.chat.chatDB.ChatDBShim;
import com.telnotia.byteChat.chat.chatFs.data.CFSC;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.crypto.RandomNumberGenerator;
import com.telnotia.byteChat.file.IFH;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.interfaces.OnBackPressedListener;
import com.telnotia.byteChat.interfaces.OnExecutionComplete;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.ui.SingleChatLayouts;
import com.telnotia.byteChat.utils.ChecksumCalculator;
import com.telnotia.byteChat.utils.LocalBroadcast;
import com.telnotia.byteChat.utils.Sounds2;
import com.telnotia.byteChat.utils.TimeUtil;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;

/**
 * Also acts as the completion listener for audio enhancement, through onExecutionCompleteResult,
 * and answers back-press queries from its host through onBackPressed.
 */
public class SingleChatFragment extends Fragment implements OnBackPressedListener, OnExecutionComplete {

    private static final String TAG = "SingleChatFragment";
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    Context context;

    ImageView backButton;
    TextView channelName;
    TextView channelIP;
    TextView channelPubk;
    ImageView channelLogo;

    LinearLayout messageLayout;
    ScrollView messageScroll;
    EditText typeInput;
    ImageView sendButton;
    ImageView recordButton;
    ImageView recPrevPlayPauseBtn;
    ImageView recPrevCloseBtn;
    ProgressBar recPrevProgressBar;
    LinearLayout recordedPreviewLayout;
    LinearLayout filePreviewLayout;
    ImageView filePrevCloseBtn;
    TextView filePrevTextInfo;
    CardView mediaBtnCard;
    CardView rightBtnCard;
    ImageView mediaFileBtn;
    TextView mediaFileCnt;


    /**
     * Public key of the peer whose chat is shown; used as the lookup key for the channel info, the
     * chat rows and incoming broadcasts.
     */
    String userID="";
    /**
     * This device's own public key in base64x form, needed by setChatSeenToDB to mark only the
     * peer's messages to us as seen.
     */
    String thisUserID ="";
    /**
     * Cached target of openMultiple, so repeated back presses reuse the same list fragment instead
     * of making a new one.
     */
    Fragment fragment = null;
    FragmentManager fragmentManager;
    InternalFileHandler ifh;
    ActivityResultLauncher<Intent> activityResultLauncherPickMedia;
    BroadcastReceiver broadcastReceiverNewChatReceived;
    LocalBroadcast localBroadcastNewChatReceived;
    AudioPlayer audioPlayer;
    ChannelInfoDBShim channelInfoDBShim;
    private ChatDBShim chatDBShim;

    private String inputState = "null";  //possible states: null,text,file,voice
    /**
     * Path of the enhanced recording that is previewed and sent; recordedAudioPathB4Enhance holds
     * the raw recording so both can be deleted after sending.
     */
    private String recordedAudioPath = "";
    private String recordedAudioPathB4Enhance = "";
    private String recordedAudioFilename = "";
    /**
     * Full path of the peer's logo as found by createChatHeaderView; createChatView passes it as
     * the avatar, or "default" when it stays empty.
     */
    private String profilePicFullPath="";

    //list of selected files while sending
    private final ArrayList<String>selectedFiles=new ArrayList<>();  //this is the fileList in json of chatFS

    public SingleChatFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the peer id both in the field and in the arguments bundle, so onCreate can restore it
     * when the system rebuilds the fragment through the empty constructor.
     */
    public SingleChatFragment(String usid){
        userID=usid;
        // kept in the arguments, which survive the fragment being made again
        Bundle args = new Bundle();
        args.putString("userID", usid);
        setArguments(args);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SingleChatFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static SingleChatFragment newInstance(String param1, String param2) {
        SingleChatFragment fragment = new SingleChatFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            // The field value is the fallback, so an id set by the constructor survives when the
            // bundle lacks "userID", for example when newInstance was used.
            userID = getArguments().getString("userID", userID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_single_chat, container, false);
        context = view.getContext();

        // Kept for openMultiple, which swaps this fragment out of the parent's container.
        fragmentManager=getParentFragmentManager();

        ifh=new InternalFileHandler(context);
        channelInfoDBShim=new ChannelInfoDBShim(context);
        chatDBShim=new ChatDBShim(context);

        backButton=view.findViewById(R.id.UCFSCbackButtonImageViewID);
        channelIP=view.findViewById(R.id.UCFSCchannelIP);
        channelPubk=view.findViewById(R.id.UCFSCchannelPubK);
        channelName=view.findViewById(R.id.UCFSCchannelNameID);
        channelLogo=view.findViewById(R.id.UCFSCchannelLogoImageViewID);

        messageLayout=view.findViewById(R.id.UCFSCScrollLinLay);
        messageScroll=view.findViewById(R.id.UCFSCScroll);
        typeInput=view.findViewById(R.id.UCFSCtypeMessage);
        sendButton=view.findViewById(R.id.UCFSCsendButtonImageViewID);
        recordButton=view.findViewById(R.id.UCFSCrecordButtonImageViewID);
        recordedPreviewLayout=view.findViewById(R.id.UCFSCrecordedPreviewView);
        recPrevPlayPauseBtn=view.findViewById(R.id.UCFSCrecPrevPlayPauseBtn);
        recPrevCloseBtn=view.findViewById(R.id.UCFSCrecPrevCloseBtn);
        recPrevProgressBar=view.findViewById(R.id.UCFSCrecPrevProgressBar);
        filePreviewLayout=view.findViewById(R.id.UCFSCfilePreviewView);
        filePrevCloseBtn=view.findViewById(R.id.UCFSCfilePrevCloseBtn);
        filePrevTextInfo=view.findViewById(R.id.UCFSCfilePrevText);
        mediaBtnCard=view.findViewById(R.id.UCFSCmediaButtonCardID);
        rightBtnCard=view.findViewById(R.id.UCFSCrightButtonCardID);
        mediaFileBtn=view.findViewById(R.id.UCFSCmediaButtonImageViewID);
        mediaFileCnt=view.findViewById(R.id.UCFSCmediaButtonCountID);

        Profile profile = new Profile(context);
        // Must be set before createChatView runs below, because that call marks messages seen
        // using this id.
        thisUserID=CryptoUtils.byteArrayToBase64x(profile.getPublicFromStorage());

        //called functions
        handleBackPressed();
        // Registration happens here, before the fragment reaches STARTED, as the Activity Result
        // API requires; openFileChooser later only launches the stored launcher.
        registerActivityResult();
        handleTypeInputChange();
        handleSendPressed();
        handleRecordButton();
        handleMediaSelectButton();

        // Runs before createChatView because it fills profilePicFullPath, which the message list
        // uses as the peer's avatar.
        createChatHeaderView();
        createChatView();

        setUpBroadcastReceiver();  //to receive new chat arrival broadcast

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        // Drops the new-message receiver together with the views, so a late broadcast does not
        // call createChatView on views that are gone.
        unregisterLocalBroadcasts();
    }

    /**
     * Reads pubk, name and logo from the stored channel JSON and the IP from ChannelInfo, and
     * fills only those header fields whose values are non-empty.
     */
    public void createChatHeaderView() {
        //gather information about current chat user
        ChannelInfo channelInfo = channelInfoDBShim.getChannelInfo(userID);
        JSONObject info = channelInfo.getChannelInfo();

        String name = "";
        String logo = "";
        String pubk = "";
        // The three reads share one try, so if pubk or name is missing the later keys are not read
        // and stay empty.
        try {
            pubk = info.getString("pubk");
            name = info.getString("name");
            logo = info.getString("logo");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!name.equals("")) {
            // Names longer than 15 characters are cut to their first 15, with no ellipsis added.
            channelName.setText(name.substring(0, Math.min(15, name.length())));
        }
        if(!logo.isEmpty()){
            String fullPath="";
            // The channel directory is checked before the profile directory, so a logo present in
            // both is taken from the channel one.
            if(ifh.isExists(ifh.DIR_CHANNEL,logo))fullPath=ifh.getFullPath(ifh.DIR_CHANNEL,logo);
            else if(ifh.isExists(ifh.DIR_PROFILE,logo))fullPath=ifh.getFullPath(ifh.DIR_PROFILE,logo);
            if(!fullPath.isEmpty()){
                profilePicFullPath=fullPath;
                Bitmap bitmap= BitmapFactory.decodeFile(fullPath);
                Log.d(TAG,"fullPath:"+fullPath);
                if(bitmap!=null){
                    Log.d(TAG,"bitmap is not null");
                    channelLogo.setImageBitmap(bitmap);
                }
            }
        }
        if(!pubk.isEmpty()){
            try {
                // Shows the first and last four characters, e.g. "ABCDEFGHIJ" becomes
                // "ABCD..GHIJ"; a key shorter than four characters throws here and the header
                // keeps its previous text.
                pubk=pubk.substring(0,4)+".."+pubk.substring(pubk.length()-4);
                channelPubk.setText(pubk);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(!channelInfo.getIp().isEmpty()){
            channelIP.setText(channelInfo.getIp());
        }
    }

    /**
     * Marks the peer's unseen messages to us as seen in the chat DB and, only if at least one row
     * changed, tells the peer through a Chat3NotifierClient.
     */
    public void setChatSeenToDB(){
        int cnt=chatDBShim.setUnseenMessageToSeen(userID,thisUserID);
        if(cnt>0){  //there were unseen messages updated to seen.
            //so inform to chatNotifierServer
            String ip=channelInfoDBShim.getChannelInfo(userID).getIp();
            Chat3NotifierClient cnc = new Chat3NotifierClient(context,userID,ip,"","");
            // The notifier runs on its own thread so the UI thread does not wait on it.
            Thread thread = new Thread(cnc);
            thread.start();
        }
    }

    /*
         It changes the view to state 0, mainly after sending the message.
     */
    private void viewChangeToState0(){
        // Restores the idle composer: previews and send button hidden, record and media buttons
        // and the text box shown.
        recordedPreviewLayout.setVisibility(View.GONE);
        filePreviewLayout.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);

        recordButton.setVisibility(View.VISIBLE);
        mediaBtnCard.setVisibility(View.VISIBLE);
        typeInput.setVisibility(View.VISIBLE);

        // setText fires the TextWatcher, so afterTextChanged also runs here, resetting the buttons
        // and playing the key sound.
        typeInput.setText("");
        selectedFiles.clear();
        inputState="null";
    }

    /*
        It changes the view to state for file selection, mainly after selecting files.
    */
    private void viewChangeToStateFileSelected(){
        // The text box is only hidden, not cleared, so any typed text is still sent as the
        // "message" field of the file message.
        recordButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        mediaBtnCard.setVisibility(View.GONE);
        typeInput.setVisibility(View.GONE);

        filePreviewLayout.setVisibility(View.VISIBLE);
        //todo: write additional instructions for file prev later.
        inputState="file";
    }


    /**
     * Toggles between the send button and the record and media buttons as the text box goes empty
     * or non-empty, and keeps inputState at "null" or "text" to match.
     */
    private void handleTypeInputChange(){
        typeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reads the box itself rather than the editable, so the result is the same; an
                // empty box, e.g. after deleting the last character, brings back the record and
                // media buttons.
                boolean emptyTypeInput=typeInput.getText().toString().equals("");
                mediaBtnCard.setVisibility(emptyTypeInput?View.VISIBLE:View.GONE);
                recordButton.setVisibility(emptyTypeInput?View.VISIBLE:View.GONE);
                sendButton.setVisibility(emptyTypeInput?View.GONE:View.VISIBLE);

                inputState=emptyTypeInput?"null":"text";

                // Plays a key sound for every text change, including programmatic ones such as the
                // clear in viewChangeToState0.
                Sounds2.getInstance().playSound(getContext(),Sound2Type.MECH_KEY_0);
            }
        });
    }


    /**
     * Implements press-and-hold recording: touch down starts a recording, release or cancel stops
     * it and hands the file to enhancement.
     */
    private void handleRecordButton() {
        // One recorder instance is shared by every touch on the button, so each ACTION_DOWN
        // reinitialises it with a new file name.
        final AudioRecorder ar = new AudioRecorder();
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Code to handle the button being pressed (touched)
                        recordedAudioFilename = "rec_" + TimeUtil.getTimeStampMillisString();
                        // The file name uses the current millisecond timestamp, so each recording
                        // gets its own name in the chat temp directory.
                        ar.initMediaRecorder(recordedAudioFilename,ifh.getInternalDirPath()+"/"+ifh.DIR_CHAT_TEMP);
                        ar.startRecording();

                        // Enlarging and tinting the button card is the only visual sign that
                        // recording is in progress.
                        rightBtnCard.setScaleX(1.2f);
                        rightBtnCard.setScaleY(1.2f);
                        rightBtnCard.setCardBackgroundColor(Color.parseColor("#FFA7C5F6"));

                        return true;  // Return true to consume the event
                    // ACTION_CANCEL is handled like a release, so a gesture taken over by a parent
                    // view still stops the recorder.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Code to handle the button being released
                        String path = ar.stopRecording();
                        // Does not change the view; the preview appears only once enhancement
                        // reports back through onExecutionCompleteResult.
                        handlePostRecord(path);

                        rightBtnCard.setScaleX(1.0f);
                        rightBtnCard.setScaleY(1.0f);
                        rightBtnCard.setCardBackgroundColor(Color.WHITE);

                        return true;  // Return true to consume the event
                }
                return false;
            }
        });

        // Discards the recorded preview by releasing its player and returning to the idle
        // composer.
        recPrevCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(audioPlayer!=null){
                    audioPlayer.stop();
                    audioPlayer.release();
                    audioPlayer=null;
                }
                viewChangeToState0();
            }
        });
    }

    private void handlePostRecord(String path) {
        //dont change view here, just enhance and comeback to other function
        recordedAudioPathB4Enhance=path;
        // Passing this fragment makes it the completion listener, and the enhanced file is written
        // next to the raw one with "_pro." and the recorder's extension appended.
        AudioEnhance1_0 ae=new AudioEnhance1_0(this);
        ae.enhanceAudioFile(path,path+"_pro."+ AudioRecorder.fileExtension);
    }
    /**
     * Switches the composer to the voice preview, builds a player for the enhanced file and sets
     * inputState to "voice" so sendMessage sends it.
     */
    private void onAudioEnhanceComplete(String filename){   //so that main thread can call this function
        typeInput.setVisibility(View.GONE);
        recordedPreviewLayout.setVisibility(View.VISIBLE);

        recordButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        mediaBtnCard.setVisibility(View.GONE);

        recordedAudioPath=filename;      //set the recorded audio path.
        createAudioPlayer();
        inputState="voice";
    }

    @Override
    public void onExecutionCompleteResult(String result, String message) {
        // Any other result, such as a failed enhancement, leaves the composer unchanged.
        if(result.equals("AudioEnhanceSuccess")){
            Fragment fragment = this;
            // View changes must happen on the UI thread, so the update is posted there whatever
            // thread reports completion.
            fragment.requireActivity().runOnUiThread(() -> onAudioEnhanceComplete(message));
        }
    }

    /**
     * Binds the player to the preview's play/pause button and progress bar for the current
     * recordedAudioPath.
     */
    public void createAudioPlayer(){
        Log.d(TAG,"recorded audio path: "+recordedAudioPath);

        audioPlayer = new AudioPlayer(context,recordedAudioPath,recPrevPlayPauseBtn,recPrevProgressBar);
    }

    /**
     * Sends the current input, resets the composer and then notifies the peer on a background
     * thread.
     */
    private void handleSendPressed(){

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs before viewChangeToState0, which clears the text box, selectedFiles and
                // inputState that sendMessage reads.
                sendMessage(userID);
                if(audioPlayer!=null){
                    // the preview of a sent voice note is done with
                    audioPlayer.stop();
                    audioPlayer.release();
                    audioPlayer=null;
                }
                viewChangeToState0();

                Sounds2.getInstance().playSound(getContext(),Sound2Type.MESSAGE_SENT);

                //notify message arrival to other peers
                String ip=channelInfoDBShim.getChannelInfo(userID).getIp();
                // Created on every press, even when sendMessage queued nothing.
                Chat3NotifierClient cnc = new Chat3NotifierClient(context,userID,ip,"","");
                Thread thread = new Thread(cnc);
                thread.start();
            }
        });
    }

    /**
     * Builds the message JSON by string concatenation according to inputState, then prefixes an id
     * and signature and stores it in the chat DB with status "queued"; an empty or failed input
     * returns without storing anything.
     */
    public void sendMessage(String rcvUserId){
        //message can be text or file..combination with text is not yet supported.
        String message="";
        String msgType="";
        Profile profile = new Profile(context);
        String senderId=CryptoUtils.byteArrayToBase64x(profile.getPublicFromStorage());
        String timestamp = TimeUtil.getTimeStampMillisString();
        // Escaping lets the typed text be placed between quotes in the hand-built JSON; quotes or
        // newlines in the input would otherwise break it.
        String textInput=StringEscapeUtils.escapeJson(typeInput.getText().toString());

        boolean msgOk=true;
        // Each branch sets msgOk, and only a true value lets the message be stored.
        switch (inputState){
            case "file":
                // Only the first picked file goes into this message; the rest are queued one per
                // message after the first is stored.
                if(selectedFiles.size()>0){
                    //send message with the first file
                    String fileJsonString=selectedFiles.get(0);
                    message="{"+
                            "\"type\":\"file\","+
                            "\"timestamp\":\""+timestamp+"\","+
                            "\"receiver\":\""+rcvUserId+"\","+
                            "\"sender\":\""+senderId+"\","+
                            "\"message\":\""+textInput+"\","+
                            "\"files\":"+fileJsonString+
                            "}";
                    msgType="file";
                    msgOk=true;
                }
                else {msgOk=false;}        //if no files are specified in selectedFiles array.
                break;
            case "voice": //todo: extra work
                File voiceFile=new File(recordedAudioPath);
                // Fallback id of the recording name plus a random int, used only if the checksum
                // below throws.
                String voiceFileId=recordedAudioFilename+RandomNumberGenerator.generateSecureRandomInt();
                try {
                    // The file id becomes the SHA-256 checksum of the enhanced recording, so the
                    // same audio always gets the same id.
                    voiceFileId=ChecksumCalculator.calculateChecksumFileBase64x(voiceFile,"SHA-256");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The voice file is copied under its id into the others directory; the size read
                // next shows whether that copy exists.
                ifh.copyFile(recordedAudioPath,ifh.internalStorageDir.getAbsolutePath()+"/"+ifh.DIR_OTHERS+"/"+voiceFileId+"."+AudioRecorder.fileExtension);
                long voiceFileSize=ifh.getFileSize(ifh.DIR_OTHERS,voiceFileId+"."+ AudioRecorder.fileExtension);
                // Both the raw and enhanced temp recordings are deleted before the size check, so
                // a failed copy leaves no file behind to send.
                ifh.deleteFile(recordedAudioPathB4Enhance);
                ifh.deleteFile(recordedAudioPath);
                if(voiceFileSize>0){
                    // Same file-entry shape as processSingleFile builds for picked files, with
                    // type "voice" and a fixed description.
                    String fileJsonString="{\""+ CFSC.FILES_ID+"\":\""+voiceFileId+"."+AudioRecorder.fileExtension+"\",\""+
                            CFSC.FILES_TYPE+"\":\"voice\",\""+
                            CFSC.FILES_DESC+"\":\"recorded voice\",\""+
                            CFSC.FILES_SIZE+"\":\""+voiceFileSize+"\""+
                            "}";
                    message="{"+
                            "\"type\":\"voice\","+
                            "\"timestamp\":\""+timestamp+"\","+
                            "\"receiver\":\""+rcvUserId+"\","+
                            "\"sender\":\""+senderId+"\","+
                            "\"message\":\""+textInput+"\","+
                            "\"files\":"+fileJsonString+
                            "}";
                    msgType="voice";
                    msgOk=true;
                }
                else msgOk=false;       //if recorded file cant be copied to other dir (others).
                break;
            case "text":
                // The escaped text is tested, so a box holding only characters that escape to
                // something still counts as non-empty.
                if(textInput.length()>0){
                    message="{"+
                            "\"type\":\"text\","+
                            "\"timestamp\":\""+timestamp+"\","+
                            "\"receiver\":\""+rcvUserId+"\","+
                            "\"sender\":\""+senderId+"\","+
                            "\"message\":\""+textInput+"\","+
                            "\"files\":{}"+
                            "}";
                    msgType="text";
                    msgOk=true;
                }
                else msgOk=false;       //if typeinput box is empty.
                break;
            case "null":
            default:
                //message is empty, do nothing.
                msgOk=false;
                break;
        }
        // Nothing is stored or redrawn for an empty or failed input.
        if(!msgOk)return; //if message input is not ok.
        //send the message to the DataBase
        String msgId=ChecksumCalculator.calculateChecksumStringBase64x(message,"SHA-256");

        // The id is the SHA-256 of the unsigned JSON and is signed with the profile's key;
        // substring(1) drops the opening brace so the two fields are spliced in front, e.g.
        // {"type":"text",...} becomes {"id":"...","sign":{...},"type":"text",...}.
        message="{"+
                "\"id\":\""+msgId+"\","+
                "\"sign\":"+ profile.signMessage(CryptoUtils.base64xToByteArray(msgId)).getJSONString()+","+
                message.substring(1);
        String listener="["+message+"]";

        // Stored as outgoing with status "queued"; createChatView later draws it from this row.
        chatDBShim.saveNewChat(
                msgId,"","",senderId,rcvUserId,
                timestamp,"", message,msgType,
                true,"queued");

        //send more files as well in a different message.
        if(selectedFiles.size()>1){
            // Starts at index 1 because index 0 was already sent above; all extra files share the
            // first message's timestamp and have an empty text field.
            for(int i=1;i<selectedFiles.size();i++){
                String fileJsonString=selectedFiles.get(i);
                message="{"+
                        "\"type\":\"file\","+
                        "\"timestamp\":\""+timestamp+"\","+
                        "\"receiver\":\""+rcvUserId+"\","+
                        "\"sender\":\""+senderId+"\","+
                        "\"message\":\""+""+"\","+
                        "\"files\":"+fileJsonString+
                        "}";

                // Each extra message gets its own checksum id, which differs from the others
                // because the file entry differs.
                msgId=ChecksumCalculator.calculateChecksumStringBase64x(message,"SHA-256");
                // each file message carries its own id and sign, as the first one does
                message="{"+
                        "\"id\":\""+msgId+"\","+
                        "\"sign\":"+ profile.signMessage(CryptoUtils.base64xToByteArray(msgId)).getJSONString()+","+
                        message.substring(1);

                Log.d(TAG,"inserting file chat:"+selectedFiles.get(i));
                // Unlike the first message, these are stored after unescaping the JSON string.
                chatDBShim.saveNewChat(
                        msgId,"","",senderId,rcvUserId,
                        timestamp,"", StringEscapeUtils.unescapeJson(message),"file",
                        true,"queued");
            }
        }

        //debug purpose only
        Log.d(TAG,"Sending messsage complete to: "+message);

        //refresh the view
        createChatView();
    }

    /**
     * Marks the peer's messages seen, then clears and rebuilds the whole message list from the DB
     * cursor for this peer, choosing a layout per row by msg_type.
     */
    public void createChatView(){
        // Runs first so rows read below already carry their seen state.
        setChatSeenToDB();
        SingleChatLayouts scl=new SingleChatLayouts(context);
        ChatDBManager cdbm=new ChatDBManager(context);
        cdbm.open();
        Cursor chatCursor=cdbm.fetchSingleUserChat(userID);
        // A full rebuild rather than an append, so every call redraws all messages.
        messageLayout.removeAllViews();
        if (chatCursor.moveToFirst()) {
            boolean firstTimeSender=true;
            do {
                String msgId = chatCursor.getString(chatCursor.getColumnIndex("msg_id"));
                String msgRaw = chatCursor.getString(chatCursor.getColumnIndex("msg_json"));
                String direction= chatCursor.getString(chatCursor.getColumnIndex("direction"));
                String timestamp=chatCursor.getString(chatCursor.getColumnIndex("send_ts"));
                String status=chatCursor.getString(chatCursor.getColumnIndex("status"));
                String msgType=chatCursor.getString(chatCursor.getColumnIndex("msg_type"));
                String recvTimestamp=chatCursor.getString(chatCursor.getColumnIndex("receive_ts"));
                String seenTimestamp=chatCursor.getString(chatCursor.getColumnIndex("seen_ts"));

                JSONObject msgJson=new JSONObject();
                try{msgJson=new JSONObject(msgRaw);}catch (Exception e){e.printStackTrace();}

                // The avatar is passed only for the first incoming message after an outgoing one
                // or the start; e.g. in, in, out, in shows it on the first and fourth rows.
                String pubkStr="";
                if(firstTimeSender && !direction.equals("outgoing")){
                    pubkStr=profilePicFullPath.isEmpty()?"default":profilePicFullPath;
                }
                // Updated before the id check below, so a row skipped for lacking an id still
                // counts toward this grouping.
                firstTimeSender= direction.equals("outgoing");

                // In a do-while, continue jumps to moveToNext, so the loop moves on to the next
                // row.
                if(msgId==null||msgId.isEmpty())continue; //if msgId is not there, this msg is not useful.

                LinearLayout childView=null;
                // Rows with an unknown type, or whose JSON lacks the needed field, give no view
                // and are left out of the list.
                switch(msgType){
                    case "voice":
                        JSONObject filesJson = new JSONObject();
                        try {
                            filesJson = msgJson.getJSONObject("files");
                            childView = scl.createVoiceNoteLayout(direction.equals("outgoing"), filesJson.toString(), status, pubkStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // "mix" rows are drawn with the text layout, showing only their "message"
                    // field.
                    case "mix":
                    case "text":
                        try {
                            childView = scl.createTextMessageLayout(msgJson.getString("message"),timestamp,timestamp,recvTimestamp,seenTimestamp,status,direction.equals("outgoing"),pubkStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "file":
                        JSONObject fileJson = new JSONObject();
                        try {
                            fileJson = msgJson.getJSONObject("files");
                            childView = scl.createFileChatLayout(direction.equals("outgoing"), fileJson.toString(), status, pubkStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default: childView=null;
                }
                if(childView!=null){
                    messageLayout.addView(childView);
                    scrollToBottom();
                }

            } while (chatCursor.moveToNext());
        }
        // The cursor and DB are closed after the loop, so any exception inside it escapes before
        // they close.
        chatCursor.close();
        cdbm.close();

        scrollToBottom();
    }

    /**
     * Posting the scroll lets it run after the newly added views have been laid out, so the view
     * really reaches the last message.
     */
    private void scrollToBottom(){
        messageScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 1);
    }

    /*
        it handles file attaching by fileChooser intent
    */
    private void handleMediaSelectButton(){
        mediaFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFileChooser();
            }
        });
    }

    /**
     * Asks any app that handles GET_CONTENT for openable files of any type, allowing several to be
     * picked at once.
     */
    private void openFileChooser() {
        // Open the file explorer
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // Start the activity for result
            activityResultLauncherPickMedia.launch(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // Covers launch failures such as no app being able to handle the intent; the composer
            // is left unchanged.
            Log.d(TAG, "Please install a file manager.");
        }
    }
    private void registerActivityResult(){
        // Handles the picker's result: on success it switches to the file state, replaces any
        // earlier selection and copies each chosen file into the temp directory.
        activityResultLauncherPickMedia=registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (result)->{
                    // A cancelled pick fails this check and leaves the composer and selectedFiles
                    // as they were.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();
                        if (data != null) {
                            viewChangeToStateFileSelected();
                            inputState="file";
                            // Clearing here means a new pick replaces the previous selection
                            // instead of adding to it.
                            selectedFiles.clear();

                            // Multi-select results come as ClipData, which is checked first; a
                            // single pick may arrive only through getData.
                            if(data.getClipData()!=null){
                                int files=data.getClipData().getItemCount();
                                Log.d(TAG,"selected:"+files+" Files");
                                for(int j=0;j<files;j++){
                                    Uri uri = data.getClipData().getItemAt(j).getUri();
                                    processSingleFile(uri);
                                }
                            }
                            else if(data.getData()!=null){
                                // The name read here is only logged; processSingleFile reads it
                                // again itself.
                                Uri uri=data.getData();
                                String selectedFilename = IFH.getFileNameFromUri(context,uri);
                                Log.d(TAG,"selected filename: "+selectedFilename);

                                processSingleFile(uri);
                            }
                        }
                    }
                    // Runs on every result, including cancels, which then log the earlier
                    // selection.
                    for(String s:selectedFiles){
                        Log.d(TAG,"File info: \n"+s);
                    }
                }
        );
    }

    /**
     * Copies one picked file into the chat temp directory, renames it to its SHA-256 checksum plus
     * extension and adds a JSON file entry with that id and size to selectedFiles.
     */
    private void processSingleFile(Uri uri){
        // Making use of the uri, now copy this file into app's directory
        String selectedFilename = IFH.getFileNameFromUri(context,uri);
        // A name reported by the URI's provider may contain path parts, so only its last component
        // is kept.
        if(selectedFilename!=null){
            //keep only the last path component so the file stays inside the temp dir
            selectedFilename=new File(selectedFilename).getName();
            // Empty, "." or ".." would point at the directory itself or outside it, so such picks
            // are dropped without being added.
            if(selectedFilename.isEmpty()||selectedFilename.equals(".")||selectedFilename.equals("..")){
                Log.d(TAG,"unusable filename from uri: "+uri);
                return;
            }
        }
        Log.d(TAG,"selected filename: "+selectedFilename);
        IFH.saveFileFromUriToStorage(context,uri,ifh.internalStorageDir.getAbsolutePath()+"/"+ifh.DIR_CHAT_TEMP,selectedFilename);

        //calculate checksum, and size and ext of chosen file.
        String fileHash=selectedFilename;
        try {
            // On failure the id falls back to the original file name, so the file still gets sent
            // under that name.
            fileHash=ChecksumCalculator.calculateChecksumFileBase64x(new File(ifh.getInternalDirPath()+"/"+ifh.DIR_CHAT_TEMP+"/"+selectedFilename),"SHA-256");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String size= Long.toString(ifh.getFileSize(ifh.DIR_CHAT_TEMP,selectedFilename));
        String ext=IFH.getFileExtension(selectedFilename);

        //rename the file inside the temp dir to its checksum name.
        ifh.copyFile(ifh.internalStorageDir.getAbsolutePath()+"/"+ifh.DIR_CHAT_TEMP+"/"+selectedFilename,ifh.internalStorageDir.getAbsolutePath()+"/"+ifh.DIR_CHAT_TEMP+"/"+fileHash+"."+ext);
        // Copy then delete makes the rename, so only the checksum-named copy remains in the temp
        // directory.
        ifh.deleteFile(ifh.internalStorageDir.getAbsolutePath()+"/"+ifh.DIR_CHAT_TEMP+"/"+selectedFilename);

        //create fileresource string
        String fileJsonString="{\""+ CFSC.FILES_ID+"\":\""+fileHash+"."+ext+"\",\""+
                    CFSC.FILES_TYPE+"\":\"userFile\",\""+
                    CFSC.FILES_DESC+"\":\"file\",\""+
                    CFSC.FILES_SIZE+"\":\""+size+"\""+
                "}";
        // Picking the same file twice yields two equal entries, and each becomes its own message.
        selectedFiles.add(fileJsonString);
    }


    /**
     * Reports the back press as handled without acting on it; leaving the chat happens only
     * through the header's back button.
     */
    @Override
    public boolean onBackPressed() {
        Log.d(TAG,"back pressed in single chat!");
        return true;
    }
    /*
        it handles the back button pushed by user.
     */
    private void handleBackPressed(){
        // Stops and releases any voice preview before leaving, then swaps to the chats list.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(audioPlayer!=null){
                    audioPlayer.stop();
                    audioPlayer.release();
                }
                // The player field is not reset, so it still points to the released player if the
                // fragment is reused.
                openMultiple();
            }
        });
    }

    /**
     * Replaces this fragment in the shared container with the cached chats-list fragment; the
     * transaction is not added to the back stack.
     */
    public void openMultiple(){
        // Create a new fragment and add it to the stack
        if(fragment == null) {
            fragment = new MultipleChatsScrollFragment();
        }
        // Begin the transaction
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.UCFfragmentContainer, fragment);
        // Complete the changes added above
        ft.commit();
    }

    private void onNewChatArrival(String pubk){
        // Broadcasts for other peers are ignored, so only this chat's list is redrawn and the
        // received sound played.
        if(!pubk.isEmpty() && pubk.equals(userID)) {
            Log.d(TAG,"new message arrived for "+pubk);
            Sounds2.getInstance().playSound(getContext(),Sound2Type.MESSAGE_RECEIVED);
            createChatView();
        }
    }

    private void setUpBroadcastReceiver(){
        // LocalBroadcast gets an override that forwards the received value as the sender's public
        // key to onNewChatArrival.
        localBroadcastNewChatReceived=new LocalBroadcast(context) {
            @Override
            public void onReceiveInterface(String result, String message) {
                Log.d(TAG, ": NEW Chat Received! key="+result+" value="+message);
                onNewChatArrival(message);
            }
        };
        // The receiver is kept so unregisterLocalBroadcasts can remove it in onDestroyView.
        broadcastReceiverNewChatReceived=localBroadcastNewChatReceived.createLocalBroadcastReceiver("new_message","pubk");
    }

    private void unregisterLocalBroadcasts(){
        try{
            // An exception, for example when the fragment is already detached or the receiver was
            // never registered, is only printed, so teardown carries on.
            requireActivity().unregisterReceiver(broadcastReceiverNewChatReceived);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
