/*
 * Shows and edits the user's channel profile: its name, description, logo and public key, along
 * with a top analytics card and a bottom area that swaps child fragments. onCreateView binds the
 * views, fills them from Profile through updateProfileView, attaches the tap handlers and loads
 * the gallery child. Changing the logo chains two launchers: the picker result starts a square
 * crop, and the crop result is copied into internal storage, renamed after its SHA-256 checksum
 * and recorded in Profile. croppedImageUri carries the crop output target from the crop start
 * methods to the crop callback. Child fragments are created on first use, kept in fields and
 * reused on later switches.
 */
package com.telnotia.byteChat.profile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.R;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.interfaces.OnBackPressedListener;
import com.telnotia.byteChat.profile.components.ProfilePostSettingFragment;
import com.telnotia.byteChat.profile.components.ProfilePostTestFragment;
import com.telnotia.byteChat.profile.components.ProfilePostsGalleryFragment;
import com.telnotia.byteChat.utils.ChecksumCalculator;
import com.telnotia.byteChat.utils.FileUtils;
import com.telnotia.byteChat.utils.KeyboardUtil;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class UnifiedProfileFragment extends Fragment implements OnBackPressedListener{
    public static String FragName = "UPF";
    private static final String TAG = "UPF";
    private static final int PICK_IMAGE_REQUEST = 133;
    private static final int CROP_IMAGE_REQUEST =134;
    /**
     * Output target handed to the crop activity. startCropActivity or startCropActivity33Plus sets
     * it just before launching, and the crop callback falls back to it when the result carries no
     * data URI.
     */
    public Uri croppedImageUri;

    /**
     * Set from requireContext in onCreateView; the click handlers and saveCroppedImage read it, so
     * it must be set before any of them runs.
     */
    Context context;
//profile card
    Profile profile;
    ImageView profileImageView;
    TextView profileChannelNameView;
    TextView profileChannelDescriptionView;
    TextView profilePrvKView;
    TextView profilePubKView;
    EditText profileChannelNameEditView;
    EditText profileChannelDescriptionEditView;
    EditText profilePrvKEditView;
    EditText profilePubKEditView;
    /**
     * Cached by fetchProfileInfo and read right after by updateProfileView, so a refresh always
     * goes through both.
     */
    String profileImage;
    String profileChannelName;
    String profileChannelDescription;
    String profilePubK;
    /**
     * Supplies the profile directory name and the base paths used to store and later decode the
     * logo file.
     */
    InternalFileHandler ifh;

    //top card
    CardView UPrVTopCard,UprVCloseTopCard;
    ImageView UprVCloseTopImg;
    TextView analyticsFavText,analyticsViewText,analyticsLikeText,analyticsDislikeText,analyticsWatchhourText;
    LinearLayout analyticsFavLin,analyticsViewLin,analyticsLikeLin,analyticsDislikeLin,analyticsWatchhourLin;


    //Bottom "Fragment Screen"
    CardView UPrVProfileBtn,UPrVSettingBtn,UPrVTestBtn;
    /**
     * Each child is created on its first selection and stored here, so switching back to a tab
     * reuses the same instance.
     */
    Fragment profileGaleryFragment,profileSettingFragment, profileStatsFragment,profileNotificationFragment,profileTestFragment;
    FrameLayout UPrFFragmentContainer;
    LinearLayout chAnBar;
    // Define ActivityResultLauncher instances
    ActivityResultLauncher<Intent> launcherForResultPickImage;
    /**
     * The pick launcher hands its image to one of the crop start methods, whose result then
     * arrives in the crop launcher.
     */
    ActivityResultLauncher<Intent> launcherForResultCropImage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both launchers are registered here, during creation, because AndroidX only accepts
        // registerForActivityResult before the fragment is created. Registering later, for example
        // from a click, throws an IllegalStateException.
        registerActivityResult();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unified_profile, container, false);
        // The context and the helpers built from it are recreated each time the view is created,
        // so they match the current host.
        context= requireContext();
        profile=new Profile(context);
        ifh=new InternalFileHandler(context);

        //profile card
        profileImageView=view.findViewById(R.id.UIFprofileChannelLogoImageViewID);
        profileChannelNameView=view.findViewById(R.id.UIFprofileChannelNameID);
        profileChannelDescriptionView=view.findViewById(R.id.UIFprofileChannelDescriptionID);
        profilePrvKView=view.findViewById(R.id.UIFprofilePrvkID);
        profilePubKView=view.findViewById(R.id.UIFprofilePubkID);
        profileChannelNameEditView=view.findViewById(R.id.UIFprofileChannelNameEditID);
        profileChannelDescriptionEditView=view.findViewById(R.id.UIFprofileChannelDescriptionEditID);
        chAnBar=view.findViewById(R.id.UPFchAnBar);
        // Top "Image Screen"
        UPrFFragmentContainer = view.findViewById(R.id.UPrFFragmentContainer);
        UPrVTopCard=view.findViewById(R.id.UPrVTopCard);
        UprVCloseTopCard=view.findViewById(R.id.UprVCloseTopCard);
        UprVCloseTopImg=view.findViewById(R.id.UprVCloseTopImg);

        //Bottom "Fragment Screen"

        UPrVProfileBtn=view.findViewById(R.id.UPrVLB3);
        UPrVSettingBtn =view.findViewById(R.id.UPrVLB5);
        UPrVTestBtn =view.findViewById(R.id.UPrVLB6);

        //top card
        analyticsFavText = view.findViewById(R.id.UPrTopAnalText1);
        analyticsViewText = view.findViewById(R.id.UPrTopAnalText2);
        analyticsLikeText = view.findViewById(R.id.UPrTopAnalText3);
        analyticsDislikeText = view.findViewById(R.id.UPrTopAnalText4);
        analyticsWatchhourText = view.findViewById(R.id.UPrTopAnalText5);
        analyticsFavLin  = view.findViewById(R.id.UPrTopAnalLin1);
        analyticsViewLin  = view.findViewById(R.id.UPrTopAnalLin2);
        analyticsLikeLin  = view.findViewById(R.id.UPrTopAnalLin3);
        analyticsDislikeLin  = view.findViewById(R.id.UPrTopAnalLin4);
        analyticsWatchhourLin  = view.findViewById(R.id.UPrTopAnalLin5);

        // The views must be bound above before updateProfileView fills them and the handlers
        // attach listeners. Index 0 then shows the gallery and leaves the top card visible.
        updateProfileView();
        handleEditChannelName();
        handleEditChannelDescription();
        handleEditChannelLogo();
        handleCloseBtn();
        handleBottomMenuButton();
        //Fragment
        load_fragment_view(0);

        return view;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "on destroy view");
        // Manually remove the fragment when its parent is destroyed
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.remove(this);
        transaction.commitAllowingStateLoss();
    }
    @Override
    public boolean onBackPressed() {
        // Only the gallery child is consulted, and only while it is visible and implements
        // OnBackPressedListener. In every other case false is returned, so the host handles the
        // back press itself.
        boolean eventHandled=false;
        if(profileGaleryFragment!=null){
            if (profileGaleryFragment.isVisible() && profileGaleryFragment instanceof OnBackPressedListener) {
                // Inform the currently selected fragment about the back press event
                eventHandled= ((OnBackPressedListener)profileGaleryFragment).onBackPressed();
            }
        }
        Log.d(TAG, "onBackPressed");
        return eventHandled;
    }

    private void handleBottomMenuButton() {
        // Button-to-index mapping: 0 is the gallery, 1 the settings and 3 the test child; no
        // button passes 2.
        UPrVProfileBtn.setOnClickListener(v-> load_fragment_view(0));
        UPrVSettingBtn.setOnClickListener(v->load_fragment_view(1));
        UPrVTestBtn.setOnClickListener(v-> load_fragment_view(3));
    }

    private void handleCloseBtn() {
        // Both the close card and its image hide the top card. It reappears only when the gallery
        // tab is loaded again.
        UprVCloseTopCard.setOnClickListener(v-> showProfileCard(false));
        UprVCloseTopImg.setOnClickListener(v->showProfileCard(false));
    }
    private void showProfileCard(boolean flag) {
        // When the card is missing, the null check only logs, and the visibility change below is
        // skipped.
        if(UPrVTopCard==null){
            Log.d(TAG, "UPrVTopCard is null");
        }
        if(UPrVTopCard!=null){
            if(flag){
                UPrVTopCard.setVisibility(View.VISIBLE);
            }else{
                UPrVTopCard.setVisibility(View.GONE);
            }
        }
    }

    private void handleEditChannelName(){
        // Starts in display mode: the TextView shows the name, and the EditText stays hidden until
        // the TextView is tapped.
        profileChannelNameView.setVisibility(View.VISIBLE);
        profileChannelNameEditView.setVisibility(View.GONE);
        profileChannelNameView.setOnClickListener(v-> {
            // Copies the displayed text into the field, so editing starts from exactly what the
            // user sees.
            profileChannelNameEditView.setText(profileChannelNameView.getText());
            profileChannelNameView.setVisibility(View.GONE);
            profileChannelNameEditView.setVisibility(View.VISIBLE);
            profileChannelNameEditView.requestFocus();
            KeyboardUtil.openKeyboard(v,profileChannelNameEditView);
        });
        // Tapping the visible edit field commits the value. Profile returns a message, and only a
        // message equal to the successfully_saved string switches back to display mode with a
        // short toast. Any other message appears as a long toast, and the field stays open so the
        // user can correct it.
        profileChannelNameEditView.setOnClickListener(v-> {
            String channelName=profileChannelNameEditView.getText().toString();
            Log.d(TAG,"eddited channel name:"+channelName);
            String msg=profile.setChannelName(channelName);
            Log.d(TAG,"eddited channel name:msg:"+msg);
            if(msg.equals(context.getString(R.string.successfully_saved)))
            {
                profileChannelNameView.setText(channelName);
                profileChannelNameView.setVisibility(View.VISIBLE);
                profileChannelNameEditView.setVisibility(View.GONE);
                KeyboardUtil.closeKeyboard(v);
                Toast.makeText(context,context.getString(R.string.older_posts_show_old),Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(context,msg,Toast.LENGTH_LONG).show();
            }
        });
    }
    private void handleEditChannelDescription() {
        // Uses the same display and edit toggle as the channel name, but saves through
        // setChannelDescription.
        profileChannelDescriptionView.setVisibility(View.VISIBLE);
        profileChannelDescriptionEditView.setVisibility(View.GONE);
        profileChannelDescriptionView.setOnClickListener(v->{
            profileChannelDescriptionEditView.setText(profileChannelDescriptionView.getText());
            profileChannelDescriptionView.setVisibility(View.GONE);
            profileChannelDescriptionEditView.setVisibility(View.VISIBLE);
            profileChannelDescriptionEditView.requestFocus();
            KeyboardUtil.openKeyboard(v,profileChannelDescriptionEditView);
        });
        // The description is saved exactly as typed. The label only changes when Profile answers
        // with the successfully_saved string.
        profileChannelDescriptionEditView.setOnClickListener(v->{
            String channelDescription=profileChannelDescriptionEditView.getText().toString();
            Log.d(TAG,"eddited channel desc:"+channelDescription);
            String msg=profile.setChannelDescription(channelDescription);
            Log.d(TAG,"eddited channel desc:msg:"+msg);
            if(msg.equals(context.getString(R.string.successfully_saved)))
            {
                profileChannelDescriptionView.setText(channelDescription);
                profileChannelDescriptionView.setVisibility(View.VISIBLE);
                profileChannelDescriptionEditView.setVisibility(View.GONE);
                KeyboardUtil.closeKeyboard(v);
                Toast.makeText(context,context.getString(R.string.older_posts_show_old),Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(context,msg,Toast.LENGTH_LONG).show();
            }
        });
    }
    private void handleEditChannelLogo() {
        profileImageView.setOnClickListener(view -> pickImage());
    }
//image picker
    private void registerActivityResult() {
        launcherForResultPickImage = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A non-OK result, such as the user backing out, or a missing image URI only
                    // logs, and the current logo stays as it is.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        Uri selectedImageUri = data.getData();
                        if (selectedImageUri != null) {
                            // Below API 33, the crop output goes to a file URI in the external
                            // cache. From API 33 on, it goes to a newly inserted MediaStore image
                            // entry.
                            if(Build.VERSION.SDK_INT < 33) {
                                Log.d(TAG,"starting crop activity for 33 or less");
                                startCropActivity(selectedImageUri);
                            }else{
                                Log.d(TAG,"starting crop activity for 33+");
                                startCropActivity33Plus(selectedImageUri);
                            }
                        }
                        else{
                            Log.d(TAG,"NULL selectedImageUri");
                        }
                    } else {
                        Log.d(TAG,"pick result not ok");
                    }
                }
        );
        launcherForResultCropImage=registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result2->{
            // A cancelled or failed crop only logs its result code; nothing is saved.
            if (result2.getResultCode() == Activity.RESULT_OK) {
                Intent data = result2.getData();
                Log.d(TAG,"Cropped Image");
                    // A result carrying a data URI is saved; without one, the crop was written to
                    // the output URI it was given. Otherwise the current logo is kept.
                    Uri madeUri = data != null && data.getData() != null ? data.getData() : croppedImageUri;
                    // A non-null URI is saved at once; saveCroppedImage refreshes the profile card
                    // itself.
                    if(madeUri!=null){
                        Log.d(TAG,"data is not null");
                        saveCroppedImage(madeUri);
                        setResultAndFinish(madeUri);
                    }else {
                        Log.d(TAG,"data is null");
                    }
            }else {
                Log.d(TAG,"crop result not ok"+result2.getResultCode());
            }
        });
    }
    /**
     * Copies the cropped image into the profile directory under a fixed temporary name, then
     * renames it after its content checksum. A later logo thus gets a new file name whenever its
     * content differs.
     */
    private void saveCroppedImage(Uri imageUri) {
        String dirName= ifh.DIR_PROFILE;
        String fileName="channel_logo.jpg";
        //save to internal storage as  simple image and calculate hash
        Log.d(TAG, "before saving to internal storage");
        // If the copy fails, only an error toast appears, and Profile keeps the previous logo file
        // name.
        if(FileUtils.saveFileFromUriToInternalStorage(context,imageUri,dirName,fileName)){
            //saved as simple image ,now rename with its hash and show on UI
            String logoHash="channel_logo.jpg-SHA256-hash";
            String hash;
            File realFile= new File(new File(ifh.internalStorageDir,dirName),fileName);
            try{
                logoHash= ChecksumCalculator.calculateChecksumFileBase64x(realFile, "SHA-256");
            }catch (NoSuchAlgorithmException e){
                Log.e(TAG, "error while saving the image: no such algorithm");
            }catch (IOException e){
                Log.e(TAG,"error while saving the image:IO exception");
            }
            // Worked example: a checksum string "Qm3x" becomes the file name "Qm3x.jpg" in the
            // profile directory.
            hash=logoHash+".jpg";
            File newFile= new File(new File(ifh.internalStorageDir,dirName),hash);
            realFile.renameTo(newFile);

            // Profile is updated after the rename, so updateProfileView decodes the file under its
            // new name.
            profile.setChannelLogoFileName(hash);
            updateProfileView();
            Toast.makeText(context,context.getString(R.string.successfully_saved),Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(context,context.getString(R.string.image_save_failed),Toast.LENGTH_SHORT).show();
        }
    }

    private void pickImage() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        launcherForResultPickImage.launch(pickIntent);
    }
    private void startCropActivity33Plus(Uri selectedImageUri) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(selectedImageUri, "image/*");
        // Asks the crop activity for a scaled 256 by 256 square with a 1:1 aspect. The result is
        // requested both as returned data and as a write to the output URI.
        cropIntent.putExtra("outputX",256);//outputX	: Indicates the output width
        cropIntent.putExtra("outputY", 256);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("return-data", true);
        ContentValues values= new ContentValues();
        // Inserting empty ContentValues creates a new MediaStore image entry whose URI serves as
        // the crop output. It is kept in croppedImageUri for the callback.
        croppedImageUri=context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
        cropIntent.putExtra("output",croppedImageUri);
        launcherForResultCropImage.launch(cropIntent);
        Log.d(TAG,"after cropped image intent");
    }
    private void startCropActivity(Uri selectedImageUri) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(selectedImageUri, "image/*");
        // Requests the same 256 by 256 square crop as the API 33+ path; only the output target
        // differs.
        cropIntent.putExtra("outputX",256);//outputX	: Indicates the output width
        cropIntent.putExtra("outputY", 256);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("return-data", true);
        // The output file has a fixed name in the app's external cache, so each crop on these API
        // levels overwrites the previous one.
        File croppedFile=new File(context.getExternalCacheDir(),"cropped_image.jpg");
        croppedImageUri = Uri.fromFile(croppedFile);
        cropIntent.putExtra("output",croppedImageUri);
        launcherForResultCropImage.launch(cropIntent);
        Log.d(TAG,"after cropped image intent");
    }
    private void setResultAndFinish(Uri uri) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("croppedUri", uri.toString());
    }

    private void fetchProfileInfo(){
        // Reads the values straight from Profile each time, with no caching between calls. The
        // public key bytes are turned into text with CryptoUtils.byteArrayToBase64x.
        profileImage = profile.getChannelLogoFileName();
        profileChannelName = profile.getChannelName();
        profileChannelDescription = profile.getChannelDescription();
        profilePubK = CryptoUtils.byteArrayToBase64x(profile.getPublicFromStorage());

    }
    private void updateProfileView(){
        fetchProfileInfo();
        // An empty value leaves its view untouched, so a blank entry in Profile never clears what
        // is already displayed. A logo file that fails to decode also leaves the old image in
        // place.
        if(!profileImage.equals("")){
            // The full path is built from the profile directory and the stored file name, such as
            // the checksum-based name written by saveCroppedImage.
            Bitmap bm= BitmapFactory.decodeFile(ifh.getFullPath(ifh.DIR_PROFILE,profileImage));
            if(bm!=null)
            profileImageView.setImageBitmap(bm);
        }
        if(!profileChannelName.equals("")){
            profileChannelNameView.setText(profileChannelName);
        }
        if(!profileChannelDescription.equals("")){
            profileChannelDescriptionView.setText(profileChannelDescription);
        }
        if(!profilePubK.equals("")){
            profilePubKView.setText(profilePubK);
        }
    }
    //DISPLAYING A FRAGMENT
    private void load_fragment_view(int index) {
        Log.d(TAG, "fragment "+index);
        // Indices other than 0, 1 and 3 leave fragment null, so nothing is replaced and the top
        // card keeps its current visibility.
        Fragment fragment=null;
        boolean choice=true;
        // The child fragment manager keeps these children inside this fragment, so they are torn
        // down along with it.
        FragmentManager fragmentManager=getChildFragmentManager();
        if(index==0){
            if(profileGaleryFragment ==null){
                profileGaleryFragment =new ProfilePostsGalleryFragment();
            }
            fragment= profileGaleryFragment;
            // choice is true only for the gallery, so the analytics top card shows alongside the
            // gallery and is hidden for the settings and test children.
            choice=true;
        }else if(index==1){
            if (profileSettingFragment ==null) {
                profileSettingFragment =new ProfilePostSettingFragment();
            }
            fragment = profileSettingFragment;
            choice=false;
        }
        else if(index==3){
            if (profileTestFragment ==null) {
            profileTestFragment =new ProfilePostTestFragment();
            }
            fragment = profileTestFragment;
            choice=false;
        }

        if(fragment!=null){
            FragmentTransaction transaction=fragmentManager.beginTransaction();
            // replace drops whichever child currently sits in the container and attaches the
            // cached instance in its place.
            transaction.replace(R.id.UPrFFragmentContainer,fragment);
            transaction.commit();
            showProfileCard(choice);
        }

    }

}
