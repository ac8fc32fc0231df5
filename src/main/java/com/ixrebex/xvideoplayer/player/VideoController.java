/*
 * Overlay playback controls for a media player: a seek bar, elapsed and total time, and play,
 * previous, next, full-screen and lock buttons, plus a timer that feeds the current subtitle text
 * to a listener. show and hide fade every registered control view and switch the system UI between
 * stable layout and immersive full screen. While the controls are visible and the player is
 * playing, a self-rescheduling runnable refreshes progress once per second. setMediaPlayer must
 * come first, since hide, seek-bar drags and the play button read the player without checking for
 * null.
 */
package com.ixrebex.xvideoplayer.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.v7.app.ActionBar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cdfsw.crdgd.R;
import com.ixrebex.xvideoplayer.analytics.AnalyticsHelper;
import com.ixrebex.xvideoplayer.settings.PlaybackSettings;
import com.ixrebex.xvideoplayer.files.FileHelper;
import com.ixrebex.xvideoplayer.store.PlayPositionStore;
import com.ixrebex.xvideoplayer.widget.media.MediaControl;
import com.github.dnbn.submerge.api.subtitle.common.TimedLine;

import debug.log.util.DebugLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideoController extends FrameLayout implements MediaControl {
    /**
     * Supplied through setMediaPlayer; updateProgress and updateSubtitle return early when it is
     * null.
     */
    MediaController.MediaPlayerControl mediaPlayer;
    @BindView(R.id.seekBar)
    SeekBar mProgress;
    @BindView(R.id.playedTimeTv)
    TextView mCurrentTime;
    @BindView(R.id.totalTimeTv)
    TextView mEndTime;
    @BindView(R.id.lockOperationIv)
    ImageView mLockOperationIv;
    @BindView(R.id.previousIv)
    ImageView mPreviousIv;
    @BindView(R.id.playIv)
    ImageView mPlayIv;
    @BindView(R.id.nextIv)
    ImageView mNextIv;
    @BindView(R.id.fullScreenIv)
    ImageView mFullScreenIv;
    Formatter formatter;
    StringBuilder formatBuilder;
    /**
     * When true, show and hide fade only the lock icon, and the other controls stay hidden.
     */
    public boolean locked;
    /**
     * Starts true; togglePlayPause keeps it in step with the player, and updatePlayIcon maps it to
     * image level 1 or 0.
     */
    public boolean playing = true;
    /**
     * True while the user drags the seek bar; progress refresh and subtitle matching pause so they
     * do not move the thumb under the finger.
     */
    private boolean seeking;
    /**
     * Serializes reads of position and duration between updateProgress and the subtitle poll,
     * which runs on a computation thread.
     */
    private final Object positionLock = new Object();
    private ActionBar actionBar;
    /**
     * Gates the progress runnable's rescheduling and limits the fade-in and system UI change in
     * show to the hidden-to-visible transition.
     */
    private boolean controlsVisible;
    /**
     * Last list passed to setSubtitles, kept so resuming playback can restart the poll with it.
     */
    ArrayList<TimedLine> subtitles;

    public VideoController(Context context) {
        super(context);
        initView(context);
    }

    public VideoController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public VideoController(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    public void initView(Context context) {
        setKeepScreenOn(true);
        ViewGroup group = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.video_controller, this, true);
        ButterKnife.bind(this, group);
        // Each direct child of the layout's root is registered as a control view and hidden, so
        // show and hide fade them as a group.
        ViewGroup viewGroup = (ViewGroup) group.getChildAt(0);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            addControlView(view);
        }
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        // The seek bar works in thousandths of the duration, so progress 250 means a quarter of
        // the way through.
        mProgress.setMax(1000);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Showing for an hour keeps the auto-hide from firing mid-drag, and removing the
                // progress runnable stops it from resetting the thumb.
                show(3600_000);
                seeking = true;
                removeCallbacks(progressRunnable);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from updateProgress also arrive here, so only user changes
                // trigger a seek.
                if (!fromUser) {
                    return;
                }
                // Scales the 0 to 1000 progress back to milliseconds in long arithmetic; for a
                // 120,000 ms video at progress 250 this seeks to 30,000 ms.
                long newposition = (long) mediaPlayer.getDuration() * progress / 1000L;
                DebugLog.log("progress: " + progress + " newposition:" + newposition);
                mediaPlayer.seekTo((int) newposition);
                if (mCurrentTime != null) {
                    mCurrentTime.setText(formatTime((int) newposition));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (seeking) {
                    AnalyticsHelper.logEvent(getContext(), "PLAYER_SCREEN_PROGRESS_BAR", VideoController.class.getSimpleName());
                }
                seeking = false;
                updateProgress();
                // After the drag, the controls stay up with the maximum timeout and the progress
                // loop restarts.
                show(Integer.MAX_VALUE);
                post(progressRunnable);
            }
        });
    }

    /**
     * Splits milliseconds into h:mm:ss when at least an hour, otherwise mm:ss. Integer division
     * drops the sub-second remainder: 3,725,000 ms gives 1:02:05, and 65,000 ms gives 01:05.
     */
    public String formatTime(int time) {
        int totalSeconds = time / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // The formatter appends into formatBuilder, so the builder must be emptied first or the
        // result would carry the previous time.
        formatBuilder.setLength(0);
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    private final Runnable hideRunnable = this::hide;
    /**
     * Refreshes progress and, while the controls are visible, no drag is active and the player is
     * playing, reschedules itself for the next whole second of playback: at 12,340 ms it waits 660
     * ms.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int progress = updateProgress();
            if (!seeking && controlsVisible && mediaPlayer != null && mediaPlayer.isPlaying()) {
                postDelayed(this, (1000 - (progress % 1000)));
            }
        }
    };

    /**
     * Returns the position in milliseconds, or 0 with no player or during a drag, and writes the
     * progress, the buffered amount and both time labels.
     */
    public int updateProgress() {

        if (mediaPlayer == null || seeking) {
            return 0;
        }
        int position;
        int duration;
        synchronized (positionLock) {
            position = mediaPlayer.getCurrentPosition();
            duration = mediaPlayer.getDuration();
        }
        if (mProgress != null) {
            // A zero or negative duration leaves the primary progress untouched, which avoids
            // division by zero. 1000L keeps the product in long, so position 30,000 of 120,000
            // gives 250 without int overflow on long videos.
            if (duration > 0) {
                long pos = 1000L * position / duration;
                mProgress.setProgress((int) pos);
            }
            int percent = mediaPlayer.getBufferPercentage();
            // Buffer percent 0 to 100 is scaled to the 0 to 1000 bar, so 45 percent becomes 450.
            mProgress.setSecondaryProgress(percent * 10);
        }

        if (mEndTime != null)
            mEndTime.setText(formatTime(duration));
        if (mCurrentTime != null)
            mCurrentTime.setText(formatTime(position));
        return position;
    }

    @Override
    public boolean isShowing() {
        return controlsVisible;
    }

    @Override
    public void setMediaPlayer(MediaController.MediaPlayerControl mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * Every call refreshes the play icon and restarts the progress loop. A nonzero timeout
     * replaces any pending auto-hide with one at the new delay; a timeout of 0 schedules none and
     * leaves an earlier one in place.
     */
    @Override
    public void show(int timeout) {
        if (!controlsVisible) {
            controlsVisible = true;
            updateProgress();
            int systemUiVisibility = getSystemUiVisibility();
            // Clearing the hide-navigation, full-screen and immersive bits brings the system bars
            // back, while the layout flags keep content laid out behind them so it does not jump.
            systemUiVisibility &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            systemUiVisibility &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            systemUiVisibility &= ~View.SYSTEM_UI_FLAG_IMMERSIVE;
            systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            setSystemUiVisibility(systemUiVisibility);
            showControlViews();
        }
        updatePlayIcon();

        post(progressRunnable);
        DebugLog.log("show");
        if (timeout != 0) {
            removeCallbacks(hideRunnable);
            postDelayed(hideRunnable, timeout);
        }
    }

    /**
     * In locked mode only the lock icon appears and the action bar stays hidden, so unlocking is
     * the only action left.
     */
    private void showControlViews() {
        if (!locked) {
            if (actionBar != null)
                actionBar.show();
            for (View view : controlViews) {
                animateShow(view);
            }
        } else {
            animateShow(mLockOperationIv);
        }
    }

    private void animateShow(View view) {
        // Alpha starts at 0, and the view becomes visible when the fade begins, so a GONE view
        // fades in over 200 ms instead of popping.
        view.setAlpha(0);
        view.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                view.setVisibility(View.VISIBLE);
            }
        }).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).start();
    }

    public void showPermanently() {
        // A delay of Integer.MAX_VALUE ms is about 24.8 days, so the controls stay until hide is
        // called.
        show(Integer.MAX_VALUE);
    }

    @Override
    public synchronized void hide() {
        if (!isShowing())
            return;
        // Cleared before the fade, so a repeated hide returns early and the progress runnable
        // stops rescheduling.
        controlsVisible = false;
        removeCallbacks(progressRunnable);
        DebugLog.log("hide");
        hideControlViews();
        mediaPlayer.getCurrentPosition();
        mediaPlayer.getDuration();

        // Immersive full screen hides the status bar while keeping the stable full-screen layout
        // that show set, so content does not shift between the two states.
        setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void hideControlViews() {
        if (actionBar != null)
            actionBar.hide();
        if (!locked) {
            for (View view : controlViews) {
                animateHide(view);
            }
        } else {
            animateHide(mLockOperationIv);
        }
    }

    /**
     * The view stays visible through the 200 ms fade and is set GONE only when it ends.
     */
    private void animateHide(View view) {
        view.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.GONE);
            }
        }).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).start();
    }

    private ArrayList<View> controlViews = new ArrayList<>();

    /**
     * Null views are ignored; in the layout editor, views stay visible so the preview shows them.
     */
    public void addControlView(View view) {
        if (view == null) {
            return;
        }
        if (!isInEditMode()) {
            view.setVisibility(GONE);
        }
        controlViews.add(view);
    }

    public void updatePlayIcon() {
        mPlayIv.setImageLevel(playing ? 1 : 0);
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    /**
     * Matches the new action bar to the controls' current state at once, since show and hide touch
     * it only on their own calls.
     */
    public void setSupportActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
        if (isShowing())
            this.actionBar.show();
        else
            this.actionBar.hide();
    }

    @Override
    public void setAnchorView(View view) {
    }

    private OnClickListener fullScreenListener;
    private OnClickListener previousListener;
    private OnClickListener nextListener;
    private OnClickListener lockListener;

    @OnClick({R.id.nextIv, R.id.previousIv, R.id.playIv, R.id.fullScreenIv, R.id.lockOperationIv})
    public void onViewClicked(View v) {
        // Dispatches on the clicked view's id. Previous, next, full screen and lock forward to the
        // listeners set through the setters, and each of these logs an analytics event; play
        // toggles playback and pins the controls on screen.
        switch (v.getId()) {
            case R.id.nextIv:
                if (nextListener != null) {
                    nextListener.onClick(v);
                }
                AnalyticsHelper.logEvent(getContext(), "PLAYER_NEXT", VideoController.class.getSimpleName());
                break;
            case R.id.previousIv:
                if (previousListener != null) {
                    previousListener.onClick(v);
                }
                AnalyticsHelper.logEvent(getContext(), "PLAYER_PREVIOUS", VideoController.class.getSimpleName());
                break;
            case R.id.playIv:
                togglePlayPause();
                showPermanently();
                break;
            case R.id.fullScreenIv:
                if (fullScreenListener != null) {
                    fullScreenListener.onClick(v);
                }
                AnalyticsHelper.logEvent(getContext(), "PLAYER_FULL_SCREEN", VideoController.class.getSimpleName());
                break;
            case R.id.lockOperationIv:
                locked = !locked;
                mLockOperationIv.setImageLevel(locked ? 1 : 0);
                Toast.makeText(getContext(), locked ? R.string.lock_screen_btn : R.string.unlocked_screen_btn, Toast.LENGTH_SHORT).show();

                // Every control view except the lock icon is hidden or restored, and the named
                // widgets and the action bar are also set directly to match the lock state.
                for (View view : controlViews) {
                    if (view.getId() == R.id.lockOperationIv) {
                        continue;
                    }
                    view.setVisibility(locked ? GONE : View.VISIBLE);
                }
                mFullScreenIv.setVisibility(locked ? GONE : View.VISIBLE);
                mEndTime.setVisibility(locked ? GONE : View.VISIBLE);
                mCurrentTime.setVisibility(locked ? GONE : View.VISIBLE);
                mProgress.setVisibility(locked ? GONE : View.VISIBLE);
                mPlayIv.setVisibility(locked ? GONE : View.VISIBLE);
                mPreviousIv.setVisibility(locked ? GONE : View.VISIBLE);
                mNextIv.setVisibility(locked ? GONE : View.VISIBLE);
                if (locked) {
                    actionBar.hide();
                } else {
                    actionBar.show();
                }
                if (lockListener != null) {
                    lockListener.onClick(v);
                }
                AnalyticsHelper.logEvent(getContext(), "PLAYER_LOCK", VideoController.class.getSimpleName());
                break;
        }
    }

    /**
     * Pausing also stops the subtitle poll, lets the screen sleep, stores the not-playing state
     * and clears the though_play preference if it is set. Playing restarts the poll only when
     * subtitles are enabled, then starts the player.
     */
    private void togglePlayPause() {
        if (mediaPlayer.isPlaying()) {
            cancelSubtitleTimer();
            mediaPlayer.pause();
            playing = false;
            setKeepScreenOn(false);
            AnalyticsHelper.logEvent(getContext(), "PLAYER_PAUSE", VideoController.class.getSimpleName());
            new PlaybackSettings(getContext()).setPlaying(false);
            if (getContext().getSharedPreferences("Pref", Context.MODE_PRIVATE).getBoolean("though_play", false)) {
                getContext().getSharedPreferences("Pref", Context.MODE_PRIVATE).edit()
                        .putBoolean("though_play", false).apply();
            }
        } else {
            // Reuses the stored list; setSubtitles cancels any earlier subscription before
            // starting a new one.
            if (PlayPositionStore.isSubtitleEnabled(getContext()))
                setSubtitles(subtitles);

            AnalyticsHelper.logEvent(getContext(), "PLAYER_PLAY", VideoController.class.getSimpleName());
            setKeepScreenOn(true);
            mediaPlayer.start();
            playing = true;
        }
    }

    public void setFullScreenListener(OnClickListener v) {
        fullScreenListener = v;
    }

    public void setPreviousListener(OnClickListener v) {
        previousListener = v;
    }

    public void setNextListener(OnClickListener v) {
        nextListener = v;
    }

    public void setOnLockButtonListener(OnClickListener onClickListener){
        lockListener = onClickListener;
    }

    public void setEnablePreviousNextBtn(boolean enable) {
        mPreviousIv.setEnabled(enable);
        mNextIv.setEnabled(enable);
    }

    /**
     * Current 500 ms polling subscription, disposed by cancelSubtitleTimer and replaced on each
     * setSubtitles call.
     */
    Disposable subtitleSubscription;

    // Polls the playback position every 500 ms to update the shown subtitle line.
    public void setSubtitles(ArrayList<TimedLine> list) {
        // Cancelling first ensures at most one poll runs; a null list stops polling and leaves it
        // stopped.
        cancelSubtitleTimer();
        subtitles = list;
        if (subtitles == null) {
            DebugLog.log("null list");
            return;
        }
        // Each tick runs updateSubtitle inside map on the computation scheduler and skips it once
        // the subscription is disposed; only the logging subscriber runs on the main thread.
        subtitleSubscription = Observable.interval(500L, TimeUnit.MILLISECONDS).map(aLong -> {
            if (subtitleSubscription.isDisposed()) {
                return aLong;
            } else {
                updateSubtitle();
                return aLong;
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> DebugLog.log("onNext:" + String.valueOf(aLong)), throwable -> DebugLog.log("onError " + throwable));
    }

    public void cancelSubtitleTimer() {
        if (subtitleSubscription != null)
            subtitleSubscription.dispose();
    }

    /**
     * Reads the position under positionLock and walks the timed lines, converting each start and
     * end from nanoseconds of day to milliseconds. It collects the text of every line whose
     * half-open range from start to end contains the position.
     */
    private void updateSubtitle() {
        if (seeking || mediaPlayer == null) {
            DebugLog.log("not post");
            return;
        }
        int position;
        synchronized (positionLock) {
            position = mediaPlayer.getCurrentPosition();
        }
        boolean hit = false;
        List<String> message = new ArrayList<>();
        if (subtitles != null && subtitles.size() > 0) {
            for (TimedLine subtitle : subtitles) {
                long startTime = subtitle.getTime().getStart().toNanoOfDay() / 1000000;
                long endTime = subtitle.getTime().getEnd().toNanoOfDay() / 1000000;
                if (position >= startTime && position < endTime) {
                    DebugLog.log("hit subtitle");
                    hit = true;
                    message.addAll(subtitle.getTextLines());
                } else if (position < endTime) {
                    break;
                }
            }
            if (!hit) {
                DebugLog.log("failed hit subtitle");
            }
            // The listener gets the joined lines on a hit and an empty string otherwise, which
            // clears a line that has ended; an empty or null list sends nothing.
            if (subtitleListener != null) {
                subtitleListener.onSubtitleChanged(hit ? FileHelper.join(message) : "");
            }
        }
    }

    SubtitleListener subtitleListener;

    public void setSubtitleListener(SubtitleListener subtitleListener) {
        this.subtitleListener = subtitleListener;
    }

    /**
     * Called on each poll tick that has subtitles to check, even when the text has not changed.
     */
    public interface SubtitleListener {
        void onSubtitleChanged(String s);
    }
}
