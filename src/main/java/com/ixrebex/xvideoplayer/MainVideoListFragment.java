/*
 * Lists either album folders (type 1) or the videos of one album (type 2) in a RecyclerView, and
 * lets the user play, delete, rename and share from a contextual action bar (CAB). A long press
 * starts the CAB. Its delete path confirms, then runs removeItems on an RxJava io thread and
 * applies the result on the main thread. Its rename path runs renameItems on a plain thread and
 * posts toasts and refreshes back through runOnUiThread. Files that StorageHelper resolves to a
 * volume need a persisted tree grant found by findPersistedUri; without one,
 * showSdPermissionDialog leads to the document-tree picker and onActivityResult stores the grant.
 * The host activity must implement AlbumListener, which supplies the album list and receives album
 * clicks.
 */
package com.ixrebex.xvideoplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cdfsw.crdgd.R;
import com.ixrebex.xvideoplayer.analytics.AnalyticsHelper;
import com.ixrebex.xvideoplayer.event.RefreshEvent;
import com.ixrebex.xvideoplayer.files.FileHelper;
import com.ixrebex.xvideoplayer.player.PlaybackManager;
import com.ixrebex.xvideoplayer.player.VideoPlayerActivity;
import com.ixrebex.xvideoplayer.storage.StorageHelper;

import debug.log.util.DebugLog;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Rows are treated as albums when type is 1 and as videos otherwise; deletion only acts for types
 * 1 and 2, and a swipe refresh is delegated to the host's loader.
 */
