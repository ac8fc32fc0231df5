/*
 * Works from the video path read from its arguments. Tapping the local entry lists the folder's
 * readable subtitle files; tapping a row stores it in chosenFile until OK is pressed. select then
 * saves that file against the video path in PlayPositionStore, turns subtitles on and posts a
 * SubtitleSelectEvent for the player. A download runs on an IO thread and, on success, goes
 * through the same select on the main thread. The toggle only flips the stored flag and posts its
 * new value.
 */
package com.ixrebex.xvideoplayer.player;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cdfsw.crdgd.R;
import com.ixrebex.xvideoplayer.event.SubtitleSelectEvent;
import com.ixrebex.xvideoplayer.store.PlayPositionStore;
import com.github.dnbn.submerge.api.parser.ParserFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Chooses the subtitles of the playing video: a subtitle file from the video's folder, one
 * downloaded from an address, or subtitles off and on. Arguments: "filePath" and "fileName".
 */
public class SubtitleDialogFragment extends DialogFragment {
    @BindView(R.id.localSubtitle)
    TextView mLocalSubtitle;
    @BindView(R.id.downloadFromNetwork)
    TextView mDownloadFromNetwork;
    @BindView(R.id.pathTv)
    TextView mPathTv;
    @BindView(R.id.languageSelectionTv)
    TextView mLanguageSelectionTv;
    @BindView(R.id.toggleSubtitle)
    TextView mToggleSubtitle;
    @BindView(R.id.editTextSubtitle)
    TextInputEditText mEditTextSubtitle;
    @BindView(R.id.viewSwitcher)
    FrameLayout viewSwitcher;
    @BindView(R.id.localSubtitleLayout)
    LinearLayout mLocalSubtitleLayout;
    @BindView(R.id.downloadLayout)
    LinearLayout mDownloadLayout;
    @BindView(R.id.chooseLayout)
    LinearLayout mChooseLayout;
    @BindView(R.id.fileRCV)
    RecyclerView mFileRCV;
    @BindView(R.id.clearTextIv)
    ImageView mClearTextIv;

