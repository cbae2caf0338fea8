/*
 * Shows the known channels as two scrollable lists, recently seen and older, where tapping a card
 * opens that chat on its own. onCreateView inflates the layout, creates the Profile and file
 * handler, and fills both lists once from ChannelInfoDBShim. Each row is a CardView built in code
 * by createChatProfilesScrollItem, holding a logo, a name, a shortened user id and an optional
 * sign badge. Its click replaces the parent's UCFfragmentContainer with a SingleChatFragment.
 */
package com.telnotia.byteChat.chat.components;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.R;
import com.telnotia.byteChat.chat.channelInfoDB.ChannelInfo;
import com.telnotia.byteChat.chat.channelInfoDB.ChannelInfoDBShim;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.socketComm.SocketServerService;
import com.telnotia.byteChat.utils.OtherUtils;
import com.telnotia.byteChat.utils.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every view is built in code and the lists are filled only in onCreateView, so the data shown is
 * what the database held when the view was created.
 */
public class MultipleChatsScrollFragment extends Fragment {
    String TAG = "UCF-MCF";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Set from the inflated view in onCreateView; createChatProfilesScrollItem uses it, profile
     * and ifh for every row, so rows cannot be built before that.
     */
    Context context = null;
    LinearLayout scrollLinOn,scrollLinOld;
    FragmentManager fragmentManager;

    InternalFileHandler ifh;

    private String mParam1;
    private String mParam2;

    Fragment fragment = null;
    private Profile profile;

    public MultipleChatsScrollFragment() {
        // Required empty public constructor
    }


