/*
 * Builds Android view trees in code for single-chat message bubbles: plain text, image, voice-note
 * and file messages. Each public builder nests a full-width horizontal row, a vertical body, a
 * rounded CardView and the content inside it. The isMine or isSelfMessage flag selects right or
 * left alignment, the neon blue or pink accent, and whether a profile picture comes first. Shared
 * private helpers build the avatar, the status row of time, delivery icon and extra info, the
 * scaled image with its caption, and the small info labels. Paths taken from message JSON are
 * checked with isInsideDir before any file is read.
 */
package com.telnotia.byteChat.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.R;
import com.telnotia.byteChat.audio.AudioPlayer;
import com.telnotia.byteChat.chat.chatFs.data.CFSC;
import com.telnotia.byteChat.file.FileTypeUtil;
import com.telnotia.byteChat.file.IFH;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.thumbnail.imageThumb.ImageThumbnail;
import com.telnotia.byteChat.utils.Animations;
import com.telnotia.byteChat.utils.DisplayUtils;
import com.telnotia.byteChat.utils.OtherUtils;
import com.telnotia.byteChat.utils.StringUtil;
import com.telnotia.byteChat.utils.TimeUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class SingleChatLayouts {
    /**
     * Shared by every builder: context creates every view and resolves resources, du converts dp
     * to pixels and supplies the screen size, and ifh supplies the internal storage directories
     * used to find voice notes and chat files.
     */
    Context context;
    DisplayUtils du;
    InternalFileHandler ifh;
    private static final String TAG = "SingleChatLayouts";
    /**
     * Both helpers are created once here, so every builder on this instance uses the same display
     * metrics and storage paths.
     */
    public SingleChatLayouts(Context context) {
        this.context = context;
        du = new DisplayUtils(context);
        ifh = new InternalFileHandler(context);
    }

    /**
     * Builds the avatar shown to the left of other users' text, voice and file bubbles. The card
     * and its image are sized in raw pixels rather than through du.dpToPx, so their on-screen size
     * changes with display density.
     */
    private CardView createMessageProfilePicView(String imagePath){
        CardView cv = new CardView(context);
        cv.setLayoutParams(new ViewGroup.LayoutParams(60,60));
        cv.setRadius(250);
        cv.setCardElevation(0);
        ImageView iv = new ImageView(context);
        iv.setLayoutParams(new ViewGroup.LayoutParams(63,63));
        // "default" shows the built-in person icon. Any other non-empty string is decoded as a
        // file path. An empty string leaves the image blank on a transparent card, so the slot
        // still takes its space and keeps bubbles from different senders aligned.
        if(imagePath.equals("default")){
            cv.setCardBackgroundColor(Color.parseColor("#eeeeee"));
            iv.setImageResource(R.drawable.baseline_person_24);
        } else if (!imagePath.equals("")) {
            cv.setCardBackgroundColor(Color.parseColor("#eeeeee"));
            iv.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        } else {
            cv.setCardBackgroundColor(Color.TRANSPARENT);
        }
        cv.addView(iv);
        return cv;
    }
    /**
     * Builds a text bubble containing the message text, a status row with the normalized time and
     * a delivery icon, and a hidden panel with sent, received and seen times. Tapping the row
     * shows or hides that panel. messageTime feeds the visible time, while the other three times
     * only feed the hidden panel.
     */
    public LinearLayout createTextMessageLayout(String messageText,String messageTime,String sentTime,String receiveTime,String seenTime,String messageStatus,boolean isMine,String imagePath){
        LinearLayout rootLL = new LinearLayout(context);
        rootLL.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        rootLL.setOrientation(LinearLayout.HORIZONTAL);
        rootLL.setPadding(du.dpToPx(10),du.dpToPx(0),du.dpToPx(10),du.dpToPx(0));

        LinearLayout bodyLayout = new LinearLayout(context);
        bodyLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        // Gravity on the body pushes the card to the right for own messages and to the left for
        // others, because the card itself only wraps its content.
        if(isMine){
            bodyLayout.setGravity(Gravity.RIGHT);
        } else {
            bodyLayout.setGravity(Gravity.LEFT);
        }
        bodyLayout.setOrientation(LinearLayout.VERTICAL);

        // The avatar is added before the body so it sits at the far left of the horizontal row.
        // Own messages get no avatar.
        if(!isMine) {
            rootLL.addView(createMessageProfilePicView(imagePath));
        }
        CardView cardView = new CardView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(du.dpToPx(5), du.dpToPx(2) , du.dpToPx(5),du.dpToPx(2));
        cardView.setLayoutParams(layoutParams);
        cardView.setCardBackgroundColor(Color.BLACK);

        // The outline shadow colour setters exist only from API 28 (P), so older devices keep the
        // default shadow colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if(isMine) {
                cardView.setOutlineAmbientShadowColor(context.getColor(R.color.neon_blue));
                cardView.setOutlineSpotShadowColor(context.getColor(R.color.neon_blue));
            } else {
                cardView.setOutlineAmbientShadowColor(context.getColor(R.color.neon_pink));
                cardView.setOutlineSpotShadowColor(context.getColor(R.color.neon_pink));
            }
        }

        cardView.setRadius(du.dpToPx(10));
        cardView.setPadding(du.dpToPx(5),du.dpToPx(5),du.dpToPx(5),du.dpToPx(5));

        LinearLayout cardContentLayout = new LinearLayout(context);
        cardContentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        if(isMine){
            cardContentLayout.setGravity(Gravity.RIGHT);
        } else {
            cardContentLayout.setGravity(Gravity.LEFT);
        }
        cardContentLayout.setOrientation(LinearLayout.VERTICAL);

        TextView chatTextView = new TextView(context);
        LinearLayout.LayoutParams chatViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        chatTextView.setLayoutParams(chatViewParams);
        // Capping the width at 300 dp makes long messages wrap inside the bubble instead of
        // stretching it to the screen edge.
        chatTextView.setMaxWidth(du.dpToPx(300));
        chatTextView.setPadding(du.dpToPx(15),du.dpToPx(5),du.dpToPx(15),du.dpToPx(0));
        chatTextView.setText(messageText);
        if(isMine) chatTextView.setTextColor(context.getColor(R.color.neon_blue));
        else chatTextView.setTextColor(context.getColor(R.color.neon_pink));
        // Emoji-only messages get a larger text size the shorter they are, measured in UTF-16
        // chars. Length 1 gives 192, length 2 gives 96, lengths 3 and 4 give 48, and 5 or more
        // give 24. A single emoji stored as a surrogate pair has length 2, so it lands on 96. All
        // other text uses 15.
        if(StringUtil.isOnlyEmojis(messageText)){
            if(messageText.length()<2){
                chatTextView.setTextSize(192);
            } else if (messageText.length() < 3) {
                chatTextView.setTextSize(96);
            } else if (messageText.length() < 5) {
                chatTextView.setTextSize(48);
            } else {
                chatTextView.setTextSize(24);
            }
        } else {
            chatTextView.setTextSize(15);
        }

        // Linkify scans the text that is already set, so this call has to follow setText. Setting
        // new text later would drop the links.
        Linkify.addLinks(chatTextView,Linkify.ALL);

        LinearLayout statusBar = new LinearLayout(context);
        statusBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        // The status bar is its own vertical container so that its right gravity keeps the time
        // and icon at the right edge of the card.
        statusBar.setGravity(Gravity.RIGHT);
        statusBar.setOrientation(LinearLayout.VERTICAL);
        LinearLayout statusBarUnder = new LinearLayout(context);
        statusBarUnder.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        statusBarUnder.setGravity(Gravity.CENTER);
        statusBarUnder.setOrientation(LinearLayout.HORIZONTAL);



        TextView chatTimeSent = new TextView(context);
        LinearLayout.LayoutParams chatTimeSentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        chatTimeSentParams.weight = 1;
        chatTimeSent.setLayoutParams(chatTimeSentParams);
        chatTimeSent.setMaxWidth(du.dpToPx(300));
        chatTimeSent.setTextSize(TypedValue.COMPLEX_UNIT_SP,9);
        chatTimeSent.setTextColor(ContextCompat.getColor(context, R.color.g_grey3));
        chatTimeSent.setPadding(du.dpToPx(9),du.dpToPx(2), 0, du.dpToPx(2));
        chatTimeSent.setFocusable(true);
        chatTimeSent.setText(TimeUtil.humanReadableNormalizedTime(context,messageTime));

        ImageView imageStat = new ImageView(context);
        LinearLayout.LayoutParams imageStatParams = new LinearLayout.LayoutParams(
                du.dpToPx(12),du.dpToPx(12)
        );
        imageStatParams.setMargins(du.dpToPx(5),0,du.dpToPx(9),0);
        imageStat.setLayoutParams(imageStatParams);

        // Only "queued", "sent", "received" and "seen" map to an icon, and "sent" and "received"
        // share the check mark. Any other status leaves the 12 dp slot empty but still reserves
        // its margins.
        if(messageStatus.equals("queued")){
            imageStat.setImageResource(R.drawable.baseline_watch_later_24_grey);
        } else if(messageStatus.equals("sent") || messageStatus.equals("received")){
            imageStat.setImageResource(R.drawable.baseline_check_24_grey);
        } else if (messageStatus.equals("seen")){
            imageStat.setImageResource(R.drawable.baseline_eye_24_grey);
        }

        // Children are attached from the inside out: time and icon into the row, the row into the
        // status bar, then the text above the status bar in the card.
        statusBarUnder.addView(chatTimeSent);
        statusBarUnder.addView(imageStat);
        statusBar.addView(statusBarUnder);
        cardContentLayout.addView(chatTextView);
        cardContentLayout.addView(statusBar);

        cardView.addView(cardContentLayout);

        bodyLayout.addView(cardView);

        // The detailed timestamp panel comes from XML, with a mirrored variant for own messages.
        // Both variants must contain TextViews with the ids sentTimeView, receiveTimeView and
        // seenTimeView, or the setText calls below fail.
        LayoutInflater li = LayoutInflater.from(context);
        View innerChatLayout = null;
        if (isMine)innerChatLayout = li.inflate(R.layout.single_chat_ts_right_layout,null);
        else innerChatLayout = li.inflate(R.layout.single_chat_ts_layout,null);
        TextView sentTimeView = (TextView) innerChatLayout.findViewById(R.id.sentTimeView);
        TextView receiveTimeView = (TextView) innerChatLayout.findViewById(R.id.receiveTimeView);
        TextView seenTimeView = (TextView) innerChatLayout.findViewById(R.id.seenTimeView);
        sentTimeView.setText(TimeUtil.humanReadableTimeSecondPrecision(sentTime));
        receiveTimeView.setText(TimeUtil.humanReadableTimeSecondPrecision(receiveTime));
        seenTimeView.setText(TimeUtil.humanReadableTimeSecondPrecision(seenTime));
        // The panel starts hidden, so a bubble first shows only the card until the user taps it.
        innerChatLayout.setVisibility(View.GONE);
        bodyLayout.addView(innerChatLayout);


        // The click listener sits on the whole row. It looks up chatTSView anywhere in the row's
        // view tree, so the inflated panel has to provide that id.
        rootLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout chatTSView = (LinearLayout) v.findViewById(R.id.chatTSView);
                // If the panel is visible, it is passed to fadeOutAnimation with GONE as the end
                // state. Otherwise the fade-in starts and the panel is marked VISIBLE at once, so
                // the next tap always takes the other branch.
                if(chatTSView.getVisibility() == View.VISIBLE){
                    Animations.fadeOutAnimation(chatTSView,View.GONE);
                } else {
                    Animations.fadeInAnimation(chatTSView);
                    chatTSView.setVisibility(View.VISIBLE);
                }
            }
        });
        // The body is added last so that, for other users, it follows the avatar added earlier.
        rootLL.addView(bodyLayout);
        return rootLL;
    }

    /**
     * Builds an image bubble containing the picture scaled to the card width, an optional caption,
     * and a status row with the file size, the pixel dimensions and a type icon. The image file is
     * decoded here for its dimensions and again inside createInnerImageAndCaption for display.
     */
    public LinearLayout imageMessageLayout(String imagePath,String messageText, boolean isMine){

        Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath);
        // The label reads height first, then width, so a 1920-wide, 1080-tall image shows
        // "1080x1920".
        // a missing or undecodable image has no size to show
        TextView imageDimensionView = createInfoTextView(imageBitmap == null ? "" : imageBitmap.getHeight()+"x"+imageBitmap.getWidth());
        ImageView imageType = createSmallIconView(R.drawable.baseline_video_label_24);
        // File.length() returns 0 for a file that does not exist, so a missing image still
        // produces a size label instead of an exception.
        TextView imageSizeView = createInfoTextView(OtherUtils.byteToReadableSize(new File(imagePath).length(),"1"));


        LinearLayout rootLL = new LinearLayout(context);
        rootLL.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        rootLL.setOrientation(LinearLayout.HORIZONTAL);
        rootLL.setGravity(Gravity.LEFT);
        rootLL.setPadding(du.dpToPx(10),du.dpToPx(0),du.dpToPx(10),du.dpToPx(0));

        LinearLayout bodyLayout = new LinearLayout(context);
        bodyLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        // Only own messages get right gravity. Otherwise the body keeps the row's left gravity.
        if(isMine){
            bodyLayout.setGravity(Gravity.RIGHT);
        }
        bodyLayout.setOrientation(LinearLayout.VERTICAL);

        CardView cardView = new CardView(context);
        // The card width is 80% of the shorter screen side, so it is the same in both
        // orientations. On a 1080 by 2340 screen, min(864, 1872) gives 864 pixels, and the
        // landscape case gives the same.
        int cardWidth = (int) (du.screenWidthPx * 0.80);
        int cardHeight = (int) (du.screenHeightPx * 0.80);
        cardWidth = Integer.min(cardWidth, cardHeight);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                cardWidth, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(du.dpToPx(5), du.dpToPx(5), du.dpToPx(5), du.dpToPx(5));
        cardView.setLayoutParams(layoutParams);
        cardView.setCardBackgroundColor(Color.WHITE);
        cardView.setRadius(du.dpToPx(10));

        LinearLayout cardContentLayout = new LinearLayout(context);
        cardContentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        cardContentLayout.setOrientation(LinearLayout.VERTICAL);
        cardContentLayout.setGravity(Gravity.LEFT);

        // The picture with its caption goes first, then the status row, so the row sits under the
        // image inside the white card.
        LinearLayout innerIL = createInnerImageAndCaption(imagePath,messageText);
        // The info views are passed in the order size, dimensions, type icon. createTimestampView
        // reverses that order for own messages.
        LinearLayout statusBar = createTimestampView(isMine, new View[]{imageSizeView,imageDimensionView,imageType},"queued");

        cardContentLayout.addView(innerIL);
        cardContentLayout.addView(statusBar);
        cardView.addView(cardContentLayout);
        bodyLayout.addView(cardView);
        rootLL.addView(bodyLayout);
        return rootLL;
    }

    /**
     * Builds the status row shared by image, voice and file bubbles, holding extra info views plus
     * a time label and a delivery icon. It mirrors the layout by side, so the icon always sits on
     * the outer edge and the extra info on the inner edge. Each view in vArray is attached to the
     * returned row and must have no parent yet.
     */
    private LinearLayout createTimestampView(boolean isSelfMessage,View[] vArray,String messageStatus){
        LinearLayout statusBar = new LinearLayout(context);
        statusBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT

        ));
        statusBar.setOrientation(LinearLayout.VERTICAL);
        statusBar.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout statusBarUnder = new LinearLayout(context);
        LinearLayout.LayoutParams sbuLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The row only wraps its content, so this layout gravity decides whether it hugs the right
        // or the left side of the full-width status bar.
        if (isSelfMessage){
            sbuLP.gravity = Gravity.END | Gravity.RIGHT;
        } else {
            sbuLP.gravity = Gravity.START | Gravity.LEFT;
        }
        statusBarUnder.setLayoutParams(sbuLP);
        statusBarUnder.setOrientation(LinearLayout.HORIZONTAL);
        statusBarUnder.setGravity(Gravity.CENTER_VERTICAL);

        TextView timeView = new TextView(context);
        LinearLayout.LayoutParams timeViewLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        );
        // The 9 dp gap goes on the side of the time that faces the extra info: the left side for
        // own messages and the right side for others.
        timeViewLP.setMargins(
                isSelfMessage?du.dpToPx(9):0,
                du.dpToPx(2),
                isSelfMessage?0:du.dpToPx(9),
                du.dpToPx(2)
        );
        timeView.setLayoutParams(timeViewLP);
        timeView.setMaxWidth(du.dpToPx(200));
        timeView.setTextSize(9);
        timeView.setTextColor(context.getResources().getColor(R.color.g_grey9));
        timeView.setFocusable(true);
        timeView.setText("2:34AM 23Jan 2024");

        ImageView statusIcon = new ImageView(context);
        LinearLayout.LayoutParams imageStatParams = new LinearLayout.LayoutParams(
                du.dpToPx(12),du.dpToPx(12)
        );
        imageStatParams.setMargins(du.dpToPx(5),0,du.dpToPx(9),0);
        statusIcon.setLayoutParams(imageStatParams);

        // Same icon mapping as the text bubble. Unknown status strings leave the icon empty.
        if(messageStatus.equals("queued")){
            statusIcon.setImageResource(R.drawable.baseline_watch_later_24_grey);
        } else if(messageStatus.equals("sent") || messageStatus.equals("received")){
            statusIcon.setImageResource(R.drawable.baseline_check_24_grey);
        } else if (messageStatus.equals("seen")){
            statusIcon.setImageResource(R.drawable.baseline_eye_24_grey);
        }
        // The order is mirrored. For extras {size, dims, type}, own messages read type, dims,
        // size, time, icon from left to right, and other messages read icon, time, size, dims,
        // type.
        if(isSelfMessage){
            for (int i = vArray.length-1; i>=0; i--) {
                statusBarUnder.addView(vArray[i]);
            }
            statusBarUnder.addView(timeView);
            statusBarUnder.addView(statusIcon);
        } else {
            statusBarUnder.addView(statusIcon);
            statusBarUnder.addView(timeView);
            for (int i = 0; i < vArray.length; i++) {
                statusBarUnder.addView(vArray[i]);
            }
        }
        statusBar.addView(statusBarUnder);
        return statusBar;
    }

    /**
     * Returns a vertical block with the decoded image inside a flat white card, followed by a bold
     * caption when messageText is non-empty. The image box always takes the computed card width,
     * and its height is scaled from the bitmap.
     */
    private LinearLayout createInnerImageAndCaption(String imagePath, String messageText){
        LinearLayout rootIL = new LinearLayout(context);
        rootIL.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        rootIL.setOrientation(LinearLayout.VERTICAL);
        rootIL.setGravity(Gravity.CENTER_HORIZONTAL);


        CardView innerCardView = new CardView(context);
        LinearLayout.LayoutParams innerCardViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        innerCardViewParams.setMargins(du.dpToPx(5), du.dpToPx(5), du.dpToPx(5), du.dpToPx(5));
        innerCardView.setLayoutParams(innerCardViewParams);
        innerCardView.setCardBackgroundColor(Color.WHITE);
        innerCardView.setCardElevation(0); // No elevation for image
        innerCardView.setRadius(du.dpToPx(3));

        ImageView imageView = new ImageView(context);
        // The width is 80% of the shorter screen side, the same as the outer image card, minus 10
        // dp, so the inner card and its 5 dp margins fit inside it.
        int imgScreenWidth = (int) (Math.min(du.screenWidthPx, du.screenHeightPx) * 0.8) - du.dpToPx(10);
        Bitmap int_pic = null;
        int h = 0,w = 0;
        // When decodeFile returns null, getHeight throws inside this try. h and w then stay 0, no
        // bitmap is set, and the box below ends up with zero height.
        try {
            int_pic = BitmapFactory.decodeFile(imagePath);
            h = int_pic.getHeight();
            w = int_pic.getWidth();
            imageView.setImageBitmap(int_pic);
        } catch (Exception e){
            e.printStackTrace();
        }
        // An image wider than the box is scaled down with its aspect ratio kept. For example, a
        // 2000 by 1500 image in an 800 pixel box gets a height of 1500 × 800 / 2000 = 600. A
        // narrower image keeps its own height, while the box still uses the full width.
        int resW = imgScreenWidth;
        int resH = 0;
        if(resW < w) {
            resH = (int) (h * ((double) resW / w));
        } else {
            resH = h;
        }
        Log.d(TAG,"imgH:"+h+" imgW:"+w+" scrW:"+resW+" layH:"+resH);

        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(resW, resH);
        imageView.setLayoutParams(imageViewParams);

        innerCardView.addView(imageView);

        // Set caption
        TextView titleView = null;
        if(!messageText.equals("")) {
            titleView = new TextView(context);
            LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleView.setLayoutParams(titleViewParams);
            titleView.setMaxWidth(du.dpToPx(300));
            titleView.setTextSize(12);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setText(messageText);
        }

        rootIL.addView(innerCardView);
        if(!messageText.equals("")) rootIL.addView(titleView);
        return rootIL;
    }
    /**
     * Builds a voice-note bubble with a round play button, a horizontal progress bar and a status
     * row with size, duration and label. jsonString must hold the file id under CFSC.FILES_ID and
     * the byte count under "size". The file is looked up in the DIR_OTHERS folder of internal
     * storage.
     */
    public LinearLayout createVoiceNoteLayout(boolean isSelfMessage,String jsonString,String messageStatus,String imagePath){
        Log.d(TAG,"voiceFileJson::"+jsonString);
        String fileName = "";
        String fileSize = "unknown";
        try {
            JSONObject jo = new JSONObject(jsonString);
            // A parsing failure anywhere in this block skips the remaining steps. For example, a
            // missing id also leaves fileSize at "unknown", even when "size" is present.
            String othersDir = ifh.internalStorageDir.getAbsolutePath()
                    + "/" + ifh.DIR_OTHERS;
            String vnPath = othersDir + "/" + jo.getString(CFSC.FILES_ID);
            // fileName is set only when the resolved path lies strictly inside the others
            // directory. An id containing ".." that climbs out of it, or an empty id that resolves
            // to the directory itself, leaves fileName empty for the player.
            if (isInsideDir(new File(othersDir), new File(vnPath))) {
                fileName = vnPath;
            }
            // "size" is read as a string and parsed to a long. A non-numeric value throws here and
            // keeps "unknown".
            fileSize = OtherUtils.byteToReadableSize(Long.parseLong(jo.getString("size")),"1");
        } catch (Exception e){e.printStackTrace();}
        LinearLayout rootLL = new LinearLayout(context);
        rootLL.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        rootLL.setOrientation(LinearLayout.HORIZONTAL);
        rootLL.setPadding(du.dpToPx(10),du.dpToPx(0),du.dpToPx(10),du.dpToPx(0));

        if(!isSelfMessage) {
            rootLL.addView(createMessageProfilePicView(imagePath));
        }

        LinearLayout bodyLayout = new LinearLayout(context);
        bodyLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        bodyLayout.setOrientation(LinearLayout.VERTICAL);
        if(isSelfMessage){
            bodyLayout.setGravity(Gravity.END);
        } else {
            bodyLayout.setGravity(Gravity.START);
        }

        CardView cardView = new CardView(context);
        // The card is 70% of the shorter screen side, for example 756 pixels when that side is
        // 1080.
        int cardWidth = (int) (Integer.min(du.screenWidthPx, du.screenHeightPx) * 0.70);

        LinearLayout.LayoutParams cvParams = new LinearLayout.LayoutParams(
                cardWidth,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cvParams.setMargins(du.dpToPx(5),du.dpToPx(5),du.dpToPx(5),du.dpToPx(5));
        cardView.setLayoutParams(cvParams);
        cardView.setCardBackgroundColor(context.getColor(R.color.black));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if(isSelfMessage){
            cardView.setOutlineAmbientShadowColor(context.getColor(R.color.neon_blue));
            cardView.setOutlineSpotShadowColor(context.getColor(R.color.neon_blue));
            }
            else{
                cardView.setOutlineAmbientShadowColor(context.getColor(R.color.neon_pink));
                cardView.setOutlineSpotShadowColor(context.getColor(R.color.neon_pink));
            }
        }
        cardView.setRadius(du.dpToPx(10));

        LinearLayout cvL = new LinearLayout(context);
        cvL.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        cvL.setOrientation(LinearLayout.VERTICAL);
        // layout with play pause ProgressBar
        LinearLayout hl = new LinearLayout(context);
        hl.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        hl.setOrientation(LinearLayout.HORIZONTAL);
        hl.setGravity(Gravity.CENTER_VERTICAL);
        hl.setPadding(du.dpToPx(10),du.dpToPx(3),du.dpToPx(10),du.dpToPx(3));

        // A 30 dp card with a 15 dp corner radius, half its side, makes the play button round.
        CardView playCV = new CardView(context);
        LinearLayout.LayoutParams playCVParams = new LinearLayout.LayoutParams(
                du.dpToPx(30),
                du.dpToPx(30)
        );
        playCVParams.setMargins(du.dpToPx(5),du.dpToPx(5),du.dpToPx(5),du.dpToPx(5));
        playCV.setLayoutParams(playCVParams);
        playCV.setCardBackgroundColor(context.getColor(R.color.g_grey3));
        playCV.setRadius(du.dpToPx(15));

        ImageView playIcon = new ImageView(context);
        playIcon.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        playIcon.setImageResource(R.drawable.baseline_play_arrow_24);

        playCV.addView(playIcon);

        // The horizontal style has to be passed as the defStyleAttr at construction time. Its zero
        // width with weight 1 lets it fill whatever row width the play button leaves.
        ProgressBar seekBar = new ProgressBar(
                context,null,
                android.R.attr.progressBarStyleHorizontal
        );
        LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(
                0, du.dpToPx(8),1
        );
        seekBarParams.setMargins(0,0,du.dpToPx(10),0);
        seekBar.setLayoutParams(seekBarParams);
        // A maximum of 1000 lets progress be set in steps of a tenth of a percent.
        seekBar.setMax(1000);
        seekBar.setProgress(0);
        seekBar.setProgressDrawable(context.getDrawable(R.drawable.custom_progress_bar));


        TextView fileSizeView = new TextView(context);
        LinearLayout.LayoutParams fileSizeViewParams= new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        );
        fileSizeViewParams.setMargins(du.dpToPx(4),du.dpToPx(2),du.dpToPx(4),du.dpToPx(2));
        fileSizeView.setLayoutParams(fileSizeViewParams);
        fileSizeView.setMaxWidth(du.dpToPx(200));
        fileSizeView.setTextSize(9);
        fileSizeView.setTextColor(context.getColor(R.color.g_grey));
        fileSizeView.setText(fileSize);

        TextView timeFormateView = new TextView(context);
        LinearLayout.LayoutParams timeFormateViewParams= new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        );
        timeFormateViewParams.setMargins(du.dpToPx(4),du.dpToPx(2),du.dpToPx(4),du.dpToPx(2));
        timeFormateView.setLayoutParams(timeFormateViewParams);
        timeFormateView.setMaxWidth(du.dpToPx(200));
        timeFormateView.setTextSize(9);
        timeFormateView.setTextColor(context.getColor(R.color.g_grey));
        timeFormateView.setText("00:23");

        TextView vnLabelView = new TextView(context);
        LinearLayout.LayoutParams vnLabelViewParams= new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        );
        vnLabelViewParams.setMargins(du.dpToPx(4),du.dpToPx(2),du.dpToPx(4),du.dpToPx(2));
        vnLabelView.setLayoutParams(vnLabelViewParams);
        vnLabelView.setMaxWidth(du.dpToPx(200));
        vnLabelView.setTextSize(9);
        vnLabelView.setTextColor(context.getColor(R.color.g_grey));
        vnLabelView.setText("Recorded Audio");

        // Size, duration and label go to the status row in that order, and are mirrored by side as
        // in the other bubbles.
        LinearLayout statusBar = createTimestampView(isSelfMessage,
                new View[]{fileSizeView,timeFormateView ,vnLabelView}, messageStatus);
        // The player receives the checked file path, which is empty when lookup failed, together
        // with the play icon and the progress bar built above. The bubble does not keep any other
        // reference to it.
        AudioPlayer vnPlayer = new AudioPlayer(context,fileName,
                playIcon,seekBar
        );

        // Only the play button and the progress bar go in the top row. The status row goes below
        // it in the card's vertical layout.
        hl.addView(playCV);
        hl.addView(seekBar);

        cvL.addView(hl);
        cvL.addView(statusBar);
        cardView.addView(cvL);
        bodyLayout.addView(cardView);
        rootLL.addView(bodyLayout);
        return rootLL;
    }

    /**
     * Builds a file bubble with a file icon and a shortened name, an optional image preview for
     * image files in the chat temp directory, and a status row with size, type and description.
     * jsonString supplies the id, which is used as the file name, plus the byte count and the
     * description.
     */
    public LinearLayout createFileChatLayout(boolean isSelfMessage,String jsonString,String messageStatus,String imagePath){
        Log.d(TAG, CFSC.TRAIL_F,"isMine:"+isSelfMessage+" FileJson::"+jsonString);
        String fileName = "";
        String fileSizeString = "unknown";
        String fileTypeString = "";
        String fileDescription = "";
        // The fields are read in order: name, size, type, description. If one fails, the later
        // ones keep their defaults. A missing description still keeps the name, size and type
        // already read.
        try {
            JSONObject jo = new JSONObject(jsonString);
            fileName = jo.getString(CFSC.FILES_ID);
            fileSizeString = OtherUtils.byteToReadableSize(Long.parseLong(jo.getString("size")),"1");
            fileTypeString = IFH.filenameToFileType(fileName);
            fileDescription = jo.getString(CFSC.FILES_DESC);
        } catch (Exception e){e.printStackTrace();}
        Log.d(TAG, CFSC.TRAIL_F,"json values: fname: "+fileName+" filesize:"+fileSizeString+" filetype:"+fileTypeString+" fileDesc:"+fileDescription);
        // Names longer than 24 chars keep their first and last 12, so the extension stays visible.
        // "quarterly_financial_report_final.pdf" (36 chars) becomes "quarterly_fi..rt_final.pdf".
        String displayFileName = fileName.length() > 24
                ? fileName.substring(0,12)+".."+fileName.substring(fileName.length()-12)
                : fileName;
        // Descriptions longer than 12 chars are cut to 12 plus "..", which keeps the small status
        // label short.
        if(fileDescription.length() > 12) {
            fileDescription = fileDescription.substring(0,12) + "..";
        }
        LinearLayout rootLL = new LinearLayout(context);
        rootLL.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        rootLL.setOrientation(LinearLayout.HORIZONTAL);
        rootLL.setPadding(du.dpToPx(10),du.dpToPx(0),du.dpToPx(10),du.dpToPx(0));

        if(!isSelfMessage) {
            rootLL.addView(createMessageProfilePicView(imagePath));
        }

        LinearLayout bodyLayout = new LinearLayout(context);
        bodyLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        bodyLayout.setOrientation(LinearLayout.VERTICAL);
        if(isSelfMessage){
            bodyLayout.setGravity(Gravity.END);
        } else {
            bodyLayout.setGravity(Gravity.START);
        }

        CardView cardView = new CardView(context);
        // The card uses the same 70% of the shorter screen side as the voice-note card.
        int cardWidth = (int) (Integer.min(du.screenWidthPx, du.screenHeightPx) * 0.70);

        LinearLayout.LayoutParams cvParams = new LinearLayout.LayoutParams(
                cardWidth,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cvParams.setMargins(du.dpToPx(5),du.dpToPx(5),du.dpToPx(5),du.dpToPx(5));
        cardView.setLayoutParams(cvParams);
        cardView.setCardBackgroundColor(context.getResources().getColor(R.color.black));
        cardView.setRadius(du.dpToPx(10));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if(isSelfMessage){
                cardView.setOutlineAmbientShadowColor(context.getColor(R.color.neon_blue));
                cardView.setOutlineSpotShadowColor(context.getColor(R.color.neon_blue));
            }
            else{
                cardView.setOutlineAmbientShadowColor(context.getColor(R.color.neon_pink));
                cardView.setOutlineSpotShadowColor(context.getColor(R.color.neon_pink));
            }
        }

        LinearLayout cvL = new LinearLayout(context);
        cvL.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        cvL.setOrientation(LinearLayout.VERTICAL);
        // layout with file icon and file name
        LinearLayout hl = new LinearLayout(context);
        hl.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        hl.setOrientation(LinearLayout.HORIZONTAL);
        hl.setGravity(Gravity.CENTER_VERTICAL);
        hl.setPadding(du.dpToPx(10),du.dpToPx(3),du.dpToPx(10),du.dpToPx(3));

        ImageView fileIconView = new ImageView(context);
        LinearLayout.LayoutParams fileIconViewparams = new LinearLayout.LayoutParams(
                du.dpToPx(21),du.dpToPx(21)
        );
        // A 3 dp margin on every side of the 21 dp icon.
        int m = OtherUtils.dpToPx(context,3);
        fileIconViewparams.setMargins(m,m,m,m);
        fileIconView.setLayoutParams(fileIconViewparams);
        fileIconView.setImageResource(R.drawable.baseline_file_24);

        // With weight 1, the name takes the row width left after the icon.
        TextView fileNameView = new TextView(context);
        LinearLayout.LayoutParams fileNameViewparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        );
        fileNameViewparams.setMargins(du.dpToPx(4),du.dpToPx(2),du.dpToPx(4),du.dpToPx(2));
        fileNameView.setLayoutParams(fileNameViewparams);
        fileNameView.setMaxWidth(du.dpToPx(400));
        fileNameView.setTextColor(context.getColor(R.color.g_grey9));
        fileNameView.setText(displayFileName);


        TextView filesizeView = new TextView(context);
        LinearLayout.LayoutParams filesizeViewParams= new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        );
        filesizeViewParams.setMargins(du.dpToPx(4),du.dpToPx(2),du.dpToPx(4),du.dpToPx(2));
        filesizeView.setLayoutParams(filesizeViewParams);
        filesizeView.setMaxWidth(du.dpToPx(200));
        filesizeView.setTextSize(9);
        filesizeView.setTextColor(context.getColor(R.color.g_grey9));
        filesizeView.setText(fileSizeString);

        TextView filetypeView = new TextView(context);
        LinearLayout.LayoutParams filetypeViewParams= new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        );
        filetypeViewParams.setMargins(du.dpToPx(4),du.dpToPx(2),du.dpToPx(4),du.dpToPx(2));
        filetypeView.setLayoutParams(filetypeViewParams);
        filetypeView.setMaxWidth(du.dpToPx(200));
        filetypeView.setTextSize(9);
        filetypeView.setTextColor(context.getColor(R.color.g_grey9));
        filetypeView.setText(fileTypeString);

        TextView descView = new TextView(context);
        LinearLayout.LayoutParams descViewParams= new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        );
        descViewParams.setMargins(du.dpToPx(4),du.dpToPx(2),du.dpToPx(4),du.dpToPx(2));
        descView.setLayoutParams(descViewParams);
        descView.setMaxWidth(du.dpToPx(200));
        descView.setTextSize(9);
        descView.setTextColor(context.getColor(R.color.g_grey9));
        descView.setText(fileDescription);

        // The status row is built here but added only after the optional preview, so it always
        // ends up at the bottom of the card.
        LinearLayout statusBar = createTimestampView(isSelfMessage,
                new View[]{filesizeView,filetypeView ,descView}, messageStatus);
        hl.addView(fileIconView);
        hl.addView(fileNameView);
        cvL.addView(hl);
        Log.d(TAG, CFSC.TRAIL_F,"file type: "+FileTypeUtil.extensionToType(FileTypeUtil.filenameToExt(fileName)) +" ext:"+FileTypeUtil.filenameToExt(fileName));
        // A preview is attempted only when the extension maps to "Image". The file is read from
        // the chat temp directory under the same name the bubble shows.
        if(FileTypeUtil.extensionToType(FileTypeUtil.filenameToExt(fileName)).equals("Image")) {
            String chatTempDir = ifh.getInternalDirPath()+"/"+ifh.DIR_CHAT_TEMP;
            String fileToLoad = chatTempDir+"/"+fileName;
            // The containment check blocks names that resolve outside the chat temp directory.
            // Those, like files that fail to decode, give a null bitmap and no preview.
            Bitmap b = isInsideDir(new File(chatTempDir), new File(fileToLoad))
                    ? BitmapFactory.decodeFile(fileToLoad)
                    : null;
            Log.d(TAG, CFSC.TRAIL_F," imgBitmap is null:"+(b==null));
            if(b != null) {
                int imgWidth = b.getWidth();
                int imgHeight = b.getHeight();

                CardView imageCardView = new CardView(context);
                // The preview card is 66% of the shorter screen side, a little narrower than the
                // 70% outer card so it fits inside it with margins.
                int imgCVWidth = (int) (Integer.min(du.screenWidthPx, du.screenHeightPx) * 0.66);

                LinearLayout.LayoutParams cvParams2 = new LinearLayout.LayoutParams(
                        imgCVWidth, LinearLayout.LayoutParams.WRAP_CONTENT
                );
                cvParams2.setMargins(du.dpToPx(5), du.dpToPx(5), du.dpToPx(5), du.dpToPx(5));
                cvParams2.gravity = Gravity.CENTER_HORIZONTAL;
                imageCardView.setLayoutParams(cvParams2);
                imageCardView.setCardBackgroundColor(context.getResources().getColor(R.color.white));
                imageCardView.setRadius(du.dpToPx(10));

                ImageView imageView = new ImageView(context);
                // The height keeps the bitmap's aspect ratio at the card width. On a 1080 pixel
                // short side the width is 712, so a 4000 by 3000 image gets (712 / 4000) × 3000 =
                // 534 pixels.
                LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(imgCVWidth, (int) (((float) imgCVWidth / imgWidth) * imgHeight));
                imageView.setLayoutParams(imageViewParams);
                // The bitmap decoded above is used only for its dimensions. The displayed picture
                // is set by ImageThumbnail from the same directory and file name.
                ImageThumbnail it = new ImageThumbnail();
                it.setThumbnail(ifh, imageView, ifh.DIR_CHAT_TEMP, fileName);
                imageCardView.addView(imageView);
                cvL.addView(imageCardView);
            }
        }
        cvL.addView(statusBar);


        cardView.addView(cvL);
        bodyLayout.addView(cardView);
        rootLL.addView(bodyLayout);
        return rootLL;
    }
    /**
     * Resolves both paths canonically, which removes "." and ".." and follows symbolic links, and
     * accepts the target only if it lies below baseDir. A path that cannot be resolved yields
     * false.
     */
    private static boolean isInsideDir(File baseDir, File target){
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // Appending the separator makes a sibling such as "others2/x" fail against the base
            // "others". It also rejects a target that is the base directory itself.
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e){
            return false;
        }
    }
    /**
     * Returns a 12 dp square icon with 2 dp side margins, sized to match the 9 sp info text in
     * status rows.
     */
    private ImageView createSmallIconView(int resourceId){
        ImageView view = new ImageView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                du.dpToPx(12), du.dpToPx(12)
        );
        params.setMargins(du.dpToPx(2), 0, du.dpToPx(2), 0);
        view.setLayoutParams(params);
        view.setImageResource(resourceId);
        return view;
    }
    /**
     * Returns a small grey 9 sp label with weight 1 and 4 by 2 dp margins, used for the image
     * bubble's size and dimension entries in the status row.
     */
    private TextView createInfoTextView(String text){
        TextView view = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        );
        params.setMargins(du.dpToPx(4), du.dpToPx(2), du.dpToPx(4), du.dpToPx(2));
        view.setLayoutParams(params);
        view.setTextSize(9);
        view.setTextColor(context.getColor(R.color.g_grey));
        view.setText(text);
        return view;
    }
}