    /**
     * Released in onDestroyView so the bound views are not held after the view is gone.
     */
    private Unbinder unbinder;
    private String filePath;
    private final List<File> subtitleFiles = new ArrayList<>();
    /**
     * Null until a row is tapped; OK on the local screen does nothing while it is null.
     */
    private File chosenFile;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_subtitle, container, false);
        unbinder = ButterKnife.bind(this, view);
        filePath = getArguments() == null ? null : getArguments().getString("filePath");
        // The label names the action a tap will take: "turn off" while subtitles are on.
        mToggleSubtitle.setText(PlayPositionStore.isSubtitleEnabled(getContext())
                ? R.string.subtitle_turn_off : R.string.subtitle_turn_on);
        mClearTextIv.setOnClickListener(v -> mEditTextSubtitle.setText(""));
        mFileRCV.setLayoutManager(new LinearLayoutManager(getContext()));
        // The inner adapter reads subtitleFiles and chosenFile straight from this fragment.
        mFileRCV.setAdapter(new FileAdapter());
        return view;
    }

    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.localSubtitle:
                showLocalFiles();
                break;
            case R.id.downloadFromNetwork:
                mChooseLayout.setVisibility(View.GONE);
                viewSwitcher.setVisibility(View.VISIBLE);
                mLocalSubtitleLayout.setVisibility(View.GONE);
                mDownloadLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.toggleSubtitle:
                // The new value comes from the stored flag, so the store, the event and the toast
                // all agree.
                boolean enabled = !PlayPositionStore.isSubtitleEnabled(getContext());
                PlayPositionStore.setSubtitleEnabled(getContext(), enabled);
                EventBus.getDefault().post(new SubtitleSelectEvent(enabled));
                Toast.makeText(getContext(), enabled ? R.string.subtitle_on : R.string.subtitle_off,
                        Toast.LENGTH_SHORT).show();
                dismiss();
                break;
            case R.id.okBtn:
                // Which panel is visible decides what OK does. The download panel stays open here
                // and is closed only by a successful download.
                if (mLocalSubtitleLayout.getVisibility() == View.VISIBLE && chosenFile != null) {
                    select(getContext(), chosenFile);
                    dismiss();
                } else if (mDownloadLayout.getVisibility() == View.VISIBLE) {
                    download(String.valueOf(mEditTextSubtitle.getText()).trim());
                }
                break;
            case R.id.cancelBtn:
                dismiss();
                break;
        }
    }

    /**
     * Lists the subtitle files in the video's folder that the parser reads.
     */
    private void showLocalFiles() {
        mChooseLayout.setVisibility(View.GONE);
        viewSwitcher.setVisibility(View.VISIBLE);
        mDownloadLayout.setVisibility(View.GONE);
        mLocalSubtitleLayout.setVisibility(View.VISIBLE);
        // A bare file name has no parent folder; then the path shown is empty and the list stays
        // empty.
        File folder = new File(filePath).getParentFile();
        mPathTv.setText(folder == null ? "" : folder.getAbsolutePath());
        subtitleFiles.clear();
        File[] files = folder == null ? null : folder.listFiles();
        if (files != null) {
            // Sorted by path name so the rows keep a stable order.
            Arrays.sort(files);
            for (File file : files) {
                // Folders are skipped, as is any file whose extension the parser does not accept.
                if (file.isFile() && isReadable(file.getName())) {
                    subtitleFiles.add(file);
                }
            }
        }
        mFileRCV.getAdapter().notifyDataSetChanged();
    }

    /**
     * Any exception from ParserFactory.getParser counts as an unsupported extension; a name such
     * as "a.b.srt" passes "srt".
     */
    private static boolean isReadable(String name) {
        try {
            ParserFactory.getParser(FilenameUtils.getExtension(name));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores the subtitle file for this video, turns subtitles on and tells the player.
     */
    private void select(Context context, File subtitle) {
        // Stored under a key made from the video path, so each video keeps its own subtitle.
        PlayPositionStore.saveSubtitlePath(context, filePath, subtitle.getAbsolutePath());
        PlayPositionStore.setSubtitleEnabled(context, true);
        EventBus.getDefault().post(new SubtitleSelectEvent(true));
    }

    /**
     * Saves the file at address next to the video, under the video's base name and the
     * address's extension, then uses it. A failed download changes nothing.
     */
    private void download(String address) {
        // Application context, because the callbacks below can run after this dialog is gone.
        Context context = getContext().getApplicationContext();
        // The extension is taken from the address's path, so a path /x/subs.srt with the query
        // ?lang=en gives "srt", not "srt?lang=en".
        String extension = FilenameUtils.getExtension(addressPath(address));
        // A video at /v/film.mp4 and the extension "srt" give /v/film.srt.
        File target = new File(FilenameUtils.removeExtension(filePath) + "." + extension);
        Observable.fromCallable(() -> {
            // Checked on the worker before any network use; the address becomes the message shown
            // in the failure toast.
            if (!isReadable(target.getName())) {
                throw new IllegalArgumentException(address);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                // Any status other than 200 fails, with a message such as "HTTP 404".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("HTTP " + connection.getResponseCode());
                }
                // The body goes to a ".part" file first and is renamed only when complete, so a
                // broken download never leaves a partial file under the subtitle name that
                // findSubtitlePath looks for.
                File part = new File(target.getPath() + ".part");
                try (InputStream in = connection.getInputStream()) {
                    FileUtils.copyInputStreamToFile(in, part);
                }
                if (!part.renameTo(target)) {
                    throw new IllegalStateException(target.getName());
                }
                return target;
            } finally {
                // The connection is closed on success and on every exception alike.
                connection.disconnect();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(file -> {
            select(context, file);
            Toast.makeText(context, R.string.subtitle_downloaded, Toast.LENGTH_SHORT).show();
            // Dismisses only while the fragment is still attached, since the user may have closed
            // the dialog during the download.
            if (isAdded()) {
                dismiss();
            }
        }, error -> Toast.makeText(context, context.getString(R.string.subtitle_download_failed,
                String.valueOf(error.getMessage())), Toast.LENGTH_LONG).show());
    }

    /**
     * The path part of an address, without its query.
     */
    private static String addressPath(String address) {
        return android.net.Uri.parse(address).getPath();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Single-choice rows: a tap stores the file and redraws every row, so only the chosen one
     * shows as checked.
     */
    private class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            File file = subtitleFiles.get(position);
            CheckedTextView row = (CheckedTextView) holder.itemView;
            row.setText(file.getName());
            // File.equals compares paths, so a row stays checked after the list is rebuilt with
            // new File objects.
            row.setChecked(file.equals(chosenFile));
            row.setOnClickListener(v -> {
                chosenFile = file;
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return subtitleFiles.size();
        }
    }
}