    /**
     * Puts the two strings in the fragment's arguments bundle, which the framework keeps across
     * recreation; onCreate reads them back into mParam1 and mParam2.
     */
    public static MultipleChatsScrollFragment newInstance(String param1, String param2) {
        MultipleChatsScrollFragment fragment = new MultipleChatsScrollFragment();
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
        }
    }

    /**
     * context, fragmentManager, profile and ifh are all assigned before setAllChatList runs,
     * because building each card and its click handler needs them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_multiple_chats_scroll, container, false);
        context = v.getContext();
        fragmentManager = getParentFragmentManager();
        profile = new Profile(context);

        ifh = new InternalFileHandler(context);
        scrollLinOn = v.findViewById(R.id.UCFMCScrollLinLayOnline);
        scrollLinOld = v.findViewById(R.id.UCFMCScrollLinLayOld);
        setAllChatList(scrollLinOn, scrollLinOld);
        return v;
    }

    /**
     * Both containers are cleared first so a second call does not duplicate cards. The shim
     * returns public keys ordered by last seen, and each key's stored channel JSON supplies pubk,
     * name and logo; if one of these is missing, it and the fields read after it stay empty.
     * sign_status is never set here, so no sign badge is drawn.
     */
    private void setAllChatList(LinearLayout scrollLinOn,LinearLayout scrollLinOld){
        scrollLinOn.removeAllViews();
        scrollLinOld.removeAllViews();

        ChannelInfoDBShim shim = new ChannelInfoDBShim(context);
        ArrayList<String> pubKsByOnLine = shim.getUserIdsSortedByLastSeen(true);
        Long currentTimeStamp = TimeUtil.getTimeStampMillis();
        for (String pubK : pubKsByOnLine) {
            ChannelInfo channelInfo = shim.getChannelInfo(pubK);
            Long lastOnlineTS = Long.parseLong(channelInfo.getLastOnlineTs());
            JSONObject channelInfoJSON = channelInfo.getChannelInfo();
            String channelPubK = "";
            String name = "";
            String logo = "";
            String sign_status = "";
            try{
                channelPubK = channelInfoJSON.getString("pubk");
                name = channelInfoJSON.getString("name");
                logo = channelInfoJSON.getString("logo");
            }
            catch (Exception e){
                e.printStackTrace();
            }

                // Timestamps are in milliseconds, so 600000 is ten minutes. Example: with current
                // time 1000000, a last-seen of 399999 goes to the old list, while 400000 stays
                // online.
                if (lastOnlineTS < (currentTimeStamp - 600000)) {
                    createChatProfilesScrollItem(channelPubK, name, logo, sign_status, scrollLinOld);
                } else {
                    createChatProfilesScrollItem(channelPubK, name, logo, sign_status, scrollLinOn);
                }

        }
    }
    /**
     * Reads the socket server's connected peers from a comma-separated string; empty pieces are
     * dropped, and duplicates collapse into one map key. Every key is stored as true, so each peer
     * lands in the online list, shown with its key as both id and name and with no logo.
     */
    private void setAllChatList_old(LinearLayout scrollLinOn,LinearLayout scrollLinOld){
        Map<String, Boolean> connected_peers = new HashMap<>();
        scrollLinOn.removeAllViews();
        scrollLinOld.removeAllViews();
        String str = SocketServerService.connected_clients.getAllConnectedPeers();
        String[] strings = str.split(",");
        Log.d(TAG, "str:"+str);
        for (String string : strings) {
             if (!string.isEmpty()){
                 Log.d(TAG, "connected_peers:"+string);
                 connected_peers.put(string, true);
            }
        }

        for (String pubk : connected_peers.keySet()) {
            if (connected_peers.get(pubk)){
                createChatProfilesScrollItem(pubk,pubk,"","",scrollLinOn);
            }
            else{
                createChatProfilesScrollItem(pubk,pubk,"","",scrollLinOld);
            }
        }

    }

    /**
     * Replaces whatever the parent fragment manager shows in UCFfragmentContainer with a new
     * SingleChatFragment for this id; the transaction is not added to the back stack.
     */
    public void openSingle(String userID){
        fragment = new SingleChatFragment(userID);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.UCFfragmentContainer, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Builds one tree of views: the main card holds a horizontal row, and the row holds a logo
     * card, a column with the name and id, and an optional sign badge. The finished card is
     * appended to mainLinearLayout. A userID equal to the base64x form of the stored public key is
     * treated as self: " (Self) " is added to the name and the badge is left out.
     */
    public void createChatProfilesScrollItem(String userID, String name, String logo, String sign_status, LinearLayout mainLinearLayout) {
        String displayName = name;
        if (userID.equals(CryptoUtils.byteArrayToBase64x(profile.getPublicFromStorage()))){
            // self check
            displayName = name + " (Self) ";
        }

        // Main CardView
        final CardView mainCardView = new CardView(context);
        LinearLayout.LayoutParams mainCardViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // These margins are raw pixels, while the logo margins below are converted from dp with
        // OtherUtils.dpToPx.
        mainCardViewParams.setMargins(20, 5, 20, 5);
        mainCardView.setLayoutParams(mainCardViewParams);
        mainCardView.setCardBackgroundColor(getResources().getColor(R.color.black, null));
        mainCardView.setRadius(getResources().getDimensionPixelSize(R.dimen.sc_card_corner_radius));
        mainCardView.setClickable(true); // Make the CardView clickable

        // Horizontal LinearLayout
        LinearLayout horizontalLinearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams horizontalLinearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        horizontalLinearLayout.setLayoutParams(horizontalLinearLayoutParams);
        horizontalLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
        horizontalLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLinearLayout.setPadding(
                getResources().getDimensionPixelSize(R.dimen.card_padding_horizontal),
                getResources().getDimensionPixelSize(R.dimen.card_padding_vertical),
                getResources().getDimensionPixelSize(R.dimen.card_padding_horizontal),
                getResources().getDimensionPixelSize(R.dimen.card_padding_vertical)
        );

        // Logo ImageView
        CardView logoCardView = new CardView(context);
        LinearLayout.LayoutParams logoCardViewParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.logo_size),
                getResources().getDimensionPixelSize(R.dimen.logo_size)
        );

        logoCardViewParams.setMargins(
                OtherUtils.dpToPx(context,3),
                OtherUtils.dpToPx(context,3),
                OtherUtils.dpToPx(context,15),
                OtherUtils.dpToPx(context,3));
        logoCardView.setLayoutParams(logoCardViewParams);
        logoCardView.setCardBackgroundColor(Color.WHITE);
        logoCardView.setRadius(getResources().getDimensionPixelSize(R.dimen.logo_corner_radius));

        ImageView logoImageView = new ImageView(context);
        LinearLayout.LayoutParams logoImageViewParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.logo_size),
                getResources().getDimensionPixelSize(R.dimen.logo_size)
        );
        logoImageView.setLayoutParams(logoImageViewParams);
        // logo is a file name inside DIR_CHANNEL, where Chat2FsVoiceParser copies channel logos;
        // an empty name gets the default person icon. If the file cannot be decoded, BitmapFactory
        // returns null and the image stays blank.
        if (!logo.equals("")){
            logoImageView.setImageBitmap(BitmapFactory.decodeFile(ifh.getInternalDirPath()+"/"+ifh.DIR_CHANNEL+"/"+logo));
        }
        else {
            logoImageView.setImageResource(R.drawable.baseline_person_24);
        }
        logoCardView.addView(logoImageView);
        horizontalLinearLayout.addView(logoCardView);

        // Text Content Layout
        LinearLayout textContentLayout = new LinearLayout(context);
        LinearLayout.LayoutParams textContentLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textContentLayout.setLayoutParams(textContentLayoutParams);
        textContentLayout.setOrientation(LinearLayout.VERTICAL);

        // Name TextView
        TextView nameTextView = new TextView(context);
        LinearLayout.LayoutParams nameTextViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        nameTextView.setLayoutParams(nameTextViewParams);
        nameTextView.setTextColor(context.getColor(R.color.neon_blue));
        nameTextView.setText(displayName);

        // UID TextView
        TextView uidTextView = new TextView(context);
        LinearLayout.LayoutParams uidTextViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        uidTextView.setLayoutParams(uidTextViewParams);
        uidTextView.setTextSize(10);
        uidTextView.setTextColor(context.getColor(R.color.neon_pink));
        // Ids of 66 or more characters are shortened to the characters at indexes 2–5 and 62–65.
        // For a 66-character id, that is four characters after the first two, then "...", then its
        // last four. Shorter ids are shown whole with a "UID " prefix.
        if (userID.length() >= 66){
            uidTextView.setText(userID.substring(2,6)+"..."+userID.substring(62,66));
        }
        else{
            uidTextView.setText("UID "+userID);
        }

        textContentLayout.addView(nameTextView);
        textContentLayout.addView(uidTextView);
        horizontalLinearLayout.addView(textContentLayout);

        // The badge appears only on another user's card with a non-empty sign_status, and
        // setAllChatList always passes an empty one.
        if (!userID.equals(CryptoUtils.byteArrayToBase64x(profile.getPublicFromStorage())) && !sign_status.equals("")) {
            // meta sign view
            CardView signStatusCardView = new CardView(context);
            LinearLayout.LayoutParams signStatusCardViewParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            signStatusCardViewParams.setMargins(20, 0, 20, 0);
            signStatusCardView.setLayoutParams(signStatusCardViewParams);
            signStatusCardView.setCardBackgroundColor(getResources().getColor(R.color.sign_light_green,context.getTheme()));
            signStatusCardView.setRadius(getResources().getDimensionPixelSize(R.dimen.logo_corner_radius));

            TextView signStatusTextView = new TextView(context);
            LinearLayout.LayoutParams signStatusTextViewParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            signStatusTextViewParams.setMargins(10, 0, 10, 0);
            signStatusTextView.setLayoutParams(signStatusTextViewParams);
            signStatusTextView.setPadding(5,0,5,0);
            signStatusTextView.setTextColor(Color.WHITE);
            signStatusTextView.setText(sign_status);

            signStatusCardView.addView(signStatusTextView);
            horizontalLinearLayout.addView(signStatusCardView);
        }


        mainCardView.addView(horizontalLinearLayout);
        // Set a click listener for the main CardView
        mainCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSingle(userID);
            }
        });

        // Add the main CardView to the main LinearLayout
        mainLinearLayout.addView(mainCardView);
    }

}
