/*
 * Adapts a list of video albums to a RecyclerView in one of two modes: one row per album, or one
 * row per video of the album chosen with setAlbum. Each bind wires click and long-click handling
 * into a shared selection state, selectionMode and checkedItems, which a long click switches on
 * and later clicks toggle row by row. Video rows get a thumbnail from a stored file, from
 * BitmapCache, or from a pool task that makes one and shows it only if the row's tag still names
 * the same video. Rows for the album or video saved as playing in the "Pref" preferences are
 * tinted with the accent color.
 */
package com.ixrebex.xvideoplayer;

import debug.log.util.DebugLog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.cdfsw.crdgd.R;
import com.ixrebex.xvideoplayer.cache.BitmapCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Layouts and data are chosen by displayMode, so setDisplayMode, and in video mode also setAlbum,
 * must come before a refresh for new rows to use the right layout and album.
 */
public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String logTag = VideoListAdapter.class.getSimpleName();

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    //标记当前条目(RecyclerView 的itemView)是否被选中了
    private SparseBooleanArray checkedItems = new SparseBooleanArray();

    //第一层添充需要展示的数据，一般为文件夹名(文件夹路径)
    private List<VideoAlbumData> albums = new ArrayList<>();

    /**
     * Keeps the given list itself, not a copy, so later removals by this adapter change the
     * caller's list too; then rebinds every row.
     */
    public void setAlbums(List<VideoAlbumData> albums) {
        this.albums = albums;
        notifyDataSetChanged();
    }

    public List<VideoAlbumData> getAlbums() {
        return albums;
    }

    // 1: folder list, otherwise: video files of the current album
    private int displayMode = 1;

    /**
     * Runs the thumbnail tasks off the UI thread; because its queue is unbounded, extra tasks wait
     * for the four core threads rather than starting up to eight.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 8, 5, TimeUnit
            .SECONDS, new LinkedBlockingQueue<>());

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    private String albumName;
    private int albumIndex;
    private boolean selectionMode;

    /**
     * Chooses the album shown in video mode; albumIndex is tried first, and albumName is both the
     * check on that entry and the fallback used by the count and removal code.
     */
    public void setAlbum(String albumName, int albumIndex) {
        this.albumName = albumName;
        this.albumIndex = albumIndex;
    }

    /**
     * Any switch of mode drops earlier marks, but rows are not rebound here.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        clearSelection();
    }

    public void clearSelection() {
        checkedItems.clear();
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * Every row has the same type, the current mode, so a mode change only reaches rows bound
     * after a refresh.
     */
    @Override
    public int getItemViewType(int position) {
        return displayMode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 1 gets the folder layout; any other value gets the video file layout.
        if (viewType == 1) {
            // 1: folder
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_main_video_folder_list_item_layout, parent, false);
            return new MainVideoFolderViewHolder(itemView);
        } else {
            // any other type: video file
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_main_video_file_list_item_layout, parent, false);
            return new MainVideoItemViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DebugLog.log("onBindViewHolder: " + holder.toString());

        // Handlers are set again on every bind because holders are reused; each captures the
        // position it was bound at.
        holder.itemView.setOnClickListener(v -> {
            handleItemClick(v, holder, position);
        });

        holder.itemView.setOnLongClickListener(v -> {
            // A long click while already selecting is consumed without changing anything.
            if (selectionMode) {
                return true;
            }
            selectionMode = true;
            checkedItems.put(position, true);
            // Rebinding all rows makes every checkbox visible for the new mode.
            notifyDataSetChanged();
            if (itemLongClickListener != null) {
                itemLongClickListener.onItemLongClick(holder, position);
            }
            return true;
        });

        if (holder instanceof MainVideoFolderViewHolder) {
            MainVideoFolderViewHolder viewHolder = (MainVideoFolderViewHolder) holder;
            final String albumName = getAlbumName(position);
            viewHolder.mFileNameTv.setText(albumName);
            // Posted so the tint is read after this bind: the row is accented when its album name
            // equals the saved playing album, otherwise it gets the normal title color.
            viewHolder.mFileNameTv.post(() -> {
                int colorId;
                Context context = viewHolder.mFileNameTv.getContext();
                String playingAlbum = context.getSharedPreferences("Pref", Context.MODE_PRIVATE)
                        .getString("playing_album", null);
                if (playingAlbum != null && playingAlbum.equals(albumName)) {
                    colorId = R.color.colorAccent;
                } else {
                    colorId = R.color.itemTitleColor;
                }

                int color = context.getResources().getColor(colorId);
                viewHolder.mFileNameTv.setTextColor(color);
                viewHolder.mVideoCountTv.setTextColor(color);
            });
            List<VideoFileData> albumFiles = getAlbumFiles(position);
            // A missing video list counts as zero, so the label starts with "0 ".
            int count = albumFiles == null ? 0 : albumFiles.size();
            String videoCount = count + " " + viewHolder.mVideoCountTv.getResources()
                    .getString(R.string.video_count);
            DebugLog.log(videoCount);
            viewHolder.mVideoCountTv.setText(videoCount);
            viewHolder.mCheckBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

            // Unmarked positions read false, which also clears a checkbox left checked by a reused
            // holder.
            viewHolder.mCheckBox.setChecked(checkedItems.get(position));

            viewHolder.mCheckBox.setOnClickListener(v -> {
                handleItemClick(v, holder, position);
            });
        } else {
            if (holder instanceof MainVideoItemViewHolder) {
                MainVideoItemViewHolder viewHolder = (MainVideoItemViewHolder) holder;
                viewHolder.mCheckBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

                viewHolder.mCheckBox.setChecked(checkedItems.get(position));

                viewHolder.mCheckBox.setOnClickListener(v -> {
                    handleItemClick(v, holder, position);
                });
                VideoFileData videoFileData = getVideoFile(position);
                final String durationStr = formatDuration(videoFileData.duration);
                viewHolder.mDurationTv.setText(durationStr);
                // dateModified holds seconds as text, so it is parsed and multiplied by 1000 into
                // the milliseconds Date expects.
                String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale
                        .getDefault()).format(new Date(Long.parseLong(videoFileData.dateModified) *
                        1000));
                viewHolder.mLastModifiedTimeTv.setText(timeStr);
                viewHolder.mVideoFileNameTv.setText(videoFileData.displayName);
                viewHolder.mVideoFileNameTv.post(() -> {
                    int color;
                    Context context = viewHolder.mVideoFileNameTv.getContext();
                    long playingVideoId = context.getSharedPreferences("Pref", Context
                            .MODE_PRIVATE).getLong("playing_video_id", -1);
                    // The saved id defaults to -1 when none is stored, so then only a video whose
                    // id is -1 would be accented.
                    if (playingVideoId == videoFileData.id) {
                        color = R.color.colorAccent;
                    } else {
                        color = R.color.itemTitleColor;
                    }
                    color = context.getResources().getColor(color);
                    viewHolder.mVideoFileNameTv.setTextColor(color);
                });
                // Bytes divided twice by 1024 give megabytes; for example 1572864 bytes shows as
                // "1.50 MB".
                String sizeStr = String.format(Locale.getDefault(), "%.2f MB",
                        videoFileData.size / 1024f / 1024f);
                viewHolder.mVideoFileSizeTv.setText(sizeStr);

                // A stored thumbnail file is used only if its path is non-empty and the file
                // exists; otherwise a thumbnail comes from the cache or is made from the video.
                boolean canUseThumbUri = !TextUtils.isEmpty(videoFileData.thumbnailPath) && new File
                        (videoFileData.thumbnailPath).exists();
                if (canUseThumbUri) {
                    DebugLog.log("create roundedBitmapDrawable");
                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create
                            (viewHolder.mImageView.getResources(), videoFileData.thumbnailPath);
                    // The radius is in pixels.
                    drawable.setCornerRadius(30);
                    drawable.getPaint().setColor(Color.WHITE);
                    viewHolder.mImageView.setImageDrawable(drawable);
                    // Clears the previous video's path, so its late frame no longer matches.
                    viewHolder.mImageView.setTag(null);
                } else {
                    // The placeholder shows until a cached or newly made thumbnail replaces it,
                    // and the tag records which video this view now waits for.
                    viewHolder.mImageView.setImageResource(R.drawable.video_placeholder_img);
                    viewHolder.mImageView.setTag(videoFileData.path);
                    Bitmap thumbImg = BitmapCache.getCachedBitmap(videoFileData.path);
                    if (thumbImg != null) {
                        DebugLog.log("fromMemoryCache");
                        viewHolder.mImageView.setImageBitmap(thumbImg);
                    } else {
                        // The Thread is only used as a Runnable: the pool calls its run, and it is
                        // never started on its own.
                        Thread thread = new Thread(() -> {
                            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail
                                    (videoFileData.path, MediaStore.Images.Thumbnails
                                            .MINI_KIND);
                            DebugLog.log("thumbnail: is null? " + (thumbnail == null ? "true" : "false"));
                            if (thumbnail != null) {
                                // The bitmap is cached before the tag check, so a row that has
                                // scrolled away still saves the work for its next bind.
                                BitmapCache.cacheBitmap(videoFileData.path, thumbnail);
                                if (viewHolder.mImageView != null) {
                                    String tag = (String) viewHolder.mImageView.getTag();
                                    // only set the image if the view still shows this video
                                    if (!TextUtils.isEmpty(tag)
                                            && videoFileData.path.equalsIgnoreCase(tag)) {
                                        final Bitmap finalThumbnail = thumbnail;
                                        // Views may only be changed on the UI thread, so the
                                        // bitmap is set through post.
                                        viewHolder.mImageView.post(() -> {
                                            viewHolder.mImageView.setImageBitmap
                                                    (finalThumbnail);
                                        });
                                    }
                                }
                            }
                        });
                        executor.execute(thread);
                    }
                }
            }
        }
    }

    /**
     * In selection mode a tap on the checkbox reads the state the checkbox already toggled, while
     * a tap on the row flips the box itself; the mark is then stored or deleted so
     * checkedItems.size() equals the number of marked rows, which the listener receives. Outside
     * selection mode the tap is a plain item click.
     */
    private void handleItemClick(View v, RecyclerView.ViewHolder holder, int position) {
        if (selectionMode) {
            CheckBox checkBox;
            if (holder instanceof MainVideoFolderViewHolder) {
                checkBox = ((MainVideoFolderViewHolder) holder).mCheckBox;
            } else {
                // Any holder that is not a folder holder is treated as a video holder.
                checkBox = ((MainVideoItemViewHolder) holder).mCheckBox;
            }
            final boolean checked;
            if (v instanceof CheckBox) {
                checked = checkBox.isChecked();
            } else {
                checked = !checkBox.isChecked();
                checkBox.setChecked(checked);
            }
            if (checked) {
                checkedItems.put(position, true);
            } else {
                checkedItems.delete(position);
            }
            if (itemClickListener != null) {
                itemClickListener.onItemSelectionChanged(holder, position, checked, checkedItems
                        .size());
            }
        } else {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(holder, position);
            }
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, always as HH:MM:SS with "00" hours
     * under an hour; for example 3725000 gives 3725 s, 62 min and 1 h, so "01:02:05", and 65000
     * gives "00:01:05".
     */
    private String formatDuration(long millisSeconds) {
        long seconds = millisSeconds / 1000;

        long minutes = seconds / 60;

        long hours = minutes / 60;

        long leftMinutes = minutes % 60;

        long leftSeconds = seconds % 60;

        String timeStr = null;
        if (hours > 0) {
            timeStr = padTwoDigits(hours) + ":";
        } else {
            timeStr = "00:";
        }

        timeStr += String.format("%s:%s", padTwoDigits(leftMinutes), padTwoDigits(leftSeconds));

        return timeStr;
    }

    /**
     * Adds a leading zero below 10; values of 100 or more, such as large hour counts, keep all
     * their digits.
     */
    private String padTwoDigits(long time) {
        return time < 10 ? "0" + time : String.valueOf(time);
    }

    /**
     * Redraws every row from the current albums.
     */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    /**
     * Indexes albums by albumIndex directly, so setAlbum must have named a valid index first.
     */
    public VideoFileData getVideoFile(int position) {
        return albums.get(albumIndex).videos.get(position);
    }

    /**
     * Removes from the first album named albumName, not from the one at albumIndex; no rows are
     * rebound, so refreshItems must follow.
     */
    public void removeVideoFile(VideoFileData target) {
        for (int index = 0; index < albums.size(); index++) {
            final VideoAlbumData albumData = albums.get(index);
            if (albumData.albumName.equals(albumName)) {
                albumData.videos.remove(target);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Any exception while counting, such as an index out of range, makes the list report zero
        // rows.
        try {
            if (albums == null) {
                return 0;
            }

            if (displayMode == 1) {
                return albums.size();
            }
            return getCurrentAlbumFileCount();
        } catch (Throwable throwable) {
            // any failure is shown as an empty list
        }
        return 0;
    }

    /**
     * Counts the chosen album's videos and removes the album from albums when it is empty. If
     * albumIndex is past the end, for example index 3 with 3 albums left after a removal, it
     * searches by albumName; otherwise the entry at albumIndex must carry that name. Returns 0
     * when no album matches.
     */
    private int getCurrentAlbumFileCount() {
        if (albums.size() <= albumIndex) {
            for (int index = 0; index < albums.size(); index++) {
                final VideoAlbumData albumData = albums.get(index);
                if (albumData.albumName.equals(albumName)) {
                    final int size = albumData.videos.size();
                    if (size == 0) {
                        albums.remove(index);
                    }
                    return size;
                }
            }
        } else {
            final VideoAlbumData albumData = albums.get(albumIndex);
            if (albumData.albumName.equals(albumName)) {
                final int size = albumData.videos.size();
                if (size == 0) {
                    albums.remove(albumIndex);
                }
                return size;
            }
        }
        return 0;
    }

    public String getAlbumName(int position) {
        return albums.get(position).albumName;
    }

    /**
     * Returns null only when albums is null; a position out of range throws.
     */
    public List<VideoFileData> getAlbumFiles(int position) {
        if (albums == null) {
            return null;
        }
        return albums.get(position).videos;
    }

    /**
     * Returns the live map, so callers see later marks and their changes reach this adapter.
     */
    public SparseBooleanArray getCheckedItems() {
        return checkedItems;
    }


    /**
     * onItemSelectionChanged receives the row's new state and the total number of marked rows.
     */
    public interface OnItemClickListener {
        void onItemClick(RecyclerView.ViewHolder holder, int position);

        void onItemSelectionChanged(RecyclerView.ViewHolder holder, int position, boolean checked, int
                count);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(RecyclerView.ViewHolder holder, int position);
    }
}
