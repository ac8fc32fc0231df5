/*
 * Checks the main screen of MainActivity under Robolectric: the album list, album contents and
 * their order, permission refusal, pull-to-refresh, back navigation, the accent on the playing
 * album or video, and the privacy-policy page. Videos get an exact size and modification time and
 * are registered through MediaHost with a 65-second duration. Assertions read the visible texts of
 * the list rows in child order, so each row adds its texts in layout order: two per album (name,
 * count) and four per video (name, duration, size, date).
 */
package com.ixrebex.xvideoplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cdfsw.crdgd.R;
import com.ixrebex.xvideoplayer.browser.WebActivity;
import com.ixrebex.xvideoplayer.player.VideoPlayerActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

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

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String[] PERMS = {Manifest.permission.READ_EXTERNAL_STORAGE};
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        MediaHost.registerMediaStore();
    }

    /**
     * setLength gives the file its exact size without writing data, and the modification time is
     * given in seconds. The 65000 ms duration shows as 00:01:05.
     */
    private File video(String path, long size, long modifiedSec) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        file.setLastModified(modifiedSec * 1000);
        MediaHost.addVideo(file, 65000);
        return file;
    }

    private MainActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaHost.settle();
        return activity;
    }

    private static List<String> texts(View view, List<String> out) {
        // This checks only the view's own visibility, not its parents'.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static List<String> rows(MainActivity activity) {
        return texts(activity.findViewById(R.id.videoListRCV), new ArrayList<>());
    }

    private static View row(MainActivity activity, String text) {
        ViewGroup list = activity.findViewById(R.id.videoListRCV);
        int i = 0;
        // Scans the list's children from the first until one holds the text.
        while (!texts(list.getChildAt(i), new ArrayList<>()).contains(text)) {
            i++;
        }
        return list.getChildAt(i);
    }

    private static void pullToRefresh(MainActivity activity) {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // Sets the spinner as the gesture would, then calls the fragment's onRefresh directly. The
        // final assertion proves the refresh turned the spinner off after the rescan.
        swipe.setRefreshing(true);
        ((MainVideoListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer)).onRefresh();
        MediaHost.settle();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void launchWithPermissionShowsAlbumsAndHighlightsThePlayingOne() throws Exception {
        video("Movies/a.mp4", 10, 100);
        video("Movies/b.mp4", 10, 200);
        video("Camera/c.mp4", 10, 300);
        // Written synchronously with commit before launch, so the activity already sees "Movies"
        // as the playing album. Albums appear sorted by name with a "N videos" count, and only the
        // playing album's name takes the accent color.
        RuntimeEnvironment.getApplication().getSharedPreferences("Pref", 0).edit()
                .putString("playing_album", "Movies").commit();
        MainActivity activity = launch();
        assertEquals(asList("Camera", "1 videos", "Movies", "2 videos"), rows(activity));
        int accent = activity.getResources().getColor(R.color.colorAccent);
        assertEquals(accent, ((TextView) row(activity, "Movies").findViewById(R.id.fileNameTv)).getCurrentTextColor());
        assertFalse(accent == ((TextView) row(activity, "Camera").findViewById(R.id.fileNameTv)).getCurrentTextColor());
    }

    @Test
    public void backFromThePlayerHighlightsThePlayedVideo() throws Exception {
        // Clears player statics left by other tests, so the highlight comes only from this
        // playback.
        MediaHost.resetPlayback();
        video("Movies/a.mp4", 10, 100);
        video("Movies/b.mp4", 10, 200);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MediaHost.settle();
        MainActivity activity = main.get();
        row(activity, "Movies").performClick();
        MediaHost.settle();
        row(activity, "a.mp4").performClick();
        // The player is built from the intent the row click started, run through its whole
        // lifecycle, and then the main activity resumes and must accent the played video.
        main.pause().stop();
        Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().pause().stop().destroy();
        main.restart().start().resume();
        MediaHost.settle();
        int accent = activity.getResources().getColor(R.color.colorAccent);
        assertEquals(accent, ((TextView) row(activity, "a.mp4").findViewById(R.id.videoFileNameTv)).getCurrentTextColor());
        assertFalse(accent == ((TextView) row(activity, "b.mp4").findViewById(R.id.videoFileNameTv)).getCurrentTextColor());
    }

    @Test
    public void refusedPermissionShowsTryAgainWhichAsksAgainAndScans() throws Exception {
        video("Movies/a.mp4", 10, 100);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup itself requests the permission, because it was not granted beforehand.
        Object first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PERMS[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denied result, -1, shows the empty view with its try-again button.
        activity.onRequestPermissionsResult(1, PERMS, new int[]{-1});
        assertEquals(View.VISIBLE, activity.mEmptyView.getVisibility());

        activity.mTryAgainBtn.performClick();
        // Try again makes a new request, so the recorded request object changes.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        // A granted result, 0, hides the empty view and starts the scan.
        activity.onRequestPermissionsResult(1, PERMS, new int[]{0});
        MediaHost.settle();
        assertEquals(View.GONE, activity.mEmptyView.getVisibility());
        assertEquals(asList("Movies", "1 videos"), rows(activity));
    }

    @Test
    public void albumShowsItsVideosNewestFirstAndUpReturns() throws Exception {
        video("Movies/old.mp4", 5242880, 1000);
        video("Movies/new.mkv", 1048576, 2000);
        video("Camera/c.mp4", 10, 300);
        ContentValues thumb = new ContentValues();
        thumb.put(MediaStore.Video.Thumbnails.DATA, tmp.newFile("thumb.jpg").getPath());
        // Links the thumbnail to video id 2; the test expects it on new.mkv, the second video
        // inserted, while old.mp4 without one keeps the placeholder.
        thumb.put(MediaStore.Video.Thumbnails.VIDEO_ID, 2);
        MediaHost.resolver().insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumb);
        MainActivity activity = launch();
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        row(activity, "Movies").performClick();
        MediaHost.settle();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Movies", bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Newest first: new.mkv (modified at 2000 s) precedes old.mp4 (1000 s). 1048576 bytes
        // shows as 1.00 MB and 5242880 as 5.00 MB. Dates are formatted from the seconds times
        // 1000.
        assertEquals(asList("new.mkv", "00:01:05", "1.00 MB", date.format(2000000L),
                "old.mp4", "00:01:05", "5.00 MB", date.format(1000000L)), rows(activity));
        ImageView stored = row(activity, "new.mkv").findViewById(R.id.imageView);
        assertTrue(stored.getDrawable() instanceof RoundedBitmapDrawable);
        ImageView none = row(activity, "old.mp4").findViewById(R.id.imageView);
        assertEquals(R.drawable.video_placeholder_img, shadowOf(none.getDrawable()).getCreatedFromResId());

        // Up pops the album fragment, restores the app title, empties the back stack and shows the
        // album list again.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        MediaHost.settle();
        assertEquals("Video Player", bar.getTitle());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(asList("Camera", "1 videos", "Movies", "2 videos"), rows(activity));
    }

    @Test
    public void pullToRefreshShowsNewRowsOnBothLists() throws Exception {
        video("Movies/a.mp4", 10, 100);
        MainActivity activity = launch();
        video("Camera/c.mp4", 10, 300);
        pullToRefresh(activity);
        assertEquals(asList("Camera", "1 videos", "Movies", "1 videos"), rows(activity));

        row(activity, "Movies").performClick();
        MediaHost.settle();
        video("Movies/b.mp4", 10, 200);
        video("Action/x.mp4", 10, 400);
        pullToRefresh(activity);
        // With four texts per video row, index 0 is the first row and index 4 the second. b.mp4
        // (200 s) comes before a.mp4 (100 s), and x.mp4 of another album is not in this list.
        assertEquals(asList("b.mp4", "a.mp4"), asList(rows(activity).get(0), rows(activity).get(4)));
    }

    @Test
    public void backFromAlbumWithDeletedFilesRescans() throws Exception {
        File gone = video("Movies/a.mp4", 10, 100);
        video("Movies/b.mp4", 10, 200);
        MainActivity activity = launch();
        row(activity, "Movies").performClick();
        MediaHost.settle();
        row(activity, "a.mp4").performLongClick();
        MediaHost.settle();
        activity.getWindow().getDecorView().findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MediaHost.settle();
        assertFalse(gone.exists());
        // A video is added after the deletion, so the album list shown after back must come from a
        // fresh scan: Camera appears and Movies counts one.
        video("Camera/new.mp4", 10, 300);
        activity.onBackPressed();
        MediaHost.settle();
        assertEquals(asList("Camera", "1 videos", "Movies", "1 videos"), rows(activity));
    }

    @Test
    public void privacyPolicyOpensWebActivityAndUpClosesIt() {
        MainActivity activity = launch();
        // The menu item must start WebActivity, which loads the privacy-policy URL resource, shows
        // its title and finishes when up is pressed.
        shadowOf(activity).clickMenuItem(R.id.privacy_policy);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, next).setup().get();
        WebView page = web.findViewById(R.id.webView);
        assertEquals(web.getString(R.string.privacy_policy_url), shadowOf(page).getLastLoadedUrl());
        assertEquals("Privacy policy", web.getTitle().toString());
        shadowOf(web).clickMenuItem(android.R.id.home);
        assertTrue(web.isFinishing());
    }
}
