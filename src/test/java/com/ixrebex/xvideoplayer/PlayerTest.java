/*
 * Exercises VideoPlayerActivity and PlaybackManager under Robolectric against three 20-second
 * videos: a and b in album A, c in album B. fresh() loads the albums into the static
 * PlaybackManager.albums, and tests open the player the way the album list does, through extras
 * naming the video and its index in its album, or through ACTION_VIEW and ACTION_SEND intents as
 * other apps would. Time moves forward on the main looper with idle(), and click() and open() call
 * MediaHost.settle() so assertions see the result of each action. Stepping runs across album ends
 * in the order a, b, c.
 */
package com.ixrebex.xvideoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cdfsw.crdgd.R;
import com.ixrebex.xvideoplayer.player.PlaybackManager;
import com.ixrebex.xvideoplayer.player.VideoController;
import com.ixrebex.xvideoplayer.player.VideoPlayerActivity;
import com.ixrebex.xvideoplayer.widget.media.IjkVideoView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Ids 1, 2 and 3 are what the pause_video_id and playing_video_id preferences are checked
     * against; each file's 20000 ms length is registered while the object is built.
     */
    private final VideoFileData a = file(1, "A", "a.mp4"), b = file(2, "A", "b.mp4"), c = file(3, "B", "c.mp4");

    @Before
    public void fresh() throws Exception {
        // Playback state is reset first, then albums A and B are added in that order, the order in
        // which playNext and playPrevious cross from one album into the other.
        MediaHost.resetPlayback();
        for (String album : new String[]{"A", "B"}) {
            VideoAlbumData data = new VideoAlbumData();
            data.albumName = album;
            data.videos = new ArrayList<>();
            for (VideoFileData f : new VideoFileData[]{a, b, c}) {
                if (f.albumName.equals(album)) {
                    data.videos.add(f);
                }
            }
            PlaybackManager.albums.add(data);
        }
    }

    /**
     * The path /sdcard/ALBUM/NAME is also the key the length is registered under, so a player
     * source built from it plays for 20 seconds.
     */
    private static VideoFileData file(long id, String album, String name) {
        VideoFileData f = new VideoFileData();
        f.id = id;
        f.albumName = album;
        f.displayName = name;
        f.path = "/sdcard/" + album + "/" + name;
        MediaHost.registerLength(f.path, 20000);
        return f;
    }

    /** Opens the player as the album list does. */
    private static VideoPlayerActivity open(VideoFileData f, int position) {
        // Both extra keys carry the com.cdfsw.crdgd prefix; position is the index inside the
        // video's own album, not across albums.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        intent.putExtra("com.cdfsw.crdgd.videoData", f);
        intent.putExtra("com.cdfsw.crdgd.positionInAlbum", position);
        return open(intent);
    }

    private static VideoPlayerActivity open(Intent intent) {
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        MediaHost.settle();
        return activity;
    }

    /**
     * Moves the main looper's clock forward, which drives the player's progress and its timed
     * hiding in these tests.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(VideoPlayerActivity activity, int id) {
        activity.findViewById(id).performClick();
        MediaHost.settle();
    }

    private static String text(VideoPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static IjkVideoView video(VideoPlayerActivity activity) {
        return activity.findViewById(R.id.video_view);
    }

    /** The music stream at volume 5, not muted. */
    private static AudioManager audio() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Robolectric starts the stream at 0, so this gives volume drags and mute a level to
        // change.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        return audio;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Pref", 0);
    }

    @Test
    public void playsFromTheListWithTimesAndControls() {
        // The first open shows a guide dialog, dismissed here so later input reaches the player.
        VideoPlayerActivity player = open(a, 0);
        assertEquals("a.mp4", player.getTitle().toString());
        ShadowDialog.getLatestDialog().dismiss();
        idle(3000);
        // The seek bar runs from 0 to 1000: 3000 ms of 20000 gives 3000 × 1000 / 20000 = 150.
        assertEquals("00:03", text(player, R.id.playedTimeTv));
        assertEquals("00:20", text(player, R.id.totalTimeTv));
        assertEquals(150, ((SeekBar) player.findViewById(R.id.seekBar)).getProgress());
        VideoController controller = player.findViewById(R.id.videoController);
        // 2.1 more seconds without input hide the controller; a drag that starts and ends at one
        // point is a tap, which shows it again.
        idle(2100);
        assertFalse(controller.isShowing());
        View window = player.getWindow().getDecorView();
        MediaHost.drag(window, window.getWidth() / 2f, window.getHeight() / 2f, window.getWidth() / 2f, window.getHeight() / 2f);
        assertTrue(controller.isShowing());
        // Opening a second video must not show the guide again, so only one dialog was ever shown.
        open(b, 1);
        assertEquals("the guide shows once", 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void controlsPlaySeekStepLockResizeMuteAndTurn() {
        AudioManager audio = audio();
        // Playback starts on its own, so the first click pauses; the play icon's drawable level is
        // 0 when paused and 1 when playing.
        VideoPlayerActivity player = open(b, 1);
        IjkVideoView video = video(player);
        ImageView play = player.findViewById(R.id.playIv);
        click(player, R.id.playIv);
        assertFalse(video.isPlaying());
        assertEquals(0, play.getDrawable().getLevel());
        click(player, R.id.playIv);
        assertTrue(video.isPlaying());
        assertEquals(1, play.getDrawable().getLevel());
        SeekBar bar = player.findViewById(R.id.seekBar);
        // Progress 500 of 1000 on a 20000 ms video seeks to 10000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        MediaHost.settle();
        assertEquals(10000, video.getCurrentPosition());
        // From b, next plays c in album B; two steps back from c land on a.
        click(player, R.id.nextIv);
        assertEquals("c.mp4", player.getTitle().toString());
        click(player, R.id.previousIv);
        click(player, R.id.previousIv);
        assertEquals("a.mp4", player.getTitle().toString());
        // Three taps of the resize button cycle the aspect mode to 16:9, reported in a toast.
        for (int i = 0; i < 3; i++) {
            click(player, R.id.fullScreenIv);
        }
        assertEquals("16:9", ShadowToast.getTextOfLatestToast());
        click(player, R.id.silenceIv);
        assertEquals("Sound off", ShadowToast.getTextOfLatestToast());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // Night mode sets the window brightness to 0.2.
        click(player, R.id.nightModeIv);
        assertEquals("Night mode", ShadowToast.getTextOfLatestToast());
        assertEquals(0.2f, player.getWindow().getAttributes().screenBrightness, 0);
        // Locking hides the other controls but keeps the lock button and pins the orientation to
        // sensor portrait; unlocking returns to SENSOR, and the orientation button then switches
        // to sensor landscape.
        click(player, R.id.lockOperationIv);
        assertEquals("Screen locked", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.silenceIv).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.lockOperationIv).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, player.getRequestedOrientation());
        click(player, R.id.lockOperationIv);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, player.getRequestedOrientation());
        click(player, R.id.orientationIv);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
    }

    @Test
    public void gesturesSetBrightnessVolumeAndPosition() {
        AudioManager audio = audio();
        VideoPlayerActivity player = open(a, 0);
        IjkVideoView video = video(player);
        // A vertical drag at a fifth of the width changes brightness and one at four fifths
        // changes volume; the upward drag over 60% of the height gives 70% brightness, also saved
        // as the brightness preference.
        float w = video.getWidth(), h = video.getHeight();
        MediaHost.drag(video, w * 0.2f, h * 0.8f, w * 0.2f, h * 0.2f);
        assertEquals("Brightness: 70%", text(player, R.id.brightnessTv));
        assertEquals(0.7f, prefs().getFloat("brightness", 0), 0.001);
        MediaHost.drag(video, w * 0.8f, h * 0.8f, w * 0.8f, h * 0.2f);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 5);
        // Two seconds pass between gestures before a horizontal drag across 60% of the width,
        // which must seek at least 10000 ms forward and leave playback running.
        idle(2000);
        MediaHost.drag(video, w * 0.2f, h * 0.5f, w * 0.8f, h * 0.5f);
        MediaHost.settle();
        assertTrue(video.getCurrentPosition() >= 10000);
        assertTrue(video.isPlaying());
    }

    @Test
    public void completionStopsAndSavesThePosition() {
        VideoPlayerActivity player = open(a, 0);
        // Running past the 20-second end stops playback, stores id 1 with the full length as the
        // pause point, and shows the paused icon again.
        idle(21000);
        assertFalse(video(player).isPlaying());
        assertEquals(1, prefs().getLong("pause_video_id", -1));
        assertEquals(20000, prefs().getLong("pause_position", -1));
        assertEquals(0, ((ImageView) player.findViewById(R.id.playIv)).getDrawable().getLevel());
    }

    @Test
    public void completionFollowsTheRepeatModeAndTheTimer() {
        // key_loop_item is read at each completion, so changing it between idles changes what
        // happens next; with 4, the end of c wraps to a, the first video of all albums.
        VideoPlayerActivity player = open(c, 0);
        prefs().edit().putInt("key_loop_item", 4).apply();
        idle(20500);
        assertEquals("4 wraps to the first video", "a.mp4", player.getTitle().toString());
        // With 3, a plays again after its end; with 1, 41 seconds step a to b to c, and the end of
        // c shows "Play end." and stops instead of wrapping.
        prefs().edit().putInt("key_loop_item", 3).apply();
        idle(20500);
        assertEquals("a.mp4", player.getTitle().toString());
        assertTrue(video(player).isPlaying());
        prefs().edit().putInt("key_loop_item", 1).apply();
        idle(41000);
        assertEquals("c.mp4", player.getTitle().toString());
        idle(20500);
        assertEquals("1 does not wrap", "Play end.", ShadowToast.getTextOfLatestToast());
        assertFalse(video(player).isPlaying());
        // Timer 5 stops at the end of the current video even under loop 4 and is then reset to 0,
        // so the next completion wraps again from c to a.
        prefs().edit().putInt("key_loop_item", 4).putInt("key_item_timer", 5).apply();
        click(player, R.id.playIv);
        idle(20500);
        assertFalse("item 5 stops at the end", video(player).isPlaying());
        assertEquals(0, prefs().getInt("key_item_timer", -1));
        click(player, R.id.playIv);
        idle(20500);
        assertEquals("once", "a.mp4", player.getTitle().toString());
        // With mode 2, playback goes on after the end of a.
        prefs().edit().putInt("key_loop_item", 2).apply();
        idle(20500);
        assertTrue(video(player).isPlaying());
    }

    @Test
    public void leavingSavesThePositionAndReopeningResumes() {
        // Recreating the activity must keep the position; destroying it saves pause_position
        // between 4000 and 5000 together with the paused video's id, the album name and the
        // playing id.
        ActivityController<VideoPlayerActivity> first = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent().putExtra("com.cdfsw.crdgd.videoData", b).putExtra("com.cdfsw.crdgd.positionInAlbum", 1)).setup();
        MediaHost.settle();
        idle(4000);
        first.recreate();
        MediaHost.settle();
        assertTrue("a new screen goes on", video(first.get()).getCurrentPosition() >= 4000);
        first.pause().stop().destroy();
        long saved = prefs().getLong("pause_position", -1);
        assertTrue(saved >= 4000 && saved < 5000);
        assertEquals(2, prefs().getLong("pause_video_id", -1));
        assertEquals("A", prefs().getString("playing_album", null));
        assertEquals(2, prefs().getLong("playing_video_id", -1));
        // Reopening b resumes from the saved point; the check expects it at least 100 ms and under
        // a second past it.
        int resumed = video(open(b, 1)).getCurrentPosition();
        assertTrue(resumed >= saved + 100 && resumed < saved + 1000);
    }

    @Test
    public void leavingGivesBackTheFocusAndComingBackKeepsTheSoundChosen() {
        // Each pass toggles mute, leaves, and returns after 600 ms; the state chosen before
        // leaving holds after resuming, first muted, then not.
        AudioManager audio = audio();
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent().putExtra("com.cdfsw.crdgd.videoData", a).putExtra("com.cdfsw.crdgd.positionInAlbum", 0)).setup();
        MediaHost.settle();
        for (boolean muted : new boolean[]{true, false}) {
            click(player.get(), R.id.silenceIv);
            player.pause();
            idle(600);
            player.resume();
            assertEquals(muted, audio.isStreamMute(AudioManager.STREAM_MUSIC));
        }
        // The listener given up on leaving is the one that last requested audio focus.
        assertEquals(shadowOf(audio).getLastAudioFocusRequest().listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void resumesOnlyTheVideoWithTheSavedId() {
        // A saved position is used only when pause_video_id equals the opened video's id: a, id 1,
        // ignores the 7000 ms saved for id 2.
        prefs().edit().putLong("pause_video_id", 2).putLong("pause_position", 7000).apply();
        assertTrue(video(open(a, 0)).getCurrentPosition() < 1000);
        prefs().edit().putLong("pause_video_id", -1).apply();
        // A saved id of -1 with a video whose id is also -1 still starts at the beginning, so -1
        // never counts as a match.
        VideoFileData unknown = file(-1, "A", "u.mp4");
        assertTrue(video(open(unknown, 0)).getCurrentPosition() < 1000);
    }

    @Test
    public void opensFilesFromOtherAppsWithoutAlbumSteps() {
        // a is made the manager's current file first, so the last check shows that opens from
        // other apps leave it in place.
        PlaybackManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentFile(a);
        // The %20 in the uri is decoded to a space in the title.
        Uri uri = Uri.parse("file:///sdcard/My%20Clip.mp4");
        MediaHost.registerLength(uri.toString(), 20000);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*");
        assertEquals(VideoPlayerActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(view, 0).activityInfo.name);
        VideoPlayerActivity player = open(view);
        idle(2000);
        assertEquals("My Clip.mp4", player.getTitle().toString());
        assertEquals("00:02", text(player, R.id.playedTimeTv));
        // A file from another app belongs to no album, so next and previous keep the same video.
        click(player, R.id.nextIv);
        assertEquals("My Clip.mp4", player.getTitle().toString());
        MediaHost.registerMediaStore();
        // A video added to the media store and sent by content uri through ACTION_SEND plays under
        // its display name; ACTION_VIEW with the same uri gives the same title.
        Uri sent = MediaHost.addVideo(new File("/sdcard/Movies/sent.mp4"), 20000);
        MediaHost.registerLength(sent.toString(), 20000);
        player = open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, sent));
        idle(1000);
        assertEquals("sent.mp4", player.getTitle().toString());
        assertTrue(video(player).getCurrentPosition() >= 1000);
        click(player, R.id.previousIv);
        assertEquals("sent.mp4", player.getTitle().toString());
        assertEquals(a, PlaybackManager.getInstance(player).getCurrentFile());
        assertEquals("sent.mp4", open(new Intent(Intent.ACTION_VIEW, sent)).getTitle().toString());
    }

    @Test
    public void titlesDecodeTheFileName() {
        // "+" decodes to a space and "%23" to "#", while "%." is no valid escape and stays as
        // written.
        String[][] cases = {{"file:///sdcard/a+b%23.mp4", "a b#.mp4"}, {"file:///sdcard/100%.mp4", "100%.mp4"}};
        for (String[] item : cases) {
            assertEquals(item[1], open(new Intent(Intent.ACTION_VIEW, Uri.parse(item[0]))).getTitle().toString());
        }
        // With no data the title stays the app name, an error toast shows, and the activity
        // finishes.
        VideoPlayerActivity none = open(new Intent(Intent.ACTION_VIEW));
        assertEquals("Video Player", none.getTitle().toString());
        assertEquals(none.getString(R.string.parse_file_path_error), ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void albumStepsCrossAlbumEnds() {
        // With no current file playNext shows "No play list"; from b at index 1, next reaches c,
        // then the end toast and onPlayEnd; playNext(true) wraps to a, and previous from a wraps
        // back to c, then b.
        PlaybackManager manager = PlaybackManager.getInstance(RuntimeEnvironment.getApplication());
        List<String> played = new ArrayList<>();
        manager.setListener(new PlaybackManager.PlaybackListener() {
            public void onTitleChanged(String title) {
            }

            public void onSourceChanged(String url) {
                played.add(url.substring(url.lastIndexOf('/') + 1));
            }

            public void onPlayEnd() {
                played.add("end");
            }
        });
        manager.playNext(false);
        assertEquals("No play list", ShadowToast.getTextOfLatestToast());
        manager.setCurrentFile(b);
        manager.setCurrentIndex(1);
        manager.playNext(false);
        manager.playNext(false);
        assertEquals("Play end.", ShadowToast.getTextOfLatestToast());
        manager.playNext(true);
        manager.playPrevious();
        manager.playPrevious();
        assertEquals("[c.mp4, end, a.mp4, c.mp4, b.mp4]", played.toString());
        Set<String> shuffled = new HashSet<>();
        // A hundred random picks over three videos must reach all three.
        for (int i = 0; i < 100; i++) {
            manager.playRandom();
            shuffled.add(manager.getCurrentFile().displayName);
        }
        assertEquals(3, shuffled.size());
    }

    @Test
    public void seekGestureStepsBySpeedWithinTheVideo() {
        VideoPlayerActivity player = open(a, 0);
        IjkVideoView video = video(player);
        SeekBar bar = player.findViewById(R.id.seekBar);
        // The step grows with gesture speed and ignores its sign: under 100 gives 1000 ms, 100 to
        // 199 gives 2000, 200 and 300 give 3000, 301 gives 4000; the boolean sets the direction,
        // so -199 still moves forward.
        float[] speeds = {50, 99, 100, -199, 200, 300, 301};
        int[] steps = {1000, 1000, 2000, 2000, 3000, 3000, 4000};
        int position = video.getCurrentPosition();
        for (int i = 0; i < speeds.length; i++) {
            player.seekByGesture(false, speeds[i]);
            MediaHost.settle();
            assertEquals(position + steps[i], video.getCurrentPosition());
            position += steps[i];
        }
        // Five fast backward steps from about 16 seconds in reach the start and stop there, and
        // the bar already reads 0 before onGestureEnd is called.
        for (int i = 0; i < 5; i++) {
            player.seekByGesture(true, 400);
        }
        MediaHost.settle();
        assertEquals(0, bar.getProgress());
        player.onGestureEnd();
        // From 19000 ms a fast forward step stops at the 20000 ms end, which is progress 1000.
        video.seekTo(19000);
        MediaHost.settle();
        player.seekByGesture(false, 400);
        MediaHost.settle();
        assertEquals(1000, bar.getProgress());
    }
}
