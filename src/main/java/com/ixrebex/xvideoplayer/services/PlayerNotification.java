/*
 * Builds a fresh playback notification on each call to create. On Android O and later it first
 * registers the low-importance "playback" channel. It then asks MediaPlayerService's player
 * whether it is playing, which picks the Pause or Play button and whether the notification is
 * ongoing. The tap intent carries the video path, title and third-party flag under keys prefixed
 * with the package name. Each button is a broadcast whose action is the package name plus a suffix
 * such as ".NEXT".
 */
package com.ixrebex.xvideoplayer.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.cdfsw.crdgd.R;
import com.ixrebex.xvideoplayer.player.VideoPlayerActivity;

/**
 * The background playback notification: title, "played/total" time, and buttons that send
 * MediaPlayerService's actions. A tap reopens the player on the same video.
 */
public class PlayerNotification {
    private static final String CHANNEL_ID = "playback";

    public static Notification create(Context context, String title, String time,
                                      String videoPath, boolean thirdParty) {
        String packageName = context.getPackageName();
        // Creating a channel that already exists changes nothing, so doing this on every call is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
        }

        Intent open = new Intent(context, VideoPlayerActivity.class);
        // With SINGLE_TOP, a player already on top gets the intent through onNewIntent instead of
        // a second copy.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra(packageName + "isFromNotification", true);
        open.putExtra(packageName + ".videoPath", videoPath);
        open.putExtra(packageName + ".name", title);
        open.putExtra(packageName + ".third", thirdParty);

        // A missing player counts as paused, so the notification is not ongoing and can be swiped
        // away.
        boolean playing = MediaPlayerService.getMediaPlayer() != null
                && MediaPlayerService.getMediaPlayer().isPlaying();
        // setOnlyAlertOnce keeps repeated updates with a new time from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(time)
                .setOnlyAlertOnce(true)
                .setOngoing(playing)
                .setContentIntent(PendingIntent.getActivity(context, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(0, context.getString(R.string.previous), action(context, ".PREVIOUS"))
                .addAction(0, context.getString(playing ? R.string.pause : R.string.play),
                        action(context, playing ? ".PAUSE" : ".PLAY"))
                .addAction(0, context.getString(R.string.next), action(context, ".NEXT"))
                .addAction(0, context.getString(R.string.close), action(context, ".STOP_SERVICE"));
        return builder.build();
    }

    /**
     * setPackage keeps the broadcast inside this app. Each action string gets its own request code
     * from its hash; FLAG_IMMUTABLE is required for pending intents from Android 12 on.
     */
    private static PendingIntent action(Context context, String action) {
        Intent intent = new Intent(context.getPackageName() + action);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
