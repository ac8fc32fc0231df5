/*
 * Keeps the shared playback position, a current file plus its index inside that file's album, and
 * moves it through the static album list for next, previous and random selection. Each move
 * updates currentFile and currentIndex and then calls playFile. playFile saves the file to
 * PlayPositionStore. It then either passes the path to the listener or, when background play is on
 * and the service's playing flag is set, loads it straight into the service's player. When a
 * background track completes, the "key_loop_item" preference picks what happens next.
 */
package com.ixrebex.xvideoplayer.player;

import debug.log.util.DebugLog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.ixrebex.xvideoplayer.VideoAlbumData;
import com.ixrebex.xvideoplayer.VideoFileData;
import com.ixrebex.xvideoplayer.services.MediaPlayerService;
import com.ixrebex.xvideoplayer.settings.PlaybackSettings;
import com.ixrebex.xvideoplayer.store.PlayPositionStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * logic for controlling media playback
 */

public class PlaybackManager {

  /**
   * Created by the first getInstance call and never replaced, so the context given on that first
   * call is the one kept.
   */
  private static PlaybackManager sInstance;
  /**
   * Filled outside this class; list order sets the order next and previous walk across albums, and
   * albums are matched to the current file by name.
   */
  public static List<VideoAlbumData> albums = new ArrayList<>();

  private PlaybackListener listener;

  /**
   * The context can be collected, so get() may return null; the toast paths check for that before
   * use.
   */
  private WeakReference<Context> contextRef;
  private VideoFileData currentFile;
  /**
   * -1 means nothing has been selected yet; it must be a valid position in the album whose name
   * equals currentFile.albumName.
   */
  private int currentIndex = -1;
  private PlaybackSettings settings;
  private Random random = new Random();

  private PlaybackManager(Context context) {
    contextRef = new WeakReference<>(context);
    settings = new PlaybackSettings(context);
  }

  public void setListener(PlaybackListener listener) {
    this.listener = listener;
  }

  public PlaybackListener getListener() {
    return listener;
  }

  /**
   * Unlike setCurrentIndex this also persists the file, so callers set both to keep file and index
   * in step.
   */
  public void setCurrentFile(VideoFileData currentFile) {
    this.currentFile = currentFile;
    PlayPositionStore.saveFile(contextRef.get(), currentFile);
  }

