/*
 * Fragment that inflates the profile's posts gallery layout and takes part in back-press handling
 * through OnBackPressedListener. onCreateView stores the view's context and root view, and
 * onDestroyView clears the view-bound references. onConfigurationChanged recomputes totalWidth in
 * pixels from the new screen width in dp, using the context saved in onCreateView. onBackPressed
 * consumes the press only when a popup is marked visible and can be dismissed.
 */
package com.telnotia.byteChat.profile.components;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.R;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.interfaces.OnBackPressedListener;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.utils.OtherUtils;

public class ProfilePostsGalleryFragment extends Fragment implements OnBackPressedListener {
    Context context;
    InternalFileHandler ifh;
    View rootView;
    String TAG = "UPrF G";
    int totalWidth = 0; // initial value, can be anything
    int imageWidth = 0; // initial value, can be anything
    Profile profile;
    PopupWindow popupWindow = null;
    boolean isPopUpVisible = false;

    public ProfilePostsGalleryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChange ");
        // The new width in dp is converted through OtherUtils.dpToPx with the context saved in
        // onCreateView, so the result is in pixels.
        totalWidth = OtherUtils.dpToPx(context, newConfig.screenWidthDp);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_posts_gallery, container, false);
        context = view.getContext();
        rootView = view;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing these once the view is gone keeps them from outliving it while the fragment
        // instance itself may stay alive; context is not cleared here.
        profile = null;
        ifh = null;
        rootView = null;
    }

    @Override
    public boolean onBackPressed() {
        Log.d(TAG,"onBackPressed");
        if(isPopUpVisible) {
            if(popupWindow != null) {
                try {
                    popupWindow.dismiss();
                    // The flag is cleared only after dismiss returns normally; if dismiss throws,
                    // the flag stays set and the method falls through to return false.
                    isPopUpVisible = false;
                    return true ;
                } catch (Exception ignored) {ignored.printStackTrace();}
            }
        }
        return false;
    }
}
