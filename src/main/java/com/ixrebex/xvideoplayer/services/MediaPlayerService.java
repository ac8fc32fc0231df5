/*
 * Service for background playback. It keeps a foreground notification showing the title and
 * position/duration, and handles package-scoped broadcast actions: pause, play, next, previous and
 * close. It owns the single static player and the static playing flag that PlaybackManager reads
 * to choose its background route. onStartCommand fills title and path from intent extras or from
 * the manager's current file, posts the notification and starts a refresh loop on the main-thread
 * handler. stopPlayback clears the flag and stops the service; onDestroy unregisters the receiver
 * and removes the notification.
 */
package com.ixrebex.xvideoplayer.services;

import debug.log.util.DebugLog;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationManagerCompat;

import com.ixrebex.xvideoplayer.VideoFileData;
import com.ixrebex.xvideoplayer.player.PlaybackManager;
import com.ixrebex.xvideoplayer.store.PlayPositionStore;

import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class MediaPlayerService extends Service {

  /**
   * Created lazily by buildTimeText; formatter writes into this builder, so formatTime depends on
   * buildTimeText having run first.
   */
  StringBuilder timeBuilder;

  /**
   * Replaced only through setMediaPlayer, which releases a previous different instance.
   */
  private static IMediaPlayer mediaPlayer;

  /**
   * Cleared by stopPlayback; it is never set true in this class.
   */
  public static AtomicBoolean playing = new AtomicBoolean(false);

  Formatter formatter;

  Handler handler;

  private String title;
  private String videoPath;
  private boolean thirdParty;
  /**
   * Shown until the player is playing, and keeps its last value while paused.
   */
  private String timeText = "00:00/00:00";
  private BroadcastReceiver receiver;

  public static Intent createIntent(Context context) {
    return new Intent(context, MediaPlayerService.class);
  }

  /**
   * Clearing the flag before stopping makes PlaybackManager.playFile fall back to the listener
   * route afterward.
   */
  public static void stopPlayback(Context context) {
    playing.set(false);
    context.stopService(MediaPlayerService.createIntent(context));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    DebugLog.log("onCreate");
    super.onCreate();

    // Package-prefixed action names; TimerJobService sends the PAUSE one.
    final String PAUSE_ACTION = getPackageName() + ".PAUSE";
    final String PLAY_ACTION = getPackageName() + ".PLAY";
    final String NEXT_ACTION = getPackageName() + ".NEXT";
    final String PREVIOUS_ACTION = getPackageName() + ".PREVIOUS";
    final String CLOSE_ACTION = getPackageName() + ".STOP_SERVICE";

    IntentFilter intentFilter = new IntentFilter(PAUSE_ACTION);
    intentFilter.addAction(PLAY_ACTION);
    intentFilter.addAction(NEXT_ACTION);
    intentFilter.addAction(PREVIOUS_ACTION);
    intentFilter.addAction(CLOSE_ACTION);

    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Close pauses and saves the position only if the player is playing, drops pending
        // refreshes, then stops the service.
        if (action.equals(CLOSE_ACTION)) {
          DebugLog.log(CLOSE_ACTION);
          if (MediaPlayerService.getMediaPlayer() != null && MediaPlayerService.getMediaPlayer().isPlaying()) {
            MediaPlayerService.getMediaPlayer().pause();

            //保存播放进度
            long positionPlayed = getMediaPlayer().getCurrentPosition();
            PlayPositionStore.savePosition(MediaPlayerService.this, positionPlayed);
          }
          //清除handler
          if (handler != null) {
            handler.removeCallbacksAndMessages(null);
          }
          MediaPlayerService.stopPlayback(context);
        } else if (action.equals(PAUSE_ACTION)) {
          if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();

            //保存播放进度
            long positionPlayed = getMediaPlayer().getCurrentPosition();
            PlayPositionStore.savePosition(MediaPlayerService.this, positionPlayed);
          }
          //清除handler
          if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            // Restarts the refresh loop at once so the notification reflects the new state.
            handler.post(updateTask);
          }
        } else if (action.equals(PLAY_ACTION)) {
          if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
          }
          //清除handler
          if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.post(updateTask);
          }
        } else if (action.equals(NEXT_ACTION)) {
          // Next always loops through albums, since modes 0, 1, 3 and 4 all call playNext(true);
          // mode 2 picks randomly and any other value does nothing.
          SharedPreferences preferences = getSharedPreferences("Pref", MODE_PRIVATE);
          int playItem = preferences.getInt("key_loop_item", 0);
          switch (playItem) {
            case 0:
            case 1:
            case 3:
            case 4: {
              getPlaybackManager().playNext(true);
              break;
            }
            case 2: { //随机播放
              getPlaybackManager().playRandom();
              break;
            }
          }
        } else if (action.equals(PREVIOUS_ACTION)) {
          SharedPreferences preferences = getSharedPreferences("Pref", MODE_PRIVATE);
          int playItem = preferences.getInt("key_loop_item", 0);
          switch (playItem) {
            case 0:
            case 1:
            case 3:
            case 4: {
              // playPrevious wraps from the first video to the last on its own.
              getPlaybackManager().playPrevious();
              break;
            }
            case 2: { //随机播放
              getPlaybackManager().playRandom();
              break;
            }
          }
        }
      }
    };
    registerReceiver(receiver, intentFilter);

    // Created after the receiver is registered; the receiver's branches check handler for null.
    handler = new Handler(getMainLooper());
  }

  private PlaybackManager getPlaybackManager() {
    // Passes the application context, which is what a newly created singleton keeps.
    return PlaybackManager.getInstance(getApplicationContext());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String timeNotification = buildTimeText();
      // Intents with the third-party flag supply the title and path directly. Others, such as the
      // bare intent sent by PlaybackManager.playFile, read the manager's current file.
      if (intent.hasExtra(".third")) {
        Bundle data = intent.getExtras();
        title = data.getString(".name");
        videoPath = data.getString(".videoPath");
        thirdParty = data.getBoolean(".third");
      } else {
        // -1 stands for an absent extra; only the index is updated, not the current file.
        int positionInAlbum = intent.getIntExtra(getPackageName() + ".positionInAlbum", -1);
        if (positionInAlbum != -1) {
          DebugLog.log("currentIndex:" + positionInAlbum);
          getPlaybackManager().setCurrentIndex(positionInAlbum);
        }

        VideoFileData currentFile = getPlaybackManager().getCurrentFile();
        if (currentFile != null) {
          title = currentFile.displayName;
          videoPath = currentFile.path;
        } else {
          // Empty strings keep the notification buildable when no file is selected.
          title = "";
          videoPath = "";
        }
        thirdParty = false;
      }

      // Id 2018 is shared with updateTask's notify and onDestroy's cancel, so all three act on the
      // same notification.
      startForeground(2018, PlayerNotification.create(this,
          title,
          timeNotification,
          videoPath,
          thirdParty
      ));
      handler.post(updateTask);
    }

    DebugLog.log("onStartCommand: isFromThirdParty:" + thirdParty + " videoPath:" + videoPath);
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Formats position/duration only while the player is playing; otherwise returns the previous
   * text.
   */
  private String buildTimeText() {
    if (timeBuilder == null) {
      timeBuilder = new StringBuilder();
    }
    if (formatter == null) {
      formatter = new Formatter(timeBuilder, Locale.getDefault());
    }
    if (getMediaPlayer() != null && getMediaPlayer().isPlaying()) {
      int duration = (int) getMediaPlayer().getDuration();
      int position = (int) getMediaPlayer().getCurrentPosition();
      timeText = formatTime(position) + "/" + formatTime(duration);
    }
    return timeText;
  }

  private final Runnable updateTask = new Runnable() {
    @Override
    public void run() {
      String timeNotification = buildTimeText();
      NotificationManagerCompat.from(getApplicationContext()).notify(2018,
          PlayerNotification.create(getApplicationContext(),
              title, timeNotification,
              videoPath,
              thirdParty));

      // The loop reschedules itself only while a player exists.
      if (getMediaPlayer() != null) {
        int position = 0;
        if (getMediaPlayer().isPlaying()) {
          position = (int) getMediaPlayer().getCurrentPosition();
        }

        if (handler == null) {
          handler = new Handler(Looper.getMainLooper());
        }
        // 在下一整秒之后刷新通知
        handler.postDelayed(updateTask, 1000 - (position % 1000) + 100);
      }
    }
  };

  @Override
  public void onDestroy() {
    unregisterReceiver(receiver);

    stopForeground(true);
    // updateTask recreates a handler if it ever runs with this field null.
    handler.removeCallbacks(updateTask);
    handler = null;
    NotificationManagerCompat.from(getApplicationContext()).cancel(2018);
    DebugLog.log("onDestroy");
    super.onDestroy();
  }

  /**
   * A different existing player is stopped if playing and released before being replaced. Passing
   * the same instance keeps it, and passing null releases the old one.
   */
  public static void setMediaPlayer(IMediaPlayer player) {
    if (mediaPlayer != null && mediaPlayer != player) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      mediaPlayer.release();
      mediaPlayer = null;
    }
    mediaPlayer = player;
  }

  public static IMediaPlayer getMediaPlayer() {
    return mediaPlayer;
  }

  /**
   * Example: 3,725,000 ms is 3,725 s, printed as 1:02:05; 65,000 ms is printed as 01:05.
   */
  public String formatTime(int timeMs) {
    int totalSeconds = timeMs / 1000;

    int seconds = totalSeconds % 60;
    int minutes = (totalSeconds / 60) % 60;
    int hours = totalSeconds / 3600;

    // The formatter appends into timeBuilder, so it is emptied before each call.
    timeBuilder.setLength(0);
    if (hours > 0) {
      return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
    } else {
      return formatter.format("%02d:%02d", minutes, seconds).toString();
    }
  }

}