public class MainVideoListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * These ButterKnife views are valid only between ButterKnife.bind in onCreateView and
     * unbinder.unbind in onDestroyView.
     */
    @BindView(R.id.progressBar)
    ProgressBar mProgressBar;
    @BindView(R.id.videoListRCV)
    RecyclerView mVideoListRCV;
    @BindView(R.id.empty_textView)
    TextView empty_textView;
    @BindView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Built anew by setupList each time the view is created, so its executor, which onDestroyView
     * shuts down, belongs to one view lifetime.
     */
    private VideoListAdapter adapter;
    Unbinder unbinder;
    /**
     * type, album and index come only from the arguments bundle written by newInstance.
     */
    private int type;
    private String album;
    private int index;
    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached and
     * every use checks it.
     */
    private AlbumListener listener;
    /**
     * Non-null exactly while the CAB is shown; the long-click handler uses it to refuse a second
     * CAB, and onDestroyActionMode clears it.
     */
    private ActionMode actionMode;
    /**
     * Written by the rename dialog's OK button on the main thread and read by renameItems on its
     * background thread.
     */
    private String newName;
    /**
     * removeItems sets this to false and renameItems sets it to true; showSdPermissionDialog reads
     * it to choose between rename and delete analytics event names.
     */
    private boolean renaming;
    /**
     * Set to true only after type 2 rows leave the list, and nothing in this class sets it back to
     * false, so hasDeleted stays true from then on.
     */
    private boolean deleted = false;

    /**
     * The values go into the arguments bundle rather than fields because Fragment arguments are
     * restored by the framework when the fragment is recreated.
     */
    public static MainVideoListFragment newInstance(int type, String album, int index) {
        MainVideoListFragment fragment = new MainVideoListFragment();
        Bundle bundle = new Bundle();

        bundle.putInt("type", type);
        bundle.putInt("index", index);
        bundle.putString("album", album);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults: type 0, index 0 and a null album. Type
        // 0 then takes the video branches of the click handlers.
        if (getArguments() != null) {
            type = getArguments().getInt("type");
            index = getArguments().getInt("index");
            album = getArguments().getString("album");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_main_video_list, container, false);
        // view binding
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Registering here pairs with the unregister in onDestroyView. setupList runs after binding
     * because it uses the bound views.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered with each view, as onDestroyView unregisters, so a list back from the back
        // stack still gets refresh events.
        EventBus.getDefault().register(this);

        setupList();

    }

    /**
     * No threadMode is given, so EventBus calls this on the posting thread. The null check covers
     * an event arriving before setupList has built the adapter.
     */
    @Subscribe
    public void onRefreshItem(RefreshEvent event) {
        if (adapter != null) {
            DebugLog.log("onRefreshItem");
            adapter.refreshItems();
        }
    }

    private void setupList() {
        // layout
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        // A vertical, non-reversed linear layout gives one row per album or video.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mVideoListRCV.setLayoutManager(mLayoutManager);

        // adapter
        adapter = new VideoListAdapter();
        // Only album view mode tells the adapter which album to show, by name and by its position
        // in the album list; otherwise the adapter keeps its default mode.
        if (type == 2) {
            adapter.setDisplayMode(type);
            adapter.setAlbum(album, index);
        }
        mVideoListRCV.setAdapter(adapter);


        // set item click listener
        adapter.setOnItemClickListener(new VideoListAdapter.OnItemClickListener() {
            // lastPosition and clickedAlbum live in this listener instance, so they persist across
            // clicks until setupList builds a new listener for the next view.
            int lastPosition = -1;
            String clickedAlbum;

            public void onItemClick(RecyclerView.ViewHolder view, int position) {
                // In album mode a click opens the album through the host, passing the album's name
                // and row position.
                if (type == 1) {
                    clickedAlbum = adapter.getAlbumName(position);
                    openAlbum(clickedAlbum, position);
                    AnalyticsHelper.logEvent(getContext(), "CLICK_FOLDER", MainVideoListFragment.class.getSimpleName());
                } else {
                    AnalyticsHelper.logEvent(getContext(), "CLICK_VIDEO", MainVideoListFragment.class.getSimpleName());
                    // start play
                    Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
                    // Extras are keyed with the package name as prefix; the player receives the
                    // clicked file's data and its row position within the album.
                    VideoFileData videoFileData = adapter.getVideoFile(position);
                    intent.putExtra(getContext().getPackageName() + ".videoData", videoFileData);
                    intent.putExtra(getContext().getPackageName() + ".positionInAlbum", position);
                    if ((TextUtils.isEmpty(clickedAlbum) || videoFileData.albumName.equals(clickedAlbum))
                            && lastPosition != -1) {
                        int previousPosition = lastPosition;
                    }
                    // syncPlaylist runs before startActivity so PlaybackManager.albums already
                    // holds the adapter's albums when the player starts.
                    syncPlaylist();
                    startActivity(intent);
                    lastPosition = position;
                }
            }

            // Called as checks change while the CAB is open. The title shows checked over total,
            // e.g. 3 of 12 rows gives "3/12".
            public void onItemSelectionChanged(RecyclerView.ViewHolder view,
                                               int position, boolean isChecked, int totalCheckedItems) {
                if (getActivity() == null)
                    return;

                actionMode.setTitle(totalCheckedItems + "/" + adapter.getItemCount());
            }
        });


        // set item long click listener
        adapter.setOnItemLongClickListener((RecyclerView.ViewHolder view, int position) -> {
            // The lambda returns early when the fragment has no activity or a CAB is already open.
            // Otherwise it starts the framework ActionMode, whose callback handles delete, rename
            // and share for the checked rows.
            if (getActivity() == null)
                return;
            if(actionMode != null)
                return;

            // Start the CAB
            actionMode = getActivity().startActionMode(new ActionMode.Callback() {

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.selection_menu, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode,
                                                    Menu menu) {
                    // Rename and share read rows with getVideoFile, so they are hidden in album
                    // mode and only delete is offered for folders.
                    boolean visible = type != 1;
                    menu.findItem(R.id.rename).setVisible(visible);
                    menu.findItem(R.id.share).setVisible(visible);
                    return true;
                }

                @Override
                public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                    // copy checked items
                    final SparseBooleanArray checkedItems = adapter.getCheckedItems().clone();

                    // checkedItems is a clone taken at click time. The dialogs and background work
                    // therefore see the original selection even after the CAB closes and the
                    // adapter's own selection changes.
                    switch (item.getItemId()) {
                        case R.id.delete:
                            if (checkedItems != null && getContext() != null && getContext().getContentResolver() != null) {
                                // An empty selection only shows a toast; returning true keeps the
                                // CAB open.
                                if (checkedItems.size() == 0) {
                                    Toast.makeText(getContext(), R.string.nothing_selected, Toast.LENGTH_SHORT).show();
                                    return true;
                                }

                                // The confirmation text differs for folders and files because
                                // folder deletion removes every video in each selected album.
                                int msgId;
                                if (type == 1)
                                    msgId = R.string.folder_delete_msg;
                                else
                                    msgId = R.string.file_delete_msg;

                                // OK starts the asynchronous delete and closes the CAB at once.
                                // Cancel only logs an event, so the CAB stays open with its
                                // selection.
                                new android.support.v7.app.AlertDialog.Builder(getContext())
                                        .setTitle(R.string.delete)
                                        .setMessage(msgId)
                                        .setPositiveButton(R.string.ok, (DialogInterface dialog, int which) -> {
                                            dialog.dismiss();
                                            // delete items
                                            deleteSelected(checkedItems);
                                            // Finishing calls onDestroyActionMode, which leaves
                                            // selection mode; deleteSelected works from the cloned
                                            // selection, so the closing CAB does not change what
                                            // it deletes.
                                            mode.finish(); // Action picked, so close the CAB
                                        })
                                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                            dialog.dismiss();
                                            if (type == 1) {
                                                AnalyticsHelper.logEvent(getContext(),
                                                        "FOLDER_DELETE_CANCEL",
                                                        MainVideoListFragment.class.getSimpleName());
                                            } else {
                                                AnalyticsHelper.logEvent(getContext(),
                                                        "VIDEO_DELETE_CANCEL",
                                                        MainVideoListFragment.class.getSimpleName());
                                            }
                                        })
                                        .show();
                            }
                            return true;
                        case R.id.rename:
                        {
                            AnalyticsHelper.logEvent(getContext(), "FOLDER_RENAME",
                                    MainVideoListFragment.class.getSimpleName());

                            // Rename needs a non-empty selection and a content resolver; otherwise
                            // it returns true without showing a dialog and the CAB stays open.
                            if (checkedItems == null || checkedItems.size() <= 0
                                    || getContext() == null || getContext().getContentResolver() == null)
                                return true;

                            View view = View.inflate(getContext(), R.layout.input_new_name_dlg, null);
                            final EditText text = view.findViewById(R.id.editText);

                            // pre fill new file name with old name
                            if(checkedItems.size() == 1) {
                                // With one item the field is prefilled and the part before the
                                // last dot is selected, e.g. "clip.mp4" selects characters 0 to 4,
                                // "clip", so typing replaces only the base name. With several
                                // items the field starts empty.
                                VideoFileData data = adapter.getVideoFile(checkedItems.keyAt(0));
                                if(!TextUtils.isEmpty(data.displayName)) {
                                    int dotIndex = data.displayName.lastIndexOf(".");
                                    text.setText(data.displayName);
                                    if(dotIndex != -1)
                                        text.setSelection(0, dotIndex);
                                }
                            }
                            text.requestFocus();
                            // Captured after prefilling, so oldName is the current trimmed display
                            // name for one item and empty for several.
                            final String oldName = text.getText().toString().trim();

                            // Show new file name input view
                            android.support.v7.app.AlertDialog renameDlg = new android.support.v7.app.AlertDialog.Builder(getContext())
                                    .setTitle(R.string.rename_file)
                                    .setView(view)
                                    .setPositiveButton(R.string.ok, (DialogInterface dialog, int which) -> {
                                        // Stored in a field rather than passed along because
                                        // renameItems reads newName from its own thread.
                                        newName = text.getText().toString().trim();
                                        // Both checks return before mode.finish, so after the
                                        // toast the CAB stays open with the same selection and the
                                        // user can try again.
                                        if(TextUtils.isEmpty(newName)) {
                                            Toast.makeText(getContext(), R.string.input_new_file_name_hint,
                                                    Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        // The unchanged-name check applies only to a single item,
                                        // since several items always get numbered names.
                                        if(checkedItems.size() == 1 && newName.equals(oldName)) {
                                            Toast.makeText(getContext(), R.string.input_new_file_name_hint,
                                                    Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        dialog.dismiss();
                                        // renameItems runs on a new thread because it does file
                                        // I/O and may call findPersistedUri; it posts its toasts
                                        // and the final refresh back to the UI thread.
                                        try {
                                            new Thread(() -> {
                                                // rename
                                                renameItems(checkedItems);
                                            }).start();
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }

                                        // The CAB closes before the rename thread finishes;
                                        // renameItems uses the cloned positions, not the adapter's
                                        // selection.
                                        mode.finish(); // Action picked, so close the CAB
                                    })
                                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                        // Cancel closes the CAB as well, unlike delete's cancel,
                                        // which leaves it open.
                                        dialog.dismiss();
                                        mode.finish(); // Action picked, so close the CAB

                                        AnalyticsHelper.logEvent(getContext(),
                                                "VIDEO_RENAME_CANCEL",
                                                MainVideoListFragment.class.getSimpleName());
                                    })
                                    .create();

                            // The dialog is shown before its window's soft-input mode is set, and
                            // toggleSoftInput then asks for the keyboard so the prefilled field
                            // can be edited right away.
                            renameDlg.show();
                            // open keyboard when show view
                            renameDlg.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                                    InputMethodManager.HIDE_IMPLICIT_ONLY);
                        }
                        return true;
                        case R.id.share:
                        {
                            // Sharing with an empty selection shows a toast and closes the CAB
                            // instead of sending an empty intent.
                            if(checkedItems == null) {
                                Toast.makeText(getContext(), "Share failed, try again !", Toast.LENGTH_SHORT).show();
                                mode.finish();
                                return true;
                            }

                            if (checkedItems.size() == 0) {
                                Toast.makeText(getContext(), "Nothing selected !", Toast.LENGTH_SHORT).show();
                                mode.finish();
                                return true;
                            }

                            Intent share = new Intent();
                            share.setType("video/*");
                            // Each file is shared as a media store content URI built from its id,
                            // e.g. id 42 becomes EXTERNAL_CONTENT_URI with "/42" appended. One
                            // file uses ACTION_SEND with a single stream; several use
                            // ACTION_SEND_MULTIPLE with a list.
                            if(checkedItems.size() == 1) {
                                share.setAction(Intent.ACTION_SEND);
                                VideoFileData data = adapter.getVideoFile(checkedItems.keyAt(0));
                                Uri uri = Uri.withAppendedPath(
                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                        "" + data.id);
                                DebugLog.log("uir:" + uri);
                                share.putExtra(Intent.EXTRA_STREAM, uri);
                            } else {
                                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                                ArrayList<Uri> files = new ArrayList<>();
                                for(int i = 0; i < checkedItems.size(); i++) {
                                    int pos = checkedItems.keyAt(i);
                                    VideoFileData data = adapter.getVideoFile(pos);
                                    Uri uri = Uri.withAppendedPath(
                                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                            "" + data.id);
                                    files.add(uri);
                                }
                                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                            }
                            // The read grant lets the receiving app open the content URIs it is
                            // handed.
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // After a share the CAB stays open, since this branch does not call
                            // mode.finish.
                            startActivity(Intent.createChooser(share, getString(R.string.share_video)));
                            AnalyticsHelper.logEvent(getContext(), "VIDEO_SHARE",
                                    MainVideoListFragment.class.getSimpleName());

                        }
                        return true;
                        // Returning false tells the framework this callback did not handle the
                        // item.
                        default:
                            return false;
                    }

                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // This runs however the CAB closes, including mode.finish and the back button.
                    // It leaves selection mode and clears actionMode so the next long press can
                    // start a new CAB.
                    exitSelectionMode();
                    actionMode = null;
                }

            });

            // startActionMode can return null, so the title is set only when a mode exists. It
            // starts at one checked item, e.g. "1/12".
            if (actionMode != null) {
                actionMode.setTitle("1/" + adapter.getItemCount());
            }
        });
    }

    /**
     * The shared static list is filled in place rather than replaced, so any holder of
     * PlaybackManager.albums sees the new contents. It always takes the adapter's full album list,
     * even in album view mode.
     */
    private void syncPlaylist() {
        if (PlaybackManager.albums == null) {
            PlaybackManager.albums = new ArrayList<>();
        }
        PlaybackManager.albums.clear();
        PlaybackManager.albums.addAll(adapter.getAlbums());
    }

    @SuppressLint("CheckResult")
    private void deleteSelected(SparseBooleanArray checkedItems) {
        // Touching outside does not close the progress dialog; only the result and error handlers
        // below dismiss it.
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.deleting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // Pull-to-refresh stays off while items are removed and is turned back on in the result
        // and error handlers.
        swipeRefreshLayout.setEnabled(false);

        // Files and media store rows are deleted on the io thread; the adapter's lists change
        // only on the main thread, in the same turn as the refresh that redraws them.
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
            // Any throwable from removeItems is passed to onError, so the error handler below
            // restores the swipe control and closes the dialog.
            try {
                emitter.onNext(removeItems(checkedItems));
                emitter.onComplete();
            } catch (Throwable e) {
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(removed -> {
            // When the fragment is detached the handler returns before touching views or the
            // adapter.
            if (isDetached())
                return;

            swipeRefreshLayout.setEnabled(true);

            progressDialog.dismiss();

            // Rows leave the adapter only when removeItems returned true. refreshItems and the
            // empty-view update run either way.
            if (removed)
                removeFromList(checkedItems);
            adapter.refreshItems();

            // update text view state
            updateEmptyView();

            if (type == 1) {
                AnalyticsHelper.logEvent(getContext(), "FOLDER_DELETE_SUCCESS", MainVideoListFragment.class.getSimpleName());
            } else {
                AnalyticsHelper.logEvent(getContext(), "VIDEO_DELETE_SUCCESS", MainVideoListFragment.class.getSimpleName());
            }
        }, throwable -> {
            throwable.printStackTrace();
            swipeRefreshLayout.setEnabled(true);
            progressDialog.dismiss();
        });

    }

    /**
     * @return false when a missing grant stopped the deletion, so nothing is taken off the list
     */
    private boolean removeItems(SparseBooleanArray checkedItems) {
        // resolveVolume fills this array in the order findPersistedUri reads it: storage name,
        // volume path, then the tree URI string that deleteDocument also receives.
        String[] path = new String[3];

        // Clearing renaming makes a permission dialog shown during this delete log delete events,
        // not rename events.
        renaming = false;

        // Each selected video is deleted through the document API with the persisted grant when
        // resolveVolume recognises its volume, and with a plain File delete otherwise.
        if (type == 2) {
            // delete videos
            AnalyticsHelper.logEvent(getContext(), "VIDEO_DELETE", MainVideoListFragment.class.getSimpleName());
            for (int i = 0; i < checkedItems.size(); i++) {
                int checkedPos = checkedItems.keyAt(i);
                VideoFileData data = adapter.getVideoFile(checkedPos);
                if (StorageHelper.resolveVolume(getContext(), data.path, path)) {
                    Uri persistedUri = findPersistedUri(path);
                    // Without a matching persisted grant the whole method returns false. Later
                    // files stay on disk, nothing is taken off the list and deleted stays unchanged.
                    // findPersistedUri has already shown the permission dialog by then.
                    if (persistedUri == null)
                        return false;
                    FileHelper.deleteDocument(getContext(), persistedUri, path[2], data.path, data.id);
                } else {
                    deleteFile(data);
                }
            }
        } else if (type == 1) {
            // delete directories
            AnalyticsHelper.logEvent(getContext(), "FOLDER_DELETE", MainVideoListFragment.class.getSimpleName());
            // Folder deletion walks every file of each selected album. The early return below
            // works as in the video branch, and files of albums already processed stay deleted.
            for (int i = 0; i < checkedItems.size(); i++) {
                int checkedPos = checkedItems.keyAt(i);
                List<VideoFileData> files = adapter.getAlbumFiles(checkedPos);
                for (int j = 0; j < files.size(); j++) {
                    VideoFileData data = files.get(j);
                    if (StorageHelper.resolveVolume(getContext(), data.path, path)) {
                        Uri persistedUri = findPersistedUri(path);
                        if (persistedUri == null)
                            return false;
                        FileHelper.deleteDocument(getContext(), persistedUri, path[2], data.path, data.id);
                    } else {
                        deleteFile(data);
                    }
                }
            }
        }
        // True is also returned when type is neither 1 nor 2, in which case nothing was deleted.
        return true;
    }

    /**
     * Runs on the main thread after a delete that reported success, using positions from the
     * cloned selection taken before the adapter changed.
     */
    private void removeFromList(SparseBooleanArray checkedItems) {
        if (type == 2) {
            // Objects are collected first and removed afterwards because removing by position
            // shifts later rows: with rows 2 and 5 selected, removing row 2 first would move the
            // old row 5 to position 4.
            List<VideoFileData> deleteFiles = new ArrayList<>();
            for (int i = 0; i < checkedItems.size(); i++) {
                int checkedPos = checkedItems.keyAt(i);
                deleteFiles.add(adapter.getVideoFile(checkedPos));
            }
            for (int i = 0; i < deleteFiles.size(); i++) {
                adapter.removeVideoFile(deleteFiles.get(i));
            }

            // mark for re-query
            this.deleted = true;

        } else if (type == 1) {
            // Albums are removed by object from the list getAlbums returns, for the same
            // position-shift reason as the video branch.
            List<VideoAlbumData> deleteAlbums = new ArrayList<>();
            for (int i = 0; i < checkedItems.size(); i++) {
                int checkedPos = checkedItems.keyAt(i);
                deleteAlbums.add(adapter.getAlbums().get(checkedPos));
            }
            for (int i = 0; i < deleteAlbums.size(); i++) {
                adapter.getAlbums().remove(deleteAlbums.get(i));
            }
        }

    }

    /**
     * Runs on the io thread for files outside a resolved volume. A missing file is skipped and its
     * media store row kept.
     */
    private void deleteFile(VideoFileData data) {
        File file = new File(data.path);
        if (file.exists()) {
            // The media store row is deleted only after the file itself was deleted, so a failed
            // delete leaves both in place.
            if (file.delete()) {
                // delete related media store row when delete success
                int deletedRows = FileHelper.deleteRow(getContext().getContentResolver(), data.id);
                if (deletedRows > 0) {
                    DebugLog.log("delete row: " + deletedRows);
                }
            } else {
                DebugLog.log("delete failed: " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Called from onDestroyActionMode; the refresh redraws the rows without their selection state.
     */
    private void exitSelectionMode() {
        adapter.setSelectionMode(false);
        adapter.refreshItems();
    }

    /**
     * Returns the first persisted permission whose path contains the storage name or starts with
     * the tree URI string. If none matches, it shows the SD permission dialog with the volume path
     * and returns null. It returns null without a dialog when getContext() or getActivity() is null.
     */
    private Uri findPersistedUri(String[] volumeParts) {

        if (getContext() == null || getActivity() == null)
            return null;

        // List all existing permissions
        List<UriPermission> uriPermissionList = getActivity()
                .getContentResolver().getPersistedUriPermissions();

        // check each persisted permission against the volume
        String storageName = volumeParts[0];
        // volumeParts must hold three entries, filled by StorageHelper as the callers' arrays are.
        String path = volumeParts[1];
        String tree_uri_str = volumeParts[2];
        // The first grant whose path contains the storage name anywhere, or starts with the tree
        // URI string, is returned. Later grants are not inspected, and read and write flags are
        // only logged, not required.
        for (int i = 0; i < uriPermissionList.size(); i++) {
            // get persistedUri
            Uri persistedUri = uriPermissionList.get(i).getUri();

            // find volume uri
            boolean isHasPersistent = persistedUri.getPath().contains(storageName)
                    || persistedUri.getPath().startsWith(tree_uri_str);

            if (isHasPersistent) {
                boolean isRead = uriPermissionList.get(i).isReadPermission();
                DebugLog.log("isReadPermission:" + isRead + "\n");
                boolean isWrite = uriPermissionList.get(i).isWritePermission();
                DebugLog.log("isWritePermission:" + isWrite + "\n");
                DebugLog.log(uriPermissionList.get(i).toString() + "\n");
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyy/MM/dd HH:mm", Locale.getDefault());
                String timeStamp = dateFormat.format(new Date(uriPermissionList.get(i).getPersistedTime()));
                DebugLog.log("getPersistedTime:" + timeStamp + "\n");
                DebugLog.log(persistedUri + " isHasPersistent:" + isHasPersistent + "\n");

                // return volume uri to access
                return persistedUri;
            }
        }

        // With no matching grant the dialog is posted to the UI thread and null is returned, so
        // the caller stops before touching the file.
        this.showSdPermissionDialog(path);
        DebugLog.log("Only has primary storage volume:" + path + "\n");
        return null;
    }

    /**
     * Request code 102 is the one onActivityResult checks. FLAG_GRANT_PERSISTABLE_URI_PERMISSION
     * is requested so the picked tree's grant can later be made persistent with
     * takePersistableUriPermission.
     */
    private void requestTreeAccess() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, 102);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result of the document tree request
        if (requestCode == 102) {
            // A cancelled picker only logs; the delete or rename that asked for access is not
            // retried here.
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                DebugLog.log("RESULT_OK\n");
                DebugLog.log("uri origin\uff1a" + uri + "\n");
                String strUri;
                if (uri == null) {
                    strUri = "uri is NULL";
                } else {
                    strUri = uri.toString();
                }
                // This decode only feeds the log.
                try {
                    String decodeUri = URLDecoder.decode(strUri, "utf-8");
                    DebugLog.log("uri URLDecoded\uff1a" + decodeUri + "\n");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // When no secondary volume's uuid appears in the decoded URI, the loop ends
                // without returning and the grant is taken anyway, e.g. for a primary storage
                // tree. Nothing here retries the pending action; the user repeats it and
                // findPersistedUri then finds this grant.
                if (uri != null) {
                    // Primary volumes and volumes without a uuid are skipped, so only secondary
                    // storage is checked against the picked URI.
                    for (StorageHelper.StorageVolume volume : StorageHelper.getVolumes(getContext())) {
                        DebugLog.log("volume===>" + volume.toString());
                        String dir = volume.getUuid();
                        //when no sdcard dir is null
                        if (dir == null || volume.isPrimary())
                            continue;

                        String decodeUri = null;
                        try {
                            decodeUri = URLDecoder.decode(uri.toString(), "utf-8");

                            // trying get right uri
                            if (decodeUri.contains(dir)) {
                                // A URI naming a volume's uuid must equal that volume's root tree
                                // exactly: "…/tree/<uuid>:" passes, while a subfolder such as
                                // "…/tree/<uuid>:Movies" does not.
                                if (("content://com.android.externalstorage.documents/tree/"
                                        + dir + ":").equals(decodeUri)) {
                                    continue;
                                } else {
                                    // something other than the volume root was picked
                                    showSdPermissionDialog(volume.getPath());
                                    // A subfolder pick shows the dialog again and returns without
                                    // taking any grant.
                                    return;
                                }
                            }

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // grant uri
                    getActivity().getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                } else {
                    DebugLog.log(" uri is null");
                }
            } else {
                DebugLog.log("RESULT_CANCELED\n");
            }
        }
    }

    /**
     * Called from the io thread during delete, from the rename thread and from onActivityResult on
     * the main thread, so the dialog is always built through runOnUiThread. Analytics events are
     * logged with the volume path.
     */
    private void showSdPermissionDialog(String path) {
        // log event
        final boolean isFolderDelete = (type == 1);
        // Event names depend on type first and then on renaming: folder delete, video rename or
        // video delete.
        String eventName = isFolderDelete ? "FOLDER_DELETE_SDTOAST" :
                ((renaming) ? "VIDEO_RENAME_SDTOAST" : "VIDEO_DELETE_SDTOAST");
        AnalyticsHelper.logEvent(getContext(), eventName, path);

        // Without an activity only the event is logged and no dialog appears; the caller still
        // receives null from findPersistedUri.
        if (getActivity() != null) {
            // show alert dialog
            getActivity().runOnUiThread(() -> {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.sd_permission)
                        .setMessage(getString(R.string.sd_permission_msg, path))
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            // request permission
                            requestTreeAccess();
                            // log event
                            String answerEvent = isFolderDelete ?
                                    "FOLDER_DELETE_SDTOAST_OK" :
                                    ((renaming) ? "VIDEO_RENAME_SDTOAST_OK" : "VIDEO_DELETE_SDTOAST_OK");
                            // OK opens the document-tree picker; cancel only logs, leaving the
                            // delete or rename aborted.
                            AnalyticsHelper.logEvent(getContext(), answerEvent, path);
                        })
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            // log event
                            String answerEvent = isFolderDelete ?
                                    "FOLDER_DELETE_SDTOAST_CANCEL" :
                                    ((renaming) ? "VIDEO_RENAME_SDTOAST_CANCEL" : "VIDEO_DELETE_SDTOAST_CANCEL");
                            AnalyticsHelper.logEvent(getContext(), answerEvent, path);
                        })
                        .show();
            });
        }
    }

    /**
     * Runs on its own thread and reads newName and adapter rows by the cloned positions, changing
     * each renamed row's path and display name in place.
     */
    private void renameItems(SparseBooleanArray checkedItems) {
        renaming = true;
        for (int i = 0; i < checkedItems.size(); i++) {
            int selectedPosition = checkedItems.keyAt(i);
            VideoFileData data = adapter.getVideoFile(selectedPosition);
            File file = new File(data.path);
            DebugLog.log(" canWrite:" + file.canWrite());

            String[] path = new String[3];
            // Files on a resolved volume are renamed through the document API with the persisted
            // grant; others use File.renameTo, which builds the name differently.
            if (StorageHelper.resolveFileVolume(getContext(), file, path)) {
                Uri persistedUri = findPersistedUri(path);
                // A missing grant returns from the whole method. Items already renamed stay
                // renamed, later ones are skipped and the final refresh below does not run.
                if (persistedUri == null)
                    return;
                String newFileName = newName;
                // With several items each name gets a number after the typed name, e.g. "trip"
                // gives "trip(1)", "trip(2)". The extension from FileHelper.getExtension is added
                // only when the result has no dot, so "trip.v2" stays as typed.
                if(checkedItems.size() > 1) {
                    newFileName = newName + String.format(
                            Locale.getDefault(), "(%d)", i + 1);
                }
                // only add extension when not specified
                if(newFileName.lastIndexOf(".") == -1)
                    newFileName = newFileName + FileHelper.getExtension(data.path);

                // The in-memory row gets the new path and display name only when renameDocument
                // reports success; a failure logs an event and shows a toast naming the old file.
                if (!FileHelper.renameDocument(getContext(), persistedUri, path[2],
                        data.path, data.id, newFileName)) {
                    AnalyticsHelper.logEvent(getContext(), "VIDEO_RENAME_FAILED",
                            MainVideoListFragment.class.getSimpleName());
                    // rename failed
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> Toast.makeText(getContext(),
                                getString(R.string.rename_failed) + " for " + file.getName(), Toast.LENGTH_SHORT).show());
                    }
                } else {
                    //update file path
                    data.path = FileHelper.replaceFileName(data.path, newFileName);
                    // update display name
                    data.displayName = newFileName;
                    AnalyticsHelper.logEvent(getContext(), "VIDEO_RENAME_SUCCESS",
                            MainVideoListFragment.class.getSimpleName());
                }
            } else {
                // The plain-file branch tests the typed name for a dot before numbering. With a
                // dot the extension is dropped and the number goes at the very end, e.g. "a.mp4"
                // with two items gives "a.mp4(1)"; without one it gives "a(1)" plus the extension.
                String ext = FileHelper.getExtension(data.path);
                boolean hasExt = newName.lastIndexOf(".") != -1;
                if(hasExt)
                    ext = "";

                String newFileName;
                if(checkedItems.size() > 1) {
                    newFileName = newName + String.format(
                            Locale.getDefault(), "(%d)" + ext, i + 1);
                } else {
                    newFileName = newName + ext;
                }

                // The new path is the old path with its file name part replaced by newFileName.
                String newFilePath = FileHelper.replaceFileName(data.path, newFileName);
                if (file.renameTo(new File(newFilePath))) {
                    // The media store row and the in-memory entry are updated only while getActivity() is
                    // non-null. The file itself has already been renamed at this point.
                    if(getActivity() != null) {
                        FileHelper.updateDisplayName(getActivity().getContentResolver(), newFilePath,
                                data.id, newFileName);
                        DebugLog.log("renameTo true: " + newFilePath);
                        // update file path and name
                        data.path = newFilePath;
                        data.displayName = newFileName;
                    }
                    AnalyticsHelper.logEvent(getContext(), "VIDEO_RENAME_SUCCESS",
                            MainVideoListFragment.class.getSimpleName());
                } else {
                    // rename failed
                    AnalyticsHelper.logEvent(getContext(), "VIDEO_RENAME_FAILED",
                            MainVideoListFragment.class.getSimpleName());
                    // A failed renameTo leaves the file and row unchanged, logs an event and shows
                    // a toast naming the old file.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> Toast.makeText(getContext(),
                                getString(R.string.rename_failed) + " for " + file.getName(), Toast.LENGTH_SHORT).show());
                    }
                    DebugLog.log("renameTo false: " + newFilePath);
                }
            }
        }

        //update view show
        if (getActivity() != null) {
            // Reached only when the loop finished without an early return; the refresh redraws the
            // renamed rows on the UI thread.
            getActivity().runOnUiThread(() -> {
                if (adapter != null)
                    adapter.refreshItems();
            });
        }
    }

    /**
     * onAttach has run by now, so the host's album list reaches the adapter before the empty view
     * is updated.
     */
    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
        if (listener != null) {
            adapter.setAlbums(listener.getAlbums());
        }

        // In album view the action bar shows an up arrow and the album name as its title.
        if (type == 2) {
            if (getActivity() != null) {
                ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (bar != null) {
                    bar.setDisplayHomeAsUpEnabled(true);
                    bar.setDisplayShowHomeEnabled(false);
                    bar.setDisplayShowTitleEnabled(true);
                    bar.setTitle(album);
                }
            }
        }

        updateEmptyView();

    }

    /**
     * Needs the bound views and the adapter, so it is called only after setupList and from
     * main-thread handlers.
     */
    private void updateEmptyView() {
        // change text view state
        if (adapter.getItemCount() == 0) {
            // An empty folder list logs NO_FOLDER and shows the no-videos text; an empty album
            // shows the empty-folder text.
            if (type == 1) {
                AnalyticsHelper.logEvent(getContext(), "NO_FOLDER",
                        MainVideoListFragment.class.getSimpleName());
                empty_textView.setText(R.string.empty_video_list);
            } else {
                empty_textView.setText(R.string.empty_video_list_in_folder);
            }
            empty_textView.setVisibility(View.VISIBLE);
        } else {
            empty_textView.setVisibility(View.GONE);
        }
    }

    /**
     * Album navigation is left to the host; nothing happens while the fragment is detached.
     */
    public void openAlbum(String album, int position) {
        if (listener != null) {
            listener.onAlbumSelected(album, position);
        }
    }

    /**
     * The host must implement AlbumListener; otherwise attaching throws a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AlbumListener) {
            listener = (AlbumListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        // Views are unbound, the adapter's executor shut down and the EventBus subscription
        // removed. setupList builds a fresh adapter and onViewCreated registers again when the
        // view is recreated.
        super.onDestroyView();

        // unbind views
        unbinder.unbind();
        // stop the adapter's executor
        adapter.getExecutor().shutdown();
        // EventBus
        EventBus.getDefault().unregister(this);
    }

    /**
     * @return true if some files deleted for re-query
     */
    public boolean hasDeleted() {
        // Tells the caller that video rows were deleted here, so its own album data should be
        // queried again.
        return deleted;
    }

    /**
     * refresh list
     */
    public void refresh() {
        // refresh view
        if (adapter != null) {
            // A new scan can move this album to another position, so it is found again by name.
            for (int i = 0; type == 2 && i < adapter.getAlbums().size(); i++) {
                // The loop does not break: with duplicate album names the last match wins, and
                // with no match the adapter keeps its previous position.
                if (adapter.getAlbums().get(i).albumName.equals(album)) {
                    adapter.setAlbum(album, i);
                }
            }
            // After the album is re-pointed the list is redrawn, the empty view updated and the
            // shared playlist rebuilt.
            adapter.refreshItems();
            updateEmptyView();
            syncPlaylist();
        }
    }

    /**
     * Called by the swipe gesture. The reload runs only when the host is MainActivity, through its
     * loader with false and an empty string.
     */
    @Override
    public void onRefresh() {
        AnalyticsHelper.logEvent(getContext(), "REFRESH FRAGMENT LIST " + type,
                MainVideoListFragment.class.getSimpleName());
        // reload
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).loader.execute(false, "");
        }
    }

    // callback
    public interface AlbumListener {
        /**
         * getAlbums supplies the list the adapter shows after onActivityCreated; onAlbumSelected
         * receives an album's name and row position when it is clicked.
         */
        List<VideoAlbumData> getAlbums();
        void onAlbumSelected(String albumName, int position);
    }
}
