/*
 * Drives VideoPlayerActivity under Robolectric through its subtitle menu item and dialog. It
 * covers choosing a local file, the on/off toggle, downloading from a local HTTP server,
 * cancelling, and which cue text shows at given positions for SRT and ASS files. setUp puts one
 * TestScheduler behind both Rx computation and io. It then writes a video into a temporary
 * "Movies" folder, adds it to the media store and launches the player with it. tick() moves the Rx
 * clock and the main looper by the same 500 ms, and at() seeks, ticks and reads the subtitle view.
 * Tests must turn subtitles on, through turnOn() or the dialog, before at() can return text.
 */
package com.ixrebex.xvideoplayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.cdfsw.crdgd.R;
import com.ixrebex.xvideoplayer.player.VideoPlayerActivity;
import com.ixrebex.xvideoplayer.store.PlayPositionStore;
import com.ixrebex.xvideoplayer.widget.media.IjkVideoView;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Subtitles through the player's menu and dialog. Rx background work runs on a worker thread at
 * a clock the test moves in half seconds together with the player's.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {
    /**
     * Three cues: 1.0–3.0 s with italic tags, 2.5–4.0 s overlapping the first, and 6.0–7.0 s. The
     * tests expect tags stripped ("Hello world") and overlapping cues joined by a newline, so at
     * 2700 ms both are active and the text is "Hello world\nSecond".
     */
    static final String SRT = "1\n00:00:01,000 --> 00:00:03,000\nHello <i>world</i>\n\n"
            + "2\n00:00:02,500 --> 00:00:04,000\nSecond\n\n3\n00:00:06,000 --> 00:00:07,000\nLast\n";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * One TestScheduler serves as both computation and io scheduler, so delayed Rx work runs only
     * when tick() advances it.
     */
    private final TestScheduler clock = new TestScheduler();
    private ActivityController<VideoPlayerActivity> controller;
    private VideoPlayerActivity player;
    private File folder;
    private File video;

    @Before
    public void setUp() throws IOException {
        // These handlers are set before start() builds the activity, so any computation or io
        // scheduler the player asks for during creation is already the test clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setIoSchedulerHandler(s -> clock);
        MediaHost.registerMediaStore();
        folder = tmp.newFolder("Movies");
        video = write("trip.mp4", "video");
        VideoFileData data = new VideoFileData();
        // The player gets the media store row id of the inserted video, so its lookups by id find
        // this row.
        data.id = ContentUris.parseId(MediaHost.addVideo(video, 60000));
        data.path = video.getAbsolutePath();
        data.displayName = video.getName();
        data.albumName = "Movies";
        // The extra keys are the application's package name plus a suffix, so they follow whatever
        // application id the build uses.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        start(new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra(pkg + ".videoData", data).putExtra(pkg + ".positionInAlbum", 0));
    }

    @After
    public void tearDown() {
        // The menu test destroys its first activity itself; start() replaces controller, so this
        // call always ends the latest one.
        controller.pause().stop().destroy();
        // Resetting stops the shared TestScheduler from leaking into later tests in the same JVM.
        RxJavaPlugins.reset();
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        player = controller.get();
        // Every helper that acts on the UI ends with MediaHost.settle(), so callers assert right
        // after it.
        MediaHost.settle();
    }

    private File write(String name, String text) throws IOException {
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Half a second of playback; the background work due in it runs on a worker thread.
     */
    private void tick() throws InterruptedException {
        // TestScheduler runs due actions on the thread that calls advanceTimeBy, so the work runs
        // off the main thread. join() waits for it before the looper idles and handles whatever it
        // posted.
        Thread worker = new Thread(() -> clock.advanceTimeBy(500, TimeUnit.MILLISECONDS));
        worker.start();
        worker.join();
        // Idling the looper for the same 500 ms keeps handler delays on the main thread in step
        // with the Rx clock.
        shadowOf(getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
    }

    /**
     * The subtitle shown at position ms.
     */
    private String at(int ms) throws InterruptedException {
        ((IjkVideoView) player.findViewById(R.id.video_view)).seekTo(ms);
        // Runs the work posted by the seek before the clock moves, so the following tick sees the
        // new position.
        shadowOf(getMainLooper()).idle();
        tick();
        TextView view = player.findViewById(R.id.subtitleTv);
        // A view that is not shown counts as no subtitle, so "" means hidden, not only empty text.
        return view.isShown() ? view.getText().toString() : "";
    }

    private Dialog openDialog() {
        shadowOf(player).clickMenuItem(R.id.subtitle);
        MediaHost.settle();
        // The tests take the most recent Robolectric dialog as the one the menu item opened.
        return ShadowDialog.getLatestDialog();
    }

    private void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        MediaHost.settle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void turnOn() throws InterruptedException {
        tap(openDialog(), R.id.toggleSubtitle);
        // The tick lets the subtitle file load on the Rx clock before at() seeks.
        tick();
    }

    @Test
    public void menuOpensDialogForPlayingFileOrSaysPathMissing() {
        Dialog dialog = openDialog();
        assertTrue(dialog.isShowing());
        // The dialog's fragment is tagged "sub" and receives the playing file's path and name as
        // arguments.
        Bundle args = player.getSupportFragmentManager().findFragmentByTag("sub").getArguments();
        assertEquals(video.getAbsolutePath(), args.getString("filePath"));
        assertEquals("trip.mp4", args.getString("fileName"));
        assertEquals("Turn subtitles on", text(dialog, R.id.toggleSubtitle));
        controller.pause().stop().destroy();
        // Media id 99 was never inserted, so this player has no file path; the menu must then
        // toast and add no fragment.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/video/media/99"),
                player, VideoPlayerActivity.class));
        // Clears earlier toasts so only one shown after this point can satisfy the assertion.
        ShadowToast.reset();
        shadowOf(player).clickMenuItem(R.id.subtitle);
        MediaHost.settle();
        assertEquals("Cannot find the file", ShadowToast.getTextOfLatestToast());
        assertNull(player.getSupportFragmentManager().findFragmentByTag("sub"));
    }

    @Test
    public void chooseLocalFileShowsItsLines() throws Exception {
        write("other.srt", SRT);
        // notes.txt makes the item count of 1 show that files other than subtitles are left out of
        // the list.
        write("notes.txt", "x");
        Dialog dialog = openDialog();
        tap(dialog, R.id.localSubtitle);
        // The local browser opens in the playing video's folder.
        assertEquals(folder.getAbsolutePath(), text(dialog, R.id.pathTv));
        RecyclerView list = dialog.findViewById(R.id.fileRCV);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("other.srt", ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        tap(dialog, R.id.okBtn);
        assertFalse(dialog.isShowing());
        assertTrue(PlayPositionStore.isSubtitleEnabled(player));
        assertEquals(new File(folder, "other.srt").getAbsolutePath(),
                PlayPositionStore.findSubtitlePath(player, video.getAbsolutePath()));
        // This tick loads the chosen file before at() seeks.
        tick();
        assertEquals("Hello world", at(1500));
    }

    @Test
    public void toggleTurnsSubtitlesOnAndOff() throws Exception {
        // trip.srt shares the video's base name, which is what the toggle finds without a file
        // being chosen.
        write("trip.srt", SRT);
        Dialog dialog = openDialog();
        tap(dialog, R.id.toggleSubtitle);
        assertFalse(dialog.isShowing());
        assertEquals("Subtitles on", ShadowToast.getTextOfLatestToast());
        tick();
        assertEquals("Hello world", at(1500));
        dialog = openDialog();
        assertEquals("Turn subtitles off", text(dialog, R.id.toggleSubtitle));
        tap(dialog, R.id.toggleSubtitle);
        assertEquals("Subtitles off", ShadowToast.getTextOfLatestToast());
        // 1500 ms lies inside the first cue, so "" shows the toggle really hid the text.
        assertEquals("", at(1500));
    }

    @Test
    public void downloadSavesBesideVideoOrSaysWhyNot() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path answers; HttpServer replies 404 to paths with no context, which the
        // missing.srt request relies on.
        server.createContext("/subs/en.srt", exchange -> {
            byte[] body = SRT.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        File saved = new File(folder, "trip.srt");
        try {
            Dialog dialog = openDialog();
            tap(dialog, R.id.downloadFromNetwork);
            assertTrue(dialog.findViewById(R.id.downloadLayout).isShown());
            EditText address = dialog.findViewById(R.id.editTextSubtitle);
            address.setText("typed");
            tap(dialog, R.id.clearTextIv);
            assertEquals("", address.getText().toString());
            // A 404 must toast the status, keep the dialog open, save no file and leave subtitles
            // off.
            address.setText(base + "/missing.srt");
            tap(dialog, R.id.okBtn);
            tick();
            assertEquals("Download failed: HTTP 404", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            assertFalse(saved.exists() || PlayPositionStore.isSubtitleEnabled(player));
            // The query string does not affect the saved name: the file is stored as trip.srt
            // beside the video.
            address.setText(base + "/subs/en.srt?lang=en");
            tap(dialog, R.id.okBtn);
            tick();
            assertEquals("Subtitle downloaded", ShadowToast.getTextOfLatestToast());
            assertFalse(dialog.isShowing());
            assertEquals(SRT, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            tick();
            assertEquals("Hello world", at(1500));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void cancelChangesNothing() throws Exception {
        write("other.srt", SRT);
        Dialog dialog = openDialog();
        tap(dialog, R.id.localSubtitle);
        ((RecyclerView) dialog.findViewById(R.id.fileRCV)).getChildAt(0).performClick();
        tap(dialog, R.id.cancelBtn);
        assertFalse(dialog.isShowing());
        assertFalse(PlayPositionStore.isSubtitleEnabled(player));
        assertNull(PlayPositionStore.findSubtitlePath(player, video.getAbsolutePath()));
    }

    @Test
    public void linesShownInsideBetweenAndAfterCues() throws Exception {
        write("trip.srt", SRT);
        turnOn();
        // 500 ms is before any cue. 1000 ms is a cue start, so starts count as inside. At 3000 ms
        // the first cue has ended and only "Second" shows, so ends count as outside, and 4000 ms
        // likewise shows nothing. 6500 ms lies in the last cue and 9000 ms is past all of them.
        assertEquals("", at(500));
        assertEquals("Hello world", at(1000));
        assertEquals("Hello world\nSecond", at(2700));
        assertEquals("Second", at(3000));
        assertEquals("", at(4000));
        assertEquals("Last", at(6500));
        assertEquals("", at(9000));
    }

    @Test
    public void assFileShowsItsLines() throws Exception {
        // One Dialogue line from 1.00 s to 3.00 s; its \N (written "\\N" in Java) is expected to
        // become a newline.
        write("trip.ass", "[Script Info]\nScriptType: v4.00+\n\n[V4+ Styles]\nFormat: Name, Fontname, "
                + "Fontsize, PrimaryColour, SecondaryColour, OutlineColour, BackColour, Bold, Italic, "
                + "Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, BorderStyle, Outline, Shadow, "
                + "Alignment, MarginL, MarginR, MarginV, Encoding\nStyle: Default,Arial,20,&H00FFFFFF,"
                + "&H000000FF,&H00000000,&H00000000,0,0,0,0,100,100,0,0,1,2,2,2,10,10,10,1\n\n"
                + "[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, "
                + "Text\nDialogue: 0,0:00:01.00,0:00:03.00,Default,,0,0,0,,Ass one\\NAss two\n");
        turnOn();
        assertEquals("Ass one\nAss two", at(2000));
        // 3500 ms is after that dialogue's 3.00 s end.
        assertEquals("", at(3500));
    }

    @Test
    public void noSubtitleFileSaysSoAndShowsNothing() throws Exception {
        // The folder holds no trip.srt or trip.ass, so turning on must report the missing file and
        // show nothing.
        turnOn();
        assertEquals("Cannot find the file", ShadowToast.getTextOfLatestToast());
        assertEquals("", at(1500));
    }
}
