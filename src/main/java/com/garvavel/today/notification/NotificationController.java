/*
 * Posts the holder-clean notification. The constructor registers the notification channel that
 * Android 8.0 and later require before anything can be shown, and updateHolderCleanNotification
 * posts on that channel.
 */
package com.garvavel.today.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.garvavel.today.R;

/**
 * Posts the app's system notifications.
 */
public class NotificationController {
    /**
     * The same id is used to create the channel and to build every notification, so both must
     * match.
     */
    private static final String CHANNEL_ID = "holder";
    private final Context mContext;
    private final NotificationManager mNotificationManager;

    public enum State {
        HOLDER_CLEAN
    }

    public NotificationController(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. On older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so
            // constructing this class repeatedly is harmless.
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.clean_notification), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public void updateHolderCleanNotification(State state) {
        if (state == State.HOLDER_CLEAN) {
            // The notification id is the ordinal, 0 for HOLDER_CLEAN, so posting again replaces
            // the shown notification instead of stacking another. Auto-cancel removes it when
            // tapped.
            mNotificationManager.notify(state.ordinal(), new NotificationCompat.Builder(mContext, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ble_on)
                    .setContentTitle(mContext.getString(R.string.app_name))
                    .setContentText(mContext.getString(R.string.clean_notification))
                    .setAutoCancel(true)
                    .build());
        }
    }
}
