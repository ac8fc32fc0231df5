/*
 * Drives MainActivity under Robolectric through the delete, rename and share actions of the list,
 * and checks each outcome on disk, in the media store rows and on screen. Each test creates files
 * under the temporary folder and registers them through MediaHost. It then launches with start,
 * opens an album if one is named, selects rows with select, picks an action by its visible title
 * with action, and confirms dialogs with ok. Every UI step ends with MediaHost.settle, so
 * background work and posted main-thread work finish before the next assertion. The
 * removable-volume tests mount a storage volume rooted under the temporary folder and install the
 * nested Documents provider, which carries out the document calls made through a tree grant.
 */
package com.ixrebex.xvideoplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore.Video.Media;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cdfsw.crdgd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class ListActionsTest {
    /**
     * UUID is the filesystem uuid given to the mounted volume and the prefix of every document id
     * on it, and DOCS is the authority of the external storage documents provider.
     */
    private static final String UUID = "1A2B-3C4D", DOCS = "com.android.externalstorage.documents";
    /**
     * Tree URI of the whole volume, whose document id is the uuid and a colon followed by an empty
     * path; this is the grant the removable tests persist or expect to be persisted.
     */
    private static final Uri TREE = DocumentsContract.buildTreeDocumentUri(DOCS, UUID + ":");
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by start; every helper that reads views goes through it, so start must run before them.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // The media store provider must be registered before video inserts rows into it, and the
        // read permission is granted so that launching goes straight to scanning.
        MediaHost.registerMediaStore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void deletesSelectedVideos() throws Exception {
        video("Movies/a.mp4");
        video("Movies/b.mp4");
        File c = video("Movies/c.mp4");
        start("Movies");
        select("a.mp4", "b.mp4");
        action("Delete");
        assertEquals(activity.getString(R.string.file_delete_msg), message());
        ok();
        assertEquals(asList("c.mp4"), asList(c.getParentFile().list()));
        assertEquals(asList("c.mp4"), shown());
        assertEquals(asList("c.mp4"), rows(Media.DISPLAY_NAME));
        // The fragment in fragmentContainer must also report through hasDeleted that something was
        // removed.
        assertTrue(((MainVideoListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer)).hasDeleted());
    }

    @Test
    public void deletesWholeAlbums() throws Exception {
        File a = video("Movies/a.mp4"), b = video("Movies/b.mp4"), x = video("Trips/x.mp4");
        // Passing null keeps the test on the album list instead of opening an album.
        start(null);
        select("Movies");
        action("Delete");
        // Selecting an album gives the folder message, not the file message of
        // deletesSelectedVideos.
        assertEquals(activity.getString(R.string.folder_delete_msg), message());
        ok();
        assertFalse(a.exists() || b.exists());
        assertEquals(asList("Trips"), shown());
        assertEquals(asList("x.mp4"), rows(Media.DISPLAY_NAME));
        select("Trips");
        action("Delete");
        ok();
        assertFalse(x.exists());
        // emptyText returns an empty string while the view is hidden, so this equality also proves
        // the empty text is visible once the last album is gone.
        assertEquals(activity.getString(R.string.empty_video_list), emptyText());
    }

    @Test
    public void renamesOneAndSeveral() throws Exception {
        File a = video("Movies/a.mp4"), dir = a.getParentFile();
        video("Movies/b.mp4");
        video("Movies/c.mp4");
        start("Movies");
        select("a.mp4");
        action("Rename");
        EditText text = ShadowDialog.getLatestDialog().findViewById(R.id.editText);
        assertEquals("a.mp4", text.getText().toString());
        // Only the base name is preselected: for "a.mp4" the selection ends at 1, the length of
        // "a", leaving the extension out.
        assertEquals(1, text.getSelectionEnd());
        // The typed name keeps the old extension, so "clip" yields clip.mp4, which the media store
        // DATA column must then hold.
        rename("clip");
        assertFalse(a.exists());
        assertTrue(rows(Media.DATA).contains(new File(dir, "clip.mp4").getPath()));
        select("b.mp4", "c.mp4");
        action("Rename");
        // Renaming two files to one name numbers them, giving trip(1).mp4 and trip(2).mp4.
        rename("trip");
        Set<String> names = new TreeSet<>(asList("clip.mp4", "trip(1).mp4", "trip(2).mp4"));
        assertEquals(names, new TreeSet<>(asList(dir.list())));
        assertEquals(names, new TreeSet<>(shown()));
    }

    @Test
    public void sharesOneAndSeveral() throws Exception {
        video("Movies/a.mp4");
        video("Movies/b.mp4");
        start("Movies");
        List<String> uris = new ArrayList<>();
        // Expected share URIs are built from the media store ids, which rows returns in _ID order.
        rows(Media._ID).forEach(id -> uris.add("content://media/external/video/media/" + id));
        select("a.mp4");
        action("Share");
        Intent send = shared(Intent.ACTION_SEND);
        assertTrue(uris.contains(send.getParcelableExtra(Intent.EXTRA_STREAM).toString()));
        select("a.mp4", "b.mp4");
        action("Share");
        send = shared(Intent.ACTION_SEND_MULTIPLE);
        // The TreeSet orders the shared URIs by their string form, which for these ids matches the
        // _ID order of uris, so the two string forms can be compared directly.
        assertEquals(uris.toString(), new TreeSet<Uri>(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM)).toString());
    }

    @Test
    public void changesRemovableFilesThroughTheGrant() throws Exception {
        // The files live on the mounted removable volume, so deleting and renaming them must go
        // through the Documents provider, using the write grant persisted on TREE.
        mount();
        File a = video(UUID + "/Movies/a.mp4"), b = video(UUID + "/Movies/b.mp4");
        MediaHost.resolver().takePersistableUriPermission(TREE, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Robolectric.setupContentProvider(Documents.class, DOCS);
        start("Movies");
        select("a.mp4");
        action("Delete");
        ok();
        assertFalse(a.exists());
        // After the delete, only b's path remains in the DATA column.
        assertEquals(asList(b.getPath()), rows(Media.DATA));
        select("b.mp4");
        action("Rename");
        rename("clip");
        assertEquals(asList("clip.mp4"), asList(b.getParentFile().list()));
        assertEquals(asList("clip.mp4"), shown());
        assertEquals(asList(new File(b.getParentFile(), "clip.mp4").getPath()), rows(Media.DATA));
    }

    @Test
    public void renameNameRulesAndFailure() throws Exception {
        File a = video("Movies/a.mp4"), clip = new File(a.getParentFile(), "clip.mkv");
        start("Movies");
        select("a.mp4");
        // Both an empty name and the unchanged name are rejected with the hint toast and leave the
        // file in place. The selection survives each rejection, so action can be called again
        // without reselecting.
        for (String name : new String[]{"", "a.mp4"}) {
            action("Rename");
            rename(name);
            assertEquals(activity.getString(R.string.input_new_file_name_hint),
                    ShadowToast.getTextOfLatestToast());
            assertTrue(a.exists());
        }
        action("Rename");
        // A name that already has an extension is kept as typed, so no .mp4 is added.
        rename("clip.mkv");
        assertTrue(clip.exists());
        assertEquals(asList("clip.mkv"), shown());
        // The file is removed behind the app's back, so the next rename fails, shows the failure
        // toast and leaves the list unchanged.
        assertTrue(clip.delete());
        select("clip.mkv");
        action("Rename");
        rename("other");
        assertEquals("Rename failed for clip.mkv", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("clip.mkv"), shown());
    }

    @Test
    public void deleteNeedsASelectionAndSkipsGoneFiles() throws Exception {
        File a = video("Movies/a.mp4"), b = video("Movies/b.mp4");
        start("Movies");
        select("a.mp4");
        // Clicking the only selected row toggles it off, so the following Delete finds nothing
        // selected.
        row("a.mp4").performClick();
        action("Delete");
        assertEquals(activity.getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast());
        // Checks that a survived the refused delete, then removes it outside the app so the next
        // delete meets a missing file.
        assertTrue(a.exists() && a.delete());
        // These clicks select both rows again; the delete must skip the missing a, remove b, and
        // leave the folder-empty text.
        row("a.mp4").performClick();
        row("b.mp4").performClick();
        action("Delete");
        ok();
        assertFalse(b.exists());
        assertEquals(asList(), shown());
        assertEquals(activity.getString(R.string.empty_video_list_in_folder), emptyText());
    }

    /**
     * With no grant, the delete leaves the file in place and a dialog asks for access to the
     * volume root. Choosing a subfolder is not persisted and the request is made again; only the
     * root tree is persisted.
     */
    @Test
    public void removableFileWithoutGrantAsksForTheVolumeRoot() throws Exception {
        mount();
        File a = video(UUID + "/Movies/a.mp4");
        start("Movies");
        select("a.mp4");
        action("Delete");
        ok();
        assertTrue(a.exists());
        assertEquals(activity.getString(R.string.sd_permission_msg, Documents.root.getPath()), message());
        ok();
        IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.intent.getAction());
        // A request started from a support fragment carries the fragment index in the upper 16
        // bits, so only the low 16 bits hold the requested code.
        assertEquals(102, ask.requestCode & 0xffff);
        Dialog asked = ShadowDialog.getLatestDialog();
        // Tree URI of the Movies folder instead of the volume root.
        Uri below = DocumentsContract.buildTreeDocumentUri(DOCS, UUID + ":Movies");
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(below));
        MediaHost.settle();
        assertTrue(MediaHost.resolver().getPersistedUriPermissions().isEmpty());
        // After the wrong folder is chosen, a new dialog replaces the first one, and its OK starts
        // a second request.
        assertNotSame(asked, ShadowDialog.getLatestDialog());
        ok();
        ask = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(TREE));
        assertEquals(TREE, MediaHost.resolver().getPersistedUriPermissions().get(0).getUri());
    }

    /**
     * Creates an empty file under the temporary root, with its parent folders, and registers it
     * with a 1000 ms duration. The createNewFile assertion fails the test if the same path is used
     * twice.
     */
    private File video(String name) throws Exception {
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        MediaHost.addVideo(file, 1000);
        return file;
    }

    /**
     * Mounts the removable volume at a folder named by its uuid.
     */
    private void mount() {
        // Documents reads root statically, so mount must run before the provider handles any call.
        // The volume is built as mounted, removable and not primary, with fsUuid UUID, under the
        // same folder that video paths beginning with UUID use.
        Documents.root = new File(tmp.getRoot(), UUID);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class))
                .addStorageVolume(new StorageVolumeBuilder("sd", Documents.root, "SD",
                        Process.myUserHandle(), "mounted").setFsUuid(UUID)
                        .setIsPrimary(false).setIsRemovable(true).build());
    }

    private void start(String album) {
        // setup takes the activity through create, start and resume. The settle that follows lets
        // the first scan finish before any row is looked up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaHost.settle();
        if (album != null) {
            // Clicking the album's row opens its video list; row fails if the album is not shown.
            row(album).performClick();
            MediaHost.settle();
        }
    }

    private RecyclerView list() {
        // Looked up on each call, so it always finds the list that is currently shown after
        // fragments change.
        return activity.findViewById(R.id.videoListRCV);
    }

    /**
     * Returns the first attached child of the list whose subtree has a shown TextView with exactly
     * this text, and fails with the text otherwise.
     */
    private View row(String text) {
        for (int i = 0; i < list().getChildCount(); i++) {
            if (find(list().getChildAt(i), text) != null) {
                return list().getChildAt(i);
            }
        }
        throw new AssertionError(text);
    }

    private List<String> shown() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i), name = row.findViewById(R.id.videoFileNameTv);
            // Video rows carry videoFileNameTv and album rows carry fileNameTv; whichever the row
            // has supplies its name.
            names.add(((TextView) (name != null ? name : row.findViewById(R.id.fileNameTv))).getText().toString());
        }
        return names;
    }

    /**
     * Long-presses the first row, then clicks the others.
     */
    private void select(String first, String... more) {
        // The long-press enters selection mode with the first row selected. The settle lets the
        // action mode appear, so the later plain clicks toggle selection instead of opening rows.
        row(first).performLongClick();
        MediaHost.settle();
        for (String text : more) {
            row(text).performClick();
        }
    }

    private void action(String title) {
        // Searches the whole decor view, so action-mode items and dialog buttons are found by
        // their visible title.
        find(activity.getWindow().getDecorView(), title).performClick();
        MediaHost.settle();
    }

    /**
     * Types the name, presses OK and waits for the rename thread it starts.
     */
    private void rename(String name) throws Exception {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText(name);
        // The threads present before OK are recorded so that only those started by the rename are
        // joined. Unnamed threads get the default "Thread-" prefix, and each is waited on for up
        // to 10 s before settling runs the results they posted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ok();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
        MediaHost.settle();
    }

    private String message() {
        // Reads the body text of the latest dialog, from its android.R.id.message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString();
    }

    private String emptyText() {
        TextView empty = activity.findViewById(R.id.empty_textView);
        return empty.isShown() ? empty.getText().toString() : "";
    }

    private void ok() {
        // button1 is the positive button of the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        MediaHost.settle();
    }

    private Intent shared(String action) {
        // The share must be wrapped in a chooser whose inner intent has the given action and the
        // read-URI grant flag.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send;
    }

    private static List<String> rows(String column) {
        List<String> values = new ArrayList<>();
        // Reads one column of every video row, ordered by _ID, so the values come back in
        // insertion order.
        try (Cursor cursor = MediaHost.resolver().query(Media.EXTERNAL_CONTENT_URI,
                new String[]{column}, null, null, Media._ID)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    private static View find(View view, String text) {
        // Depth-first in child order; only shown TextViews with exactly equal text match, and the
        // first match wins.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The device's external storage documents provider: deletes and renames files of the volume.
     */
    public static class Documents extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; mount sets it.
         */
        static File root;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Ignores the method name. The id after the uuid and colon is a path under root, so
            // the id UUID + ":Movies/a.mp4" becomes root/Movies/a.mp4.
            String id = DocumentsContract.getDocumentId(extras.getParcelable(DocumentsContract.EXTRA_URI));
            File file = new File(root, id.substring(UUID.length() + 1));
            String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            // No display name means delete; otherwise the file is renamed within its folder.
            // Either way a failed file operation fails the test.
            assertTrue(name == null ? file.delete() : file.renameTo(new File(file.getParent(), name)));
            return new Bundle();
        }

        /**
         * The remaining provider operations do nothing, since only call is used.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
