/*
 * Shows a star-rating dialog whose Submit button sends high ratings to the app's store page and
 * low ratings to a second dialog that asks for written feedback. showRateDialog is the only entry
 * point; showFeedbackDialog is reached only from its Submit handler, and both build their dialogs
 * from the given Context.
 */
package com.telnotia.byteChat.preRating;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.telnotia.byteChat.R;

public class PreRating {

    public static void showRateDialog(Context context){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        View view= LayoutInflater.from(context).inflate(R.layout.pre_rating_layout,null);
        RatingBar ratingBar=view.findViewById(R.id.ratingBar);
        builder.setView(view)
                .setTitle("Rate our App")
                .setPositiveButton("Submit",(dialog,which)->{
                    // The rating is read when Submit is pressed, not when the dialog opens, so it
                    // holds whatever the user last set on the bar.
                    float rating= ratingBar.getRating();
                    // A rating of 4.0 or more counts as positive, so 4 and 5 stars open the store
                    // while 3.5 stars asks for feedback instead.
                    if(rating>=4){
                        try{
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+context.getPackageName())));
                        }catch (ActivityNotFoundException e){
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+context.getPackageName())));
                        }
                    }else{
                        showFeedbackDialog(context);
                    }
                })
                .setNegativeButton("Cancel",(dialog,which)->dialog.dismiss());
        builder.show();
    }
    private static void showFeedbackDialog(Context context){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setTitle("Help us Improve");
        EditText input=new EditText(context);
        input.setHint("Your suggestion...");
        builder.setView(input);
        builder.setPositiveButton("Send",(dialog,which)->{
            // The text is trimmed, so input made only of spaces counts as empty; it is used only
            // to choose which toast appears and is not kept.
            String feedback= input.getText().toString().trim();
            if(!feedback.isEmpty()){
                Toast.makeText(context, "Thanks for your feedback!", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(context, "Please enter your suggestion.", Toast.LENGTH_SHORT).show();

            }
        });
        builder.setNegativeButton("Cancel",(dialog, which) -> dialog.dismiss());
        builder.show();
    }
}
