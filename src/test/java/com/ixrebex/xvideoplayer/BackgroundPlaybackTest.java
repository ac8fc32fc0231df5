/*
 * Runs Robolectric scenarios covering the handover of playback from VideoPlayerActivity to
 * MediaPlayerService and back, the service's next, previous and stop broadcasts, and its
 * notification text. setUp clears shared playback state through MediaHost, adds a "Movies" album
 * (trip 60 s, beach 90 s) to PlaybackManager and turns background play on; a test may turn it off
 * again. The helpers advance the main looper, read the posted notification, press its actions by
 * title and send broadcasts with a chosen key_loop_item value.
 */
package com.ixrebex.xvideoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.cdfsw.crdgd.R;
import com.ixrebex.xvideoplayer.player.PlaybackManager;
import com.ixrebex.xvideoplayer.player.VideoPlayerActivity;
import com.ixrebex.xvideoplayer.services.MediaPlayerService;
import com.ixrebex.xvideoplayer.settings.PlaybackSettings;
import com.ixrebex.xvideoplayer.widget.media.IjkVideoView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private VideoFileData trip;
    private VideoFileData beach;

    @Before
    public void setUp() throws Exception {
        // PlaybackManager.albums and the service's player are static, so they are cleared before
        // each test.
        MediaHost.resetPlayback();
        MediaHost.registerMediaStore();
        trip = MediaHost.video("trip.mp4", 60000);
        beach = MediaHost.video("beach.mp4", 90000);
        VideoAlbumData album = new VideoAlbumData();
        album.albumName = "Movies";
        album.videos = Arrays.asList(trip, beach);
        PlaybackManager.albums.add(album);
        new PlaybackSettings(app).setBackgroundPlay(true);
    }

    /**
     * Advances the main looper's clock by ms so posted work runs, then calls MediaHost.settle.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        MediaHost.settle();
    }

    private Notification shown() {
        // Returns null once the notification with id 2018 has been cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2018);
    }

    private void press(String button) throws Exception {
        for (Notification.Action action : shown().actions) {
            // contentEquals compares the action's CharSequence title with the plain button text.
            if (button.contentEquals(action.title)) {
                action.actionIntent.send();
            }
        }
        MediaHost.settle();
    }

    private void broadcast(int loopItem, String action) {
        // The loop value is written to the Pref preferences before the broadcast, so it is in
        // place when the service handles it.
        app.getSharedPreferences("Pref", 0).edit().putInt("key_loop_item", loopItem).apply();
        app.sendBroadcast(new Intent(app.getPackageName() + action));
        MediaHost.settle();
    }

    @Test
    public void leavingHandsPlaybackToTheServiceAndComingBackTakesItBack() throws Exception {
        ActivityController<VideoPlayerActivity> player = MediaHost.openPlayer(trip, 0);
        // After two seconds of play, pausing and stopping the activity starts the service, which
        // is then built from that started intent.
        idle(2000);
        player.pause().stop();
        MediaHost.settle();
        ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle(1000);
        assertTrue(MediaPlayerService.getMediaPlayer().isPlaying());
        assertEquals("trip.mp4", shown().extras.getString(Notification.EXTRA_TITLE));
        // About three seconds have played in all, so the text shows position over length as
        // 00:03/01:00.
        assertEquals("00:03/01:00", shown().extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification would reopen the player for the same file, flagged as coming
        // from the notification.
        Bundle open = shadowOf(shown().contentIntent).getSavedIntent().getExtras();
        assertTrue(open.getBoolean(app.getPackageName() + "isFromNotification"));
        assertEquals(trip.path, open.getString(app.getPackageName() + ".videoPath"));
        press("Pause");
        long position = MediaPlayerService.getMediaPlayer().getCurrentPosition();
        // Pausing from the notification stores the player's position in pause_position.
        assertEquals(position, app.getSharedPreferences("Pref", 0).getLong("pause_position", -1));
        press("Play");
        idle(1000);
        // Returning to the activity stops the service; the view then plays the taken-back player
        // at least one second past the paused position, because Play ran for a second in the
        // service.
        player.restart().start().resume();
        MediaHost.settle();
        assertFalse(MediaPlayerService.playing.get());
        assertEquals(MediaPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(shown());
        IjkVideoView view = player.get().findViewById(R.id.video_view);
        assertTrue(view.isPlaying());
        assertTrue(view.getCurrentPosition() >= position + 1000);
        // playNext moves on to beach, and the view reports its 90000 ms duration.
        PlaybackManager.getInstance(app).playNext(false);
        MediaHost.settle();
        assertEquals(90000, view.getDuration());
    }

    @Test
    public void withAudioOffLeavingPauses() {
        new PlaybackSettings(app).setBackgroundPlay(false);
        ActivityController<VideoPlayerActivity> player = MediaHost.openPlayer(trip, 0);
        player.pause().stop();
        // With background play off, stopping the activity starts no service and leaves the view
        // paused.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(((IjkVideoView) player.get().findViewById(R.id.video_view)).isPlaying());
    }

    @Test
    public void serviceNextAndPreviousFollowTheRepeatModeAndCloseStopsIt() {
        PlaybackManager manager = PlaybackManager.getInstance(app);
        manager.setCurrentFile(trip);
        manager.setCurrentIndex(0);
        // The service is given a player that has not been prepared, with the playing flag already
        // set.
        MediaPlayerService.setMediaPlayer(new IjkMediaPlayer());
        MediaPlayerService.playing.set(true);
        Robolectric.buildService(MediaPlayerService.class).create();
        // With key_loop_item 4, NEXT moves from trip to beach; with 1, PREVIOUS moves back to
        // trip; with 0, PREVIOUS from trip gives beach.
        broadcast(4, ".NEXT");
        assertEquals(beach, manager.getCurrentFile());
        broadcast(1, ".PREVIOUS");
        assertEquals(trip, manager.getCurrentFile());
        broadcast(0, ".PREVIOUS");
        assertEquals(beach, manager.getCurrentFile());
        // A file from another album stays current on NEXT with 0, while NEXT with 2 picks a file
        // from the Movies album and plays it.
        VideoFileData elsewhere = MediaHost.video("other.mp4", 60000);
        elsewhere.albumName = "Other";
        manager.setCurrentFile(elsewhere);
        broadcast(0, ".NEXT");
        assertEquals(elsewhere, manager.getCurrentFile());
        broadcast(2, ".NEXT");
        assertTrue(PlaybackManager.albums.get(0).videos.contains(manager.getCurrentFile()));
        assertTrue(MediaPlayerService.getMediaPlayer().isPlaying());
        // STOP_SERVICE stops the player, clears the playing flag and stops the service.
        broadcast(2, ".STOP_SERVICE");
        assertFalse(MediaPlayerService.getMediaPlayer().isPlaying());
        assertFalse(MediaPlayerService.playing.get());
        assertEquals(MediaPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serviceTakesTheAlbumPositionItIsGiven() {
        PlaybackManager.getInstance(app).setCurrentFile(beach);
        // The positionInAlbum extra sets the current index, and the title shows that file's name.
        Intent start = new Intent(app, MediaPlayerService.class).putExtra(app.getPackageName() + ".positionInAlbum", 1);
        Robolectric.buildService(MediaPlayerService.class, start).create().startCommand(0, 1);
        assertEquals(1, PlaybackManager.getInstance(app).getCurrentIndex());
        assertEquals("beach.mp4", shown().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void notificationTimeTextFollowsThePlayer() throws Exception {
        Intent start = new Intent(app, MediaPlayerService.class).putExtra(".name", "clip").putExtra(".third", true);
        Robolectric.buildService(MediaPlayerService.class, start).create().startCommand(0, 1);
        MediaHost.settle();
        // With no prepared player set, the time text reads 00:00/00:00; the title comes from the
        // .name extra.
        assertEquals("00:00/00:00", shown().extras.getString(Notification.EXTRA_TEXT));
        // 3725000 ms is 1 h 2 min 5 s, so the length shows as 1:02:05 with the hour unpadded,
        // while the 65000 ms position shows as 01:05 with no hour field.
        MediaHost.registerLength(trip.path + ".long", 3725000);
        IjkMediaPlayer player = new IjkMediaPlayer();
        player.setDataSource(trip.path + ".long");
        player.prepareAsync();
        MediaHost.settle();
        player.seekTo(65000);
        MediaPlayerService.setMediaPlayer(player);
        press("Play");
        assertEquals("01:05/1:02:05", shown().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("clip", shown().extras.getString(Notification.EXTRA_TITLE));
        // After 1.1 s of looper time, the position text has advanced one second to 01:06.
        idle(1100);
        assertEquals("01:06/1:02:05", shown().extras.getString(Notification.EXTRA_TEXT));
    }
}
