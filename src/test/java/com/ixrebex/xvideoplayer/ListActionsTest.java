package com.ixrebex.xvideoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cdfsw.crdgd.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class ListActionsTest {
    private static final String UUID = "1A2B-3C4D";
    private static final String DOCS = "com.android.externalstorage.documents";
    private static final Uri TREE = DocumentsContract.buildTreeDocumentUri(DOCS, UUID + ":");
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;

    /**
     * Delete changes the list from the io scheduler, which here runs at once, so that the list
     * never lays out while it changes.
     */
    @Before
    public void setUp() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        MediaHost.registerMediaStore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void deletesSelectedVideos() throws Exception {
        File a = video("Movies/a.mp4"), b = video("Movies/b.mp4"), c = video("Movies/c.mp4");
        start("Movies");
        select("a.mp4", "b.mp4");
        action("Delete");
        assertEquals(activity.getString(R.string.file_delete_msg), message());
        press(Dialog.BUTTON_POSITIVE);
        assertFalse(a.exists() || b.exists());
        assertTrue(c.exists());
        assertEquals(Arrays.asList("c.mp4"), shown());
        assertEquals(Arrays.asList("c.mp4"), rows(MediaStore.Video.Media.DISPLAY_NAME));
        assertTrue(fragment().hasDeleted());
    }

    @Test
    public void deletesWholeAlbumsUntilTheListIsEmpty() throws Exception {
        File a = video("Movies/a.mp4"), b = video("Movies/b.mp4"), x = video("Trips/x.mp4");
        start(null);
        select("Movies");
        action("Delete");
        assertEquals(activity.getString(R.string.folder_delete_msg), message());
        press(Dialog.BUTTON_POSITIVE);
        assertFalse(a.exists() || b.exists());
        assertEquals(Arrays.asList("Trips"), shown());
        assertEquals(Arrays.asList("x.mp4"), rows(MediaStore.Video.Media.DISPLAY_NAME));
        select("Trips");
        action("Delete");
        press(Dialog.BUTTON_POSITIVE);
        assertFalse(x.exists());
        TextView empty = activity.findViewById(R.id.empty_textView);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.empty_video_list), empty.getText().toString());
    }

    @Test
    public void renamesOneAndSeveral() throws Exception {
        File a = video("Movies/a.mp4");
        video("Movies/b.mp4");
        video("Movies/c.mp4");
        File dir = a.getParentFile();
        start("Movies");
        select("a.mp4");
        action("Rename");
        EditText text = ShadowDialog.getLatestDialog().findViewById(R.id.editText);
        assertEquals("a.mp4", text.getText().toString());
        assertEquals(1, text.getSelectionEnd());
        text.setText("clip");
        press(Dialog.BUTTON_POSITIVE);
        assertFalse(a.exists());
        assertTrue(new File(dir, "clip.mp4").exists());
        assertTrue(shown().contains("clip.mp4"));
        assertTrue(rows(MediaStore.Video.Media.DATA).contains(new File(dir, "clip.mp4").getPath()));

        select("b.mp4", "c.mp4");
        rename("trip");
        assertEquals(Arrays.asList("clip.mp4", "trip(1).mp4", "trip(2).mp4"), sorted(dir.list()));
        assertEquals(Arrays.asList("clip.mp4", "trip(1).mp4", "trip(2).mp4"), sorted(shown()));
        assertEquals(Arrays.asList("clip.mp4", "trip(1).mp4", "trip(2).mp4"),
                sorted(rows(MediaStore.Video.Media.DISPLAY_NAME)));
    }

    @Test
    public void sharesOneAndSeveral() throws Exception {
        video("Movies/a.mp4");
        video("Movies/b.mp4");
        start("Movies");
        List<String> ids = rows(MediaStore.Video.Media._ID);
        select("a.mp4");
        action("Share");
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString().matches("content://media/external/video/media/[0-9]+"));
        assertTrue(ids.contains(uri.getLastPathSegment()));

        select("a.mp4", "b.mp4");
        action("Share");
        send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<String> sent = new ArrayList<>();
        for (Uri each : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            sent.add(each.toString());
        }
        assertEquals(sorted(Arrays.asList(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + ids.get(0),
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + ids.get(1))), sorted(sent));
    }

    @Test
    public void changesRemovableFilesThroughTheGrantedTree() throws Exception {
        File a = removable("Movies/a.mp4"), b = removable("Movies/b.mp4");
        MediaHost.resolver().takePersistableUriPermission(TREE, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Robolectric.setupContentProvider(Documents.class, DOCS);
        start("Movies");
        select("a.mp4");
        action("Delete");
        press(Dialog.BUTTON_POSITIVE);
        assertFalse(a.exists());
        assertEquals(Arrays.asList("b.mp4"), rows(MediaStore.Video.Media.DISPLAY_NAME));
        select("b.mp4");
        rename("clip");
        assertFalse(b.exists());
        assertTrue(new File(b.getParentFile(), "clip.mp4").exists());
        assertEquals(Arrays.asList("clip.mp4"), shown());
        assertEquals(Arrays.asList(new File(b.getParentFile(), "clip.mp4").getPath()),
                rows(MediaStore.Video.Media.DATA));
    }

    @Test
    public void renameRulesAndFailure() throws Exception {
        File a = video("Movies/a.mp4");
        start("Movies");
        for (String name : new String[]{"", "a.mp4"}) {
            select("a.mp4");
            rename(name);
            assertEquals(activity.getString(R.string.input_new_file_name_hint),
                    ShadowToast.getTextOfLatestToast());
            assertTrue(a.exists());
        }
        select("a.mp4");
        rename("clip.mkv");
        assertTrue(new File(a.getParentFile(), "clip.mkv").exists());
        assertEquals(Arrays.asList("clip.mkv"), shown());

        assertTrue(new File(a.getParentFile(), "clip.mkv").delete());
        select("clip.mkv");
        rename("other");
        assertEquals("2131624151 for clip.mkv", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("clip.mkv"), shown());
    }

    @Test
    public void deleteSkipsGoneFilesAndNeedsASelection() throws Exception {
        File a = video("Movies/a.mp4"), b = video("Movies/b.mp4");
        start("Movies");
        select("a.mp4");
        row("a.mp4").performClick();
        action("Delete");
        assertEquals(activity.getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast());
        assertTrue(a.exists());
        assertTrue(a.delete());
        row("a.mp4").performClick();
        row("b.mp4").performClick();
        action("Delete");
        press(Dialog.BUTTON_POSITIVE);
        assertFalse(b.exists());
        assertEquals(Arrays.asList(), shown());
        assertEquals(activity.getString(R.string.empty_video_list_in_folder),
                ((TextView) activity.findViewById(R.id.empty_textView)).getText().toString());
    }

    @Test
    public void removableFileWithoutGrantAsksForTheVolumeRoot() throws Exception {
        File a = removable("Movies/a.mp4");
        start("Movies");
        select("a.mp4");
        action("Delete");
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(a.exists());
        assertEquals(Arrays.asList("a.mp4"), shown());
        assertEquals(activity.getString(R.string.sd_permission_msg, a.getParentFile().getParent()),
                message());
        press(Dialog.BUTTON_POSITIVE);
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.getAction());
        Dialog asked = ShadowDialog.getLatestDialog();

        Uri below = DocumentsContract.buildTreeDocumentUri(DOCS, UUID + ":Movies");
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(below));
        MediaHost.settle();
        assertTrue(MediaHost.resolver().getPersistedUriPermissions().isEmpty());
        assertTrue(ShadowDialog.getLatestDialog() != asked && ShadowDialog.getLatestDialog().isShowing());

        press(Dialog.BUTTON_POSITIVE);
        ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(TREE));
        assertEquals(TREE, MediaHost.resolver().getPersistedUriPermissions().get(0).getUri());
    }

    private File video(String name) throws Exception {
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        MediaHost.addVideo(file, 1000);
        return file;
    }

    /**
     * A video on the removable volume, which is mounted at a folder named by its uuid.
     */
    private File removable(String name) throws Exception {
        Documents.root = new File(tmp.getRoot(), UUID);
        if (!Documents.root.exists()) {
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class))
                    .addStorageVolume(new StorageVolumeBuilder("sd", Documents.root, "SD card",
                            Process.myUserHandle(), "mounted").setFsUuid(UUID)
                            .setIsPrimary(false).setIsRemovable(true).build());
        }
        return video(UUID + "/" + name);
    }

    private void start(String album) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaHost.settle();
        if (album != null) {
            row(album).performClick();
            MediaHost.settle();
        }
    }

    private MainVideoListFragment fragment() {
        return (MainVideoListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
    }

    private RecyclerView list() {
        RecyclerView list = fragment().getView().findViewById(R.id.videoListRCV);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private View row(String text) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * The album or file names the list shows.
     */
    private List<String> shown() {
        RecyclerView list = list();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.videoFileNameTv);
            if (name == null) {
                name = list.getChildAt(i).findViewById(R.id.fileNameTv);
            }
            names.add(name.getText().toString());
        }
        return names;
    }

    /**
     * Long-presses the first row, then clicks the others.
     */
    private void select(String... texts) {
        row(texts[0]).performLongClick();
        MediaHost.settle();
        for (int i = 1; i < texts.length; i++) {
            row(texts[i]).performClick();
            MediaHost.settle();
        }
    }

    private void action(String title) {
        find(activity.getWindow().getDecorView(), title).performClick();
        MediaHost.settle();
    }

    /**
     * Renames the selection and waits for the rename thread: it ends with a list refresh (the
     * second, after the one closing the action mode) unless the name was refused with a toast.
     */
    private void rename(String name) throws InterruptedException {
        action("Rename");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText(name);
        int[] changes = {0};
        list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        ShadowToast.reset();
        press(Dialog.BUTTON_POSITIVE);
        for (int i = 0; i < 100 && changes[0] < 2 && (changes[0] > 0 || ShadowToast.shownToastCount() == 0); i++) {
            Thread.sleep(50);
            MediaHost.settle();
        }
    }

    private String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString();
    }

    private void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        MediaHost.settle();
    }

    private Intent shared() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send;
    }

    private static List<String> rows(String column) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = MediaHost.resolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{column}, null, null, MediaStore.Video.Media._ID)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    private static List<String> sorted(List<String> values) {
        List<String> copy = new ArrayList<>(values);
        copy.sort(null);
        return copy;
    }

    private static List<String> sorted(String[] values) {
        return sorted(Arrays.asList(values));
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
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
     * The device's external storage documents provider: deletes and renames the files of the
     * removable volume's tree.
     */
    public static class Documents extends ContentProvider {
        static File root;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String id = DocumentsContract.getDocumentId(uri);
            File file = new File(root, id.substring(UUID.length() + 1));
            Bundle out = new Bundle();
            if (method.equals("android:deleteDocument")) {
                assertTrue(file.delete());
            } else {
                String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                assertTrue(file.renameTo(new File(file.getParentFile(), name)));
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract
                        .buildDocumentUriUsingTree(TREE, id.substring(0, id.lastIndexOf('/') + 1) + name));
            }
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
