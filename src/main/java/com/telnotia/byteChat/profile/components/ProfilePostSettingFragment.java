/*
 * Shows and edits per-user settings on a profile screen: two on/off rows for full-screen mode and
 * like sound, and a row that reveals the stored private key with a copy button. onCreateView
 * inflates the layout, builds the helpers from the view's context, binds the views and then wires
 * the rows, so the helpers exist before initialInflate reads settings and the views are bound
 * before listeners are attached. Each toggle writes through SettingInteraction and then re-reads
 * both values via initialInflate, so the labels follow what storage returns rather than local
 * state. The key row keeps its shown or hidden state in isPrvkVisible, and the copy button copies
 * whatever text the key row last displayed.
 */
package com.telnotia.byteChat.profile.components;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.R;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.db.settingDB.SettingDBShim;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.settings.SettingInteraction;
import com.telnotia.byteChat.settings.SettingKV;

public class ProfilePostSettingFragment extends Fragment {
    Context context;
    InternalFileHandler ifh;
    SettingDBShim settingDBShim;
    SettingInteraction settingInteraction;
    String TAG ="UPrFSetting";
    RelativeLayout fullScrRelLay;
    TextView fullScreenTextView;
    RelativeLayout likeSoundRelLay;
    TextView likeSoundTextView;
    RelativeLayout  prvkCopyRelLay;
    TextView prvkText;
    CardView prvkCopyBtn;
    TextView showHidePrvkText;
    RelativeLayout  prvkShowRelLay;
    /**
     * Tracks whether the key panel is expanded; handlePrvkCopyClick resets it to false on every
     * onCreateView, matching the panel being hidden there.
     */
    boolean isPrvkVisible;

    public ProfilePostSettingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile_post_setting, container, false);
        // The inflated view's context is kept in a field because the click handlers later use it
        // for string lookups, clipboard access and constructing Profile.
        context  = view.getContext();
        ifh = new InternalFileHandler(context);
        settingDBShim = new SettingDBShim(context);
        settingInteraction = new SettingInteraction(context);

        fullScrRelLay     = (RelativeLayout) view.findViewById(R.id.settingStateFullScrMode);
        likeSoundRelLay   = (RelativeLayout) view.findViewById(R.id.settingStateLikeSound);
        fullScreenTextView               = (TextView) view.findViewById(R.id.settingStateMsg2);
        likeSoundTextView             = (TextView) view.findViewById(R.id.settingStateMsg3);

        prvkCopyRelLay     = (RelativeLayout) view.findViewById(R.id.settingStateAccountPrvkInner);
        prvkText           = (TextView) view.findViewById(R.id.prvkText);
        prvkCopyBtn        = (CardView) view.findViewById(R.id.prvkCopyBtn);
        showHidePrvkText   = (TextView) view.findViewById(R.id.settingStateMsgPrvk);
        prvkShowRelLay     = (RelativeLayout) view.findViewById(R.id.settingStateAccountPrvkRel);

        // initialInflate sets both labels before any click can happen, and handlePrvkCopyClick
        // also resets the key panel to hidden as part of wiring it.
        initialInflate();
        handleFullScreenClick();
        handleLikeSoundClick();
        handlePrvkCopyClick();

        return view;
    }
    /**
     * Only the exact string "T" counts as on, so any other returned value, including an empty
     * string, shows off; the toggle listeners call this again after each change.
     */
    private void initialInflate(){
        if(settingInteraction.getIsFullScreenMode().equals("T")){
            fullScreenTextView.setText(context.getString(R.string.on));
        } else {
            fullScreenTextView.setText(context.getString(R.string.off));
        }

        if(settingInteraction.getIsLikeSoundEnabled().equals("T")){
            likeSoundTextView.setText(context.getString(R.string.on));
        } else {
            likeSoundTextView.setText(context.getString(R.string.off));
        }
    }
    private void handleFullScreenClick() {
        fullScrRelLay.setOnClickListener(view -> {
            Log.d(TAG, "full screen :");
            // Toggle first, then refresh, so the label shows the value just persisted rather than
            // the previous one.
            settingInteraction.toggleIsFullScreenMode();
            initialInflate();

        });
    }
    private void handleLikeSoundClick() {
        likeSoundRelLay.setOnClickListener(view -> {
            Log.d(TAG, "LikeSound:");
            // Same toggle-then-refresh order as full-screen mode; the refresh re-reads both
            // settings, not only this one.
            settingInteraction.toggleIsLikeSoundEnabled();
            initialInflate();

        });
    }
    private void handleAgeResClick() {

    }
    private void onAgeResClick(){
        String ageRestriction = settingDBShim.getSetting("age_restriction");
        Log.d(TAG, "ageRestriction:"+ ageRestriction);
        // Cycles G -> P -> R -> G; unknown values reset to empty
        String nextAgeRestriction = "R";
        switch (ageRestriction) {
            case "G":
                nextAgeRestriction = "P";
                break;
            case "P":
                break;
            case "R":
                nextAgeRestriction = "G";
                break;
            default:
                nextAgeRestriction = "";
                break;
        }
        SettingKV.ageRestrictionS2Desc(context, nextAgeRestriction);
        SettingKV.ageRestrictionS2F(context, nextAgeRestriction);
        settingDBShim.setSetting("age_restriction", nextAgeRestriction);
    }

    private void handlePrvkCopyClick() {
        // Starts hidden regardless of any earlier state, so a recreated view does not open with
        // the key showing.
        isPrvkVisible = false;
        prvkShowRelLay.setVisibility(View.GONE);
        prvkCopyRelLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle Show/Hide
                if (isPrvkVisible) {
                    prvkShowRelLay.setVisibility(View.GONE);
                    showHidePrvkText.setText(context.getString(R.string.setting_account_show_key));
                }
                else {
                    // The key is loaded from storage on each reveal rather than cached in a field,
                    // so hiding and revealing again reads storage again.
                    Profile profile = new Profile(context);
                    // Displayed text is the private key converted by byteArrayToBase64x, a colon,
                    // then characters 2 through 5 of the stored public key string; substring(2,6)
                    // needs that string to be at least six characters long.
                    String copiedText = CryptoUtils.byteArrayToBase64x(profile.getPrivateFromStorage()) +
                            ":" +
                            profile.getPubKfromStorageB64x().substring(2,6);
                    prvkText.setText(copiedText);
                    prvkShowRelLay.setVisibility(View.VISIBLE);
                    showHidePrvkText.setText(context.getString(R.string.setting_account_hide_key));
                }
                // Flipped after either branch, so the next click takes the opposite path.
                isPrvkVisible = !isPrvkVisible;
            }
        });

        // Copy to Clipboard Logic
        prvkCopyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1. Get the text
                String textToCopy = (String) prvkText.getText();

                // 2. Clipboard Manager
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", textToCopy);

                // 3. Set Clip
                clipboard.setPrimaryClip(clip);

                // 4. Feedback
                Toast.makeText(context, "Text copied to clipboard!", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
