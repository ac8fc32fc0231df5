/*
 * Drives the player's toolbar menu under Robolectric: each test opens VideoPlayerActivity on a
 * 60-second trip.mp4 through MediaHost, picks rows from the list dialogs the menu items open, and
 * checks the toasts, the "Pref" shared preferences, the sleep-timer job in JobScheduler and the
 * share chooser. choose() is the common path: click a menu item, click one row of the dialog it
 * shows, then settle before asserting.
 */
package com.ixrebex.xvideoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.cdfsw.crdgd.R;
import com.ixrebex.xvideoplayer.player.VideoPlayerActivity;
import com.ixrebex.xvideoplayer.services.TimerJobService;
import com.ixrebex.xvideoplayer.settings.PlaybackSettings;
import com.ixrebex.xvideoplayer.widget.media.IjkVideoView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerMenuTest {
    private VideoFileData video;
    private VideoPlayerActivity player;

    @Before
    public void open() throws Exception {
        MediaHost.resetPlayback();
        MediaHost.registerMediaStore();
        video = MediaHost.video("trip.mp4", 60000);
        player = MediaHost.openPlayer(video, 0).get();
    }

    /**
     * The menu item must open a list dialog, as the row at index which of the newest AlertDialog
     * is clicked; MediaHost.settle() afterwards lets the choice take effect before the caller
     * asserts.
     */
    private void choose(int menuItem, int which) {
        shadowOf(player).clickMenuItem(menuItem);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        MediaHost.settle();
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; "Pref" is the file holding the loop, timer and pause keys
     * these tests read.
     */
    private SharedPreferences prefs() {
        return player.getSharedPreferences("Pref", 0);
    }

    /**
     * Returns the pending job with id 22019, or null when it was cancelled or never scheduled.
     */
    private JobInfo timerJob() {
        return player.getSystemService(JobScheduler.class).getPendingJob(22019);
    }

    @Test
    public void menuSetsSpeedRepeatAudioAndSharesTheVideo() {
        // Player and ratio toggles are hidden in this menu while the audio entry shows.
        Menu menu = ((Toolbar) player.findViewById(R.id.toolBar)).getMenu();
        assertFalse(menu.findItem(R.id.action_toggle_player).isVisible());
        assertFalse(menu.findItem(R.id.action_toggle_ratio).isVisible());
        assertTrue(menu.findItem(R.id.audio).isVisible());
        // Row 2 of the speed dialog selects 1.5x, reported in a toast.
        choose(R.id.play_speed, 2);
        assertEquals("speed: 1.5x", ShadowToast.getTextOfLatestToast());
        // The repeat row index is stored as it is: row 4 gives key_loop_item 4.
        choose(R.id.repeat_mode, 4);
        assertEquals(4, prefs().getInt("key_loop_item", 0));
        // Row 1 of the audio dialog turns on background play in PlaybackSettings.
        choose(R.id.audio, 1);
        assertTrue(new PlaybackSettings(player).isBackgroundPlay());
        // The share item starts a chooser whose EXTRA_INTENT holds the send intent; its stream is
        // the media-store content uri built from the video's id.
        shadowOf(player).clickMenuItem(R.id.share);
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://media/external/video/media/" + video.id),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void timerJobPausesThePlayerAndClearsTheTimer() {
        // Row 1 schedules the job for TimerJobService; calling onStartJob directly, as the system
        // would when the job fires, must pause playback, store the position reached in
        // pause_position and reset key_item_timer to 0.
        choose(R.id.timer, 1);
        assertEquals(TimerJobService.class.getName(), timerJob().getService().getClassName());
        // Three seconds of play give a non-zero position to save.
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        Robolectric.buildService(TimerJobService.class).create().get().onStartJob(null);
        MediaHost.settle();
        IjkVideoView view = player.findViewById(R.id.video_view);
        assertFalse(view.isPlaying());
        assertEquals(view.getCurrentPosition(), prefs().getLong("pause_position", -1));
        assertEquals(0, prefs().getInt("key_item_timer", -1));
    }

    @Test
    public void timerDelaysCancelAndStopAtTheEnd() {
        // Rows 1 to 4 delay the job by 15 minutes each with two seconds of slack: row 2 gives a
        // minimum latency of 2 × 15 × 60000 = 1800000 ms and a maximum delay of 1802000 ms; each
        // choice is looked up under the same job id.
        for (int item = 1; item <= 4; item++) {
            choose(R.id.timer, item);
            assertEquals(item * 15 * 60000L, timerJob().getMinLatencyMillis());
            assertEquals(item * 15 * 60000L + 2000, timerJob().getMaxExecutionDelayMillis());
        }
        // Row 0 cancels the timer, so no job stays pending.
        choose(R.id.timer, 0);
        assertNull(timerJob());
        // In a two-video album with loop mode 4 playback would otherwise go on to the next video;
        // row 5 must override that, stopping at the end of trip.mp4 without scheduling any job.
        VideoAlbumData album = new VideoAlbumData();
        album.albumName = "Movies";
        album.videos = Arrays.asList(video, MediaHost.video("beach.mp4", 60000));
        com.ixrebex.xvideoplayer.player.PlaybackManager.albums.add(album);
        prefs().edit().putInt("key_loop_item", 4).apply();
        choose(R.id.timer, 5);
        assertNull(timerJob());
        assertEquals(5, prefs().getInt("key_item_timer", 0));
        IjkVideoView view = player.findViewById(R.id.video_view);
        // Seeking to one second before the 60-second end and idling two seconds runs playback to
        // completion.
        view.seekTo(59000);
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        MediaHost.settle();
        assertEquals("trip.mp4", player.getTitle().toString());
        assertFalse(view.isPlaying());
        assertEquals(0, prefs().getInt("key_item_timer", -1));
    }

    @Test
    public void shareSendsAContentUriAsItIsAndAPathUnknownToTheStoreNot() {
        String[] sources = {"content://media/external/video/media/" + video.id, "file:///sdcard/other.mp4"};
        for (String source : sources) {
            // Each source gets a length registered so the player can open it from an ACTION_VIEW
            // intent, as another app would send it.
            MediaHost.registerLength(source, 60000);
            VideoPlayerActivity viewer = Robolectric.buildActivity(VideoPlayerActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(source))).setup().get();
            MediaHost.settle();
            shadowOf(viewer).clickMenuItem(R.id.share);
            Intent chooser = shadowOf(viewer).getNextStartedActivity();
            if (source.startsWith("content")) {
                assertEquals(Uri.parse(source), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                        .getParcelableExtra(Intent.EXTRA_STREAM));
            } else {
                assertNull(chooser);
                assertEquals("Not support for this file now. ", ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
