/*
 * Runs Robolectric checks of separate app parts: storage broadcasts that turn into media-scanner
 * requests and analytics events, the thumbnail cache's byte limit, the empty main screen, the
 * application's crash handler together with a file observer, and the chip view's close button.
 * Results are read through Robolectric shadows and through the analytics instance's recorded event
 * list, checking its last entry.
 */
package com.ixrebex.xvideoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.FileObserver;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cdfsw.crdgd.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixrebex.xvideoplayer.cache.BitmapCache;
import com.ixrebex.xvideoplayer.chip.ChipView;

import common.base.util.LogUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storageBroadcastsAskTheMediaScannerToRescan() {
        Uri card = Uri.parse("file:///storage/1A2B-3C4D");
        // Each of the four storage actions is sent once with a file uri and once with a content
        // uri; after both, the last analytics event names the action.
        for (String action : new String[]{Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_UNMOUNTED,
                Intent.ACTION_MEDIA_REMOVED, Intent.ACTION_MEDIA_EJECT}) {
            MediaHost.broadcast(new Intent(action, card));
            MediaHost.broadcast(new Intent(action, Uri.parse("content://media/x")));
            List<String> events = FirebaseAnalytics.getInstance(app).getEvents();
            assertEquals("Storage_onReceive_" + action + "=StorageBroadcastReceiver", events.get(events.size() - 1));
        }
        // Every sent intent is a scan request for the file uri, and the count of four means only
        // the file-uri broadcasts produce one.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE + card, sent.getAction() + sent.getData());
        }
        assertEquals(4, shadowOf(app).getBroadcastIntents().size());
        // An intent with no action sends nothing more, so the count stays at four.
        new StorageBroadcastReceiver().onReceive(app, new Intent());
        assertEquals(4, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void thumbnailCacheHoldsUpToItsSizeInBytes() {
        for (String path : new String[]{"/cached/a.mp4", "/cached/b.mp4"}) {
            // Each 1000x1000 ARGB_8888 bitmap takes 4,000,000 bytes; after the second is stored,
            // the first has been evicted and the second remains.
            BitmapCache.cacheBitmap(path, Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        }
        assertNull(BitmapCache.getCachedBitmap("/cached/a.mp4"));
        assertEquals(1000, BitmapCache.getCachedBitmap("/cached/b.mp4").getWidth());
    }

    @Test
    public void analyticsKeepsTheEventsTheScreensLog() {
        MediaHost.registerMediaStore();
        // The permission is granted before the activity is built, so the list loads with it in
        // place; with no videos registered, the screen shows the empty text and logs NO_FOLDER.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaHost.settle();
        assertEquals("No videos found", ((TextView) activity.findViewById(R.id.empty_textView)).getText());
        List<String> events = FirebaseAnalytics.getInstance(app).getEvents();
        assertEquals("NO_FOLDER=MainVideoListFragment", events.get(events.size() - 1));
    }

    @Test
    public void applicationHandlesWorkerCrashesAndTheObserverReportsEvents() throws Exception {
        // LogUtil.debug is declared true, so this asserts that it has been switched off by the
        // time the test runs.
        assertFalse(LogUtil.debug);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The prefix match accepts MyApplication or any class nested in it, and handing it a
        // worker's exception must not throw.
        assertTrue(handler.getClass().getName().startsWith(MyApplication.class.getName()));
        handler.uncaughtException(new Thread("worker"), new IllegalStateException("worker failed"));

        File dir = Files.createTempDirectory("observed").toFile();
        File file = new File(dir, "clip.mp4");
        // A Vector holds the events because the observer reports them from its own thread.
        List<String> seen = new Vector<>();
        StorageFileObserver observer = new StorageFileObserver(dir.getPath(),
                FileObserver.MODIFY | FileObserver.DELETE);
        observer.setListener((path, event) -> seen.add(event + ":" + path));
        observer.startWatching();
        Files.write(file.toPath(), new byte[]{1});
        Files.write(file.toPath(), new byte[]{2});
        file.delete();
        // Waits up to 100 × 50 ms = 5 s for the delete event before stopping the observer.
        for (int i = 0; i < 100 && !seen.contains(FileObserver.DELETE + ":clip.mp4"); i++) {
            Thread.sleep(50);
        }
        observer.stopWatching();
        assertTrue(seen.toString(), seen.contains(FileObserver.MODIFY + ":clip.mp4"));
        assertTrue(seen.toString(), seen.contains(FileObserver.DELETE + ":clip.mp4"));
    }

    @Test
    public void chipShowsItsTextAndItsCloseIconRemovesIt() {
        LinearLayout layout = new LinearLayout(app);
        ChipView chip = new ChipView(app);
        layout.addView(chip);
        chip.setText(R.string.app_name);
        assertEquals("Video Player", ((TextView) chip.findViewById(R.id.chipText)).getText().toString());
        View[] closed = new View[1];
        // The listener already sees a null parent, so the chip is removed before the callback
        // runs.
        chip.setOnCloseIconClickListener(view -> {
            assertNull(chip.getParent());
            closed[0] = view;
        });
        chip.findViewById(R.id.closeIV).performClick();
        assertSame(chip, closed[0]);
        assertEquals(0, layout.getChildCount());
    }
}