  public void setCurrentIndex(int currentIndex) {
    this.currentIndex = currentIndex;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public VideoFileData getCurrentFile() {
    return currentFile;
  }

  /**
   * Later calls ignore their context argument and return the first instance.
   */
  public static PlaybackManager getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new PlaybackManager(context);
    }
    DebugLog.log("sInstance:" + sInstance);
    return sInstance;
  }

  /**
   * @param isLoop 是否从第一个播放
   */
  public void playNext(boolean isLoop) {
    // Steps forward inside the current album, then to the first video of the next album, then
    // after the last album either restarts at album 0 or reports the end. Example: album sizes [3,
    // 2] with the current file at index 2 of album 0. Here 2 + 1 < 3 fails, album 1 exists, so
    // index 0 of album 1 plays.
    if (currentFile != null && albums != null) {

      List<VideoFileData> currentAlbum = null;
      int albumIndex = -1;
      for (int i = 0; i < albums.size(); i++) {
        // With duplicate album names the first match wins.
        if (albums.get(i).albumName.equals(currentFile.albumName)) {
          currentAlbum = albums.get(i).videos;
          albumIndex = i;
          break;
        }
      }
      // A current file whose album is no longer listed makes this a silent no-op, with no toast.
      if (currentAlbum == null) {
        return;
      }
      if (currentIndex + 1 < currentAlbum.size()) {
        currentIndex = currentIndex + 1;
        currentFile = currentAlbum.get(currentIndex);
        playFile(currentFile);
      } else {
        if (albumIndex + 1 < albums.size()) {
          albumIndex = albumIndex + 1;
          List<VideoFileData> fd = albums.get(albumIndex).videos;
          currentIndex = 0;
          // Expects the next album to hold at least one video.
          currentFile = fd.get(currentIndex);
          playFile(currentFile);
        } else {

          /**
           *  目录列表播放完毕
           */
          if (isLoop) {
            // Restarts at index 0 of album 0, and plays only if that album has videos.
            if (albums.size() > 0) {
              currentIndex = 0;
              VideoAlbumData fd = albums.get(0);
              if (fd.videos.size() > 0) {
                currentFile = fd.videos.get(0);
                playFile(currentFile);
              }
            }
          } else {
            // onPlayEnd fires only on the non-looping path past the last album; currentFile and
            // currentIndex stay on the last video.
            if (getListener() != null) {
              getListener().onPlayEnd();
            }
            if (contextRef != null && contextRef.get() != null) {
              Toast.makeText(contextRef.get(), "Play end.", Toast.LENGTH_SHORT).show();
            }
          }
        }
      }
      DebugLog.log("currentIndex:" + currentIndex);
    } else {
      if (contextRef != null && contextRef.get() != null) {
        Toast.makeText(contextRef.get(), "No play list", Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Mirrors playNext backwards, but always wraps: before the first video of the first album it
   * jumps to the last video of the last album. Example: sizes [3, 2] at index 0 of album 0 selects
   * album 1, index 1.
   */
  public void playPrevious() {
    if (currentFile != null && albums != null) {
      List<VideoFileData> currentAlbum = null;
      int albumIndex = -1;
      for (int i = 0; i < albums.size(); i++) {
        if (albums.get(i).albumName.equals(currentFile.albumName)) {
          currentAlbum = albums.get(i).videos;
          albumIndex = i;
          break;
        }
      }
      if (currentAlbum == null) {
        return;
      }
      if (currentIndex - 1 >= 0) {
        currentIndex = currentIndex - 1;
        currentFile = currentAlbum.get(currentIndex);
        playFile(currentFile);
      } else {
        if (albumIndex - 1 >= 0) {
          albumIndex = albumIndex - 1;
          List<VideoFileData> fd = albums.get(albumIndex).videos;
          // Lands on the last video of the previous album.
          currentIndex = fd.size() - 1;
          currentFile = fd.get(currentIndex);
          playFile(currentFile);
        } else {
          albumIndex = albums.size() - 1;
          VideoAlbumData fd = albums.get(albumIndex);
          currentIndex = fd.videos.size() - 1;
          currentFile = fd.videos.get(currentIndex);
          playFile(currentFile);
        }
      }
      DebugLog.log("currentIndex:" + currentIndex);
    } else {
      if (contextRef != null && contextRef.get() != null) {
        Toast.makeText(contextRef.get(), "No play list", Toast.LENGTH_SHORT).show();
      }
    }
  }


  /**
   * Picks a video uniformly over all albums by drawing a 1-based position in their concatenation
   * and finding the album that contains it.
   */
  public void playRandom() {
    if (albums == null || albums.isEmpty()) {
      if (contextRef != null && contextRef.get() != null) {
        Toast.makeText(contextRef.get(), "No play list", Toast.LENGTH_SHORT).show();
      }
      return;
    }
    int rLength = 0; //总的列表文件数量
    int fdCount = albums.size();
    for (int i = 0; i < fdCount; i++) {
      rLength += albums.get(i).videos.size();
    }
    //随机抽取文件
    int rIndex = 0;
    // rIndex ranges over 1..rLength; with no videos at all it stays 0.
    if (rLength > 0) {
      rIndex = random.nextInt(rLength) + 1;
    }
    int fdIndex = 0;
    int addedSize = 0;
    int cpIndex;
    //找出随机文件所在的列表
    for (int i = 0; i < fdCount; i++) {
      int fcount = albums.get(i).videos.size();
      // Album i covers positions addedSize+1 to addedSize+fcount. Example: sizes [3, 2] and rIndex
      // 4. Album 0 covers 1..3 and misses, so addedSize becomes 3. Album 1 covers 4..5 and
      // matches, so cpIndex = 4 - 3 - 1 = 0.
      if (rIndex > addedSize && rIndex <= addedSize + fcount) {

        cpIndex = rIndex - addedSize - 1;
        fdIndex = i;
        currentIndex = cpIndex;
        DebugLog.log("\nfdIndex:" + fdIndex + " addedSize:" + addedSize + " rIndex:" + rIndex + " fcount:" + fcount + " cpIndex:" + cpIndex);
        break;
      } else if (addedSize == 0 && rIndex == addedSize) {

        fdIndex = 0;
        cpIndex = 0;
        currentIndex = 0;
        DebugLog.log("\nfdIndex:" + fdIndex + " addedSize:" + addedSize + " rIndex:" + rIndex + " fcount:" + fcount + " cpIndex:" + cpIndex);
        break;
      }
      addedSize += fcount;
    }
    VideoAlbumData fd = albums.get(fdIndex);
    // Catches the no-videos case: index 0 in an empty album returns here without playing or
    // showing a toast.
    if (currentIndex >= fd.videos.size()) {
      DebugLog.log("out of bounds");
      return;
    }
    currentFile = fd.videos.get(currentIndex);
    playFile(currentFile);
    DebugLog.log("currentIndex:" + currentIndex);
  }

  /**
   * Saves the currentFile field rather than fd, so callers assign currentFile before calling; a
   * null path then does nothing further.
   */
  public void playFile(VideoFileData fd) {
    PlayPositionStore.saveFile(contextRef.get(), currentFile);

    final String videoPath = fd.path;
    if (videoPath != null) {

      // A missing display name is sent to the listener as a single space.
      String videoName = fd.displayName == null ? " " : fd.displayName;
      if (getListener() != null) {
        getListener().onTitleChanged(videoName);
      }

      // Background route only when the setting is on and the service reports playing. Otherwise
      // the listener receives the path through onSourceChanged. The bare service intent makes the
      // service rebuild its notification from currentFile.
      if (settings.isBackgroundPlay() && MediaPlayerService.playing != null && MediaPlayerService.playing.get()) {
        if (contextRef != null && contextRef.get() != null) {
          Intent intent = new Intent(contextRef.get(), MediaPlayerService.class);
          contextRef.get().startService(intent);
          if (MediaPlayerService.getMediaPlayer() != null) {
            try {
              // reset returns the player to its idle state so a new data source can be set, and
              // prepareAsync prepares without blocking; start waits for onPrepared.
              MediaPlayerService.getMediaPlayer().reset();
              MediaPlayerService.getMediaPlayer().setDataSource(videoPath);
              MediaPlayerService.getMediaPlayer().prepareAsync();
              MediaPlayerService.getMediaPlayer().setOnCompletionListener(iMediaPlayer -> {
                DebugLog.log("OnComplete");
                // Mode 0 stops the service and saves the position, 1 plays next without looping, 2
                // plays random, 3 repeats the current file, and 4 plays next with looping. A timer
                // value of 5 forces mode 0 and clears the timer, so playback stops after the
                // current file.
                SharedPreferences preferences = contextRef.get().getSharedPreferences("Pref", Context.MODE_PRIVATE);
                int playItem = preferences.getInt("key_loop_item", 0);
                int timerItem = preferences.getInt("key_item_timer", 0);
                if (timerItem == 5) {
                  preferences.edit().putInt("key_item_timer", 0).apply();
                  playItem = 0;
                }
                switch (playItem) {
                  case 0: {
                    if (settings.isBackgroundPlay() && MediaPlayerService.playing.get()) { //判断是否后台播放
                      MediaPlayerService.stopPlayback(contextRef.get());
                    }
                    long position = MediaPlayerService.getMediaPlayer().getCurrentPosition();
                    PlayPositionStore.savePosition(contextRef.get(), position);
                    break;
                  }
                  case 1: {
                    playNext(false);
                    break;
                  }
                  case 2: {
                    playRandom();
                    break;
                  }
                  case 3: {
                    playFile(currentFile);
                    break;
                  }
                  case 4: {
                    playNext(true);
                    break;
                  }
                  default:
                    break;
                }
              });
              MediaPlayerService.getMediaPlayer().setOnPreparedListener(iMediaPlayer -> {
                DebugLog.log("OnPrepared");
                MediaPlayerService.getMediaPlayer().start();
              });
            } catch (Throwable e) {
              // Player failures are printed and swallowed, after the title has already been sent
              // to the listener.
              e.printStackTrace();
            }
          }
        }
      } else {
        if (getListener() != null) {
          getListener().onSourceChanged(videoPath);
        }
      }
    }
  }

  /**
   * onTitleChanged precedes every play; onSourceChanged is used for foreground playback; onPlayEnd
   * marks the end of a non-looping run.
   */
  public interface PlaybackListener {
    void onTitleChanged(String title);
    void onSourceChanged(String url);
    void onPlayEnd();
  }
}
