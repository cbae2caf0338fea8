/*
 * Builds a detached view for one stored notification, filling in the title, the description and a
 * formatted time from the given strings.
 */
package com.telnotia.byteChat.notification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telnotia.byteChat.R;
import com.telnotia.byteChat.utils.TimeUtil;

public class NotificationView {

    Context context;

    public NotificationView(Context context) {
        this.context = context;
    }

    /**
     * time must be a decimal number string; Long.valueOf throws NumberFormatException on anything
     * else, including null.
     */
    public View createSingleNotificationView(String nid, String title, String shortContent, String time, String uid) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null parent means the root's XML layout params are ignored, and the caller must attach
        // the returned view itself.
        View notificationPanelView = inflater.inflate(R.layout.single_notification_layout, null); // Inflate the single_notification_layout

        TextView notificationTitleView = notificationPanelView.findViewById(R.id.SNVtitleView);
        TextView notificationTimeView = notificationPanelView.findViewById(R.id.SNVtimeView);
        TextView notificationDescView = notificationPanelView.findViewById(R.id.SNVdescView);

        notificationTitleView.setText(title);
        notificationTimeView.setText(TimeUtil.humanReadableNormalizedTime(context, Long.valueOf(time)));
        notificationDescView.setText(shortContent);

        return notificationPanelView;
    }


}
