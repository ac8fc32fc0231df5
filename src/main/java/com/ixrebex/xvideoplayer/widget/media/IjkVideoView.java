/*
 * Wraps one IMediaPlayer behind the MediaPlayerControl calls that a MediaControl drives, with a
 * SurfaceView or TextureView child as its display. setVideoPath or setVideoURI leads to openVideo,
 * which creates an IjkMediaPlayer, attaches listeners and any existing surface, and prepares
 * asynchronously. start and seekTo calls made before preparation are kept in startWhenPrepared and
 * seekWhenPrepared and applied by the prepared listener. openVideo and the surface callbacks both
 * call attachDisplay, so the player gets a display whichever arrives first. Touches feed a
 * GestureDetector and a VelocityTracker, and startBackgroundPlayback together with release lets
 * MediaPlayerService keep a player across this view.
 */
package com.ixrebex.xvideoplayer.widget.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.cdfsw.crdgd.R;
import com.ixrebex.xvideoplayer.services.MediaPlayerService;
import com.ixrebex.xvideoplayer.settings.PlaybackSettings;

import debug.log.util.DebugLog;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays one video through an IMediaPlayer, draws it in a surface or texture view at the chosen
 * aspect ratio, and turns touches into taps (show or hide the controls) and gestures for its
 * OnGestureMoveListener.
 */
public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl {
    public static final int RENDER_SURFACE_VIEW = 1;
    public static final int RENDER_TEXTURE_VIEW = 2;
    public static final int PLAYER_ANDROID = 1;

    private static final int GESTURE_NONE = 0;
    private static final int GESTURE_VERTICAL = 1;
    private static final int GESTURE_HORIZONTAL = 2;

    private IMediaPlayer mediaPlayer;
    private String videoPath;
    private Uri videoUri;
    /**
     * Set by the prepared listener and cleared whenever the player is released or replaced; every
     * playback query checks it before touching the player.
     */
    private boolean prepared;
    /**
     * Holds the wish to play: set by start, cleared by pause, completion and release(true); the
     * prepared listener starts playback when it is true.
     */
    private boolean startWhenPrepared;
    /**
     * A position in milliseconds requested before preparation; 0 means no pending seek.
     */
    private int seekWhenPrepared;
    private MediaControl controller;
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnCompletionListener completionListener;
    private OnGestureMoveListener gestureMoveListener;
    private boolean backgroundPlayEnabled;
    /**
     * True after startBackgroundPlayback gave this player to the service; openVideo uses it to
     * take that player back instead of opening a new one.
     */
    private boolean handedOver;

    /**
     * Starts at 0, which matches neither render constant, so the constructor's
     * setRender(RENDER_SURFACE_VIEW) is not skipped by the same-value check.
     */
    private int render;
    private View renderView;
    /**
     * At most one of surfaceHolder and surface is set, depending on the render view; setRender
     * clears both and the new view's callback fills one in.
     */
    private SurfaceHolder surfaceHolder;
    private Surface surface;
    private int aspectRatio = AspectRatioHelper.AR_ASPECT_FIT_PARENT;

    private final GestureDetector gestureDetector;
    /**
     * Lives from the first event of a touch until ACTION_UP or ACTION_CANCEL; onGestureScroll
     * reads it during that span.
     */
    private VelocityTracker velocityTracker;
    /**
     * The direction locked for the current drag; it returns to GESTURE_NONE when the finger lifts
     * or the touch is cancelled.
     */
    private int gesture = GESTURE_NONE;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Background play starts from the stored setting; setBackgroundPlayEnabled can change it
        // later.
        backgroundPlayEnabled = new PlaybackSettings(context).isBackgroundPlay();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                toggleControls();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent e, float distanceX, float distanceY) {
                // The detector's distances are the previous position minus the current one, so a
                // positive distanceY means the finger moved up and a positive distanceX means it
                // moved left.
                onGestureScroll(down, distanceX, distanceY);
                return true;
            }
        });
        // Creates the default SurfaceView child, so a render view exists from construction.
        setRender(RENDER_SURFACE_VIEW);
    }

    /**
     * A path with a scheme (file://, content://) is opened as a uri, as the player can read it.
     */
    public void setVideoPath(String path) {
        if (path != null && Uri.parse(path).getScheme() != null) {
            setVideoURI(Uri.parse(path));
            return;
        }
        videoPath = path;
        videoUri = null;
        openVideo();
    }

    public void setVideoURI(Uri uri) {
        videoUri = uri;
        videoPath = null;
        openVideo();
    }

    /**
     * A player that was handed to the background service and is still its player is taken back
     * once, as it is, playing where it got to; otherwise a new player opens the source.
     */
    private void openVideo() {
        // With neither source set there is nothing to open, and the current player is left as it
        // is.
        if (videoPath == null && videoUri == null) {
            return;
        }
        // The player is taken back only when the service still holds this very object; otherwise a
        // fresh player is opened below.
        if (handedOver && mediaPlayer != null && mediaPlayer == MediaPlayerService.getMediaPlayer()) {
            handedOver = false;
            // Listeners and display are attached again so that preparation and completion reach
            // this view and the picture shows in its current surface.
            attachListeners(mediaPlayer);
            attachDisplay();
            return;
        }
        // The old player is released (unless the service holds it), and prepared and the pending
        // seek are reset because they belong to the old source; startWhenPrepared is kept, so a
        // start requested earlier still applies.
        release(false);
        prepared = false;
        seekWhenPrepared = 0;
        // The gesture listener hears of the reset only when a new player is opened, not when one
        // is taken back.
        if (gestureMoveListener != null) {
            gestureMoveListener.onVideoReset();
        }
        IjkMediaPlayer player = new IjkMediaPlayer();
        mediaPlayer = player;
        attachListeners(player);
        try {
            // The uri form passes the context to setDataSource; the path form passes only the
            // string.
            if (videoUri != null) {
                player.setDataSource(getContext(), videoUri);
            } else {
                player.setDataSource(videoPath);
            }
            // The display is attached before prepareAsync; if no surface exists yet, the render
            // view's callback attaches it once one is created.
            attachDisplay();
            player.prepareAsync();
        } catch (Exception e) {
            DebugLog.d("open failed: " + e);
            release(false);
        }
    }

    private void attachListeners(IMediaPlayer player) {
        player.setOnPreparedListener(mp -> {
            // The pending seek is applied before start, so playback begins at the requested
            // position; requestLayout follows because onLayout reads the video size only once
            // prepared is true.
            prepared = true;
            if (seekWhenPrepared != 0) {
                mp.seekTo(seekWhenPrepared);
                seekWhenPrepared = 0;
            }
            if (startWhenPrepared) {
                mp.start();
            }
            requestLayout();
            if (preparedListener != null) {
                preparedListener.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(mp -> {
            // Completion clears the wish to play, so a later preparation does not start on its
            // own, and it shows the controls with a timeout of 0.
            startWhenPrepared = false;
            if (controller != null) {
                controller.show(0);
            }
            if (completionListener != null) {
                completionListener.onCompletion(mp);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            DebugLog.d("player error " + what + "," + extra);
            // Errors are only logged; returning true reports them as handled.
            return true;
        });
    }

    private void attachDisplay() {
        if (mediaPlayer == null) {
            return;
        }
        // A SurfaceHolder takes precedence over a Surface; with neither yet, nothing happens and
        // the render callbacks call this again later.
        if (surfaceHolder != null) {
            mediaPlayer.setDisplay(surfaceHolder);
        } else if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void setMediaController(MediaControl controller) {
        this.controller = controller;
        // The controller gets this view as both its player and its anchor, so its buttons call
        // start, pause and seekTo here.
        controller.setMediaPlayer(this);
        controller.setAnchorView(this);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnGestureMoveListener(OnGestureMoveListener listener) {
        gestureMoveListener = listener;
    }

    @Override
    public void start() {
        // The wish is recorded even before preparation, so the prepared listener can start
        // playback then.
        startWhenPrepared = true;
        if (prepared && mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        startWhenPrepared = false;
        if (prepared && mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void seekTo(int position) {
        if (prepared && mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        } else {
            // Before preparation only the latest requested position is kept; the prepared listener
            // applies it.
            seekWhenPrepared = position;
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public int getCurrentPosition() {
        return prepared && mediaPlayer != null ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        // Until the player is prepared, position reads 0 and duration reads -1.
        return prepared && mediaPlayer != null ? (int) mediaPlayer.getDuration() : -1;
    }

    @Override
    public int getBufferPercentage() {
        return prepared ? 100 : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Moves to the next aspect ratio and returns it.
     */
    public int toggleAspectRatio() {
        // Cycles through 0, 1, 2, 3, 4 and back to 0: from AR_4_3_FIT_PARENT, (4 + 1) % 5 wraps to
        // AR_ASPECT_FIT_PARENT, and requestLayout reruns onLayout to resize the render view.
        aspectRatio = (aspectRatio + 1) % AspectRatioHelper.COUNT;
        requestLayout();
        return aspectRatio;
    }

    /**
     * Draws the video in a SurfaceView (RENDER_SURFACE_VIEW) or a TextureView
     * (RENDER_TEXTURE_VIEW).
     */
    public void setRender(int render) {
        // Choosing the current render again is ignored, so the existing view and its surface are
        // kept.
        if (this.render == render) {
            return;
        }
        this.render = render;
        if (renderView != null) {
            removeView(renderView);
        }
        // The old holder or surface belonged to the removed view, so both are cleared; the new
        // view's callback supplies a fresh one and attaches it to the player.
        surfaceHolder = null;
        surface = null;
        if (render == RENDER_TEXTURE_VIEW) {
            TextureView textureView = new TextureView(getContext());
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    surface = new Surface(texture);
                    attachDisplay();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    surface = null;
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                }
            });
            renderView = textureView;
        } else {
            SurfaceView surfaceView = new SurfaceView(getContext());
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    surfaceHolder = holder;
                    attachDisplay();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    surfaceHolder = null;
                }
            });
            renderView = surfaceView;
        }
        // Index 0 puts the render view beneath any other children, which onLayout gives the full
        // bounds.
        addView(renderView, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public int toggleRender() {
        setRender(render == RENDER_SURFACE_VIEW ? RENDER_TEXTURE_VIEW : RENDER_SURFACE_VIEW);
        return render;
    }

    /**
     * There is one player, the platform's.
     */
    public int togglePlayer() {
        return PLAYER_ANDROID;
    }

    public static String getPlayerName(Context context, int player) {
        return context.getString(R.string.player_android);
    }

    public static String getRenderName(Context context, int render) {
        // Any value other than RENDER_TEXTURE_VIEW is named as the surface view.
        return context.getString(render == RENDER_TEXTURE_VIEW
                ? R.string.render_texture_view : R.string.render_surface_view);
    }

    /**
     * Sizes the render view for the aspect ratio: fit and the fixed ratios keep the whole
     * picture inside the view, fill covers the view, wrap uses the video's own size.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (renderView != null) {
            int width = right - left;
            int height = bottom - top;
            // The video size counts only once the player is prepared; before that, ratio stays 0
            // and fit, fill and wrap give the render view the whole area.
            int videoWidth = mediaPlayer != null && prepared ? mediaPlayer.getVideoWidth() : 0;
            int videoHeight = mediaPlayer != null && prepared ? mediaPlayer.getVideoHeight() : 0;
            float ratio = videoWidth > 0 && videoHeight > 0 ? (float) videoWidth / videoHeight : 0;
            // The fixed ratios replace the video's own ratio, even before the video size is known.
            if (aspectRatio == AspectRatioHelper.AR_16_9_FIT_PARENT) {
                ratio = 16f / 9f;
            } else if (aspectRatio == AspectRatioHelper.AR_4_3_FIT_PARENT) {
                ratio = 4f / 3f;
            }
            int w = width;
            int h = height;
            // Each side is clamped to the view separately, so a 1920x1080 video in a 1080x1920
            // view gets a 1080x1080 box.
            if (aspectRatio == AspectRatioHelper.AR_ASPECT_WRAP_CONTENT && videoWidth > 0) {
                w = Math.min(videoWidth, width);
                h = Math.min(videoHeight, height);
            } else if (ratio > 0) {
                // With a 1920x1080 video (1.78) in a 1080x1920 view (0.5625), wider is true; fit
                // keeps w = 1080 and sets h = 1080 / 1.78 = 607, while fill keeps h = 1920 and
                // sets w = 3413. Math.max avoids dividing by a height of 0.
                boolean wider = ratio > (float) width / Math.max(height, 1);
                boolean fill = aspectRatio == AspectRatioHelper.AR_ASPECT_FILL_PARENT;
                if (wider != fill) {
                    h = (int) (width / ratio);
                } else {
                    w = (int) (height * ratio);
                }
            }
            // Halving the leftover space centres the box; with fill the offsets go negative, for
            // example l = (1080 - 3413) / 2 = -1166.
            int l = (width - w) / 2;
            int t = (height - h) / 2;
            renderView.layout(l, t, l + w, t + h);
        }
        // Every child other than the render view is laid out over the full bounds, whatever the
        // aspect ratio.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != renderView) {
                child.layout(0, 0, right - left, bottom - top);
            }
        }
    }

    private void toggleControls() {
        if (controller == null) {
            return;
        }
        if (controller.isShowing()) {
            controller.hide();
        } else {
            // Shown controls hide on a tap; hidden ones are shown with a timeout of 5000.
            controller.show(5 * 1000);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker is obtained on the first event of a touch and recycled on up or cancel, so
        // each drag measures only its own velocity.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        // The tracker records the event before the detector runs, so onGestureScroll, called from
        // inside the detector, reads a velocity that includes this move.
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (gesture != GESTURE_NONE && gestureMoveListener != null) {
                gestureMoveListener.onGestureEnd();
            }
            // onGestureEnd fires only if a drag chose a direction; a plain tap ends without it.
            gesture = GESTURE_NONE;
            velocityTracker.recycle();
            velocityTracker = null;
        }
        // Consuming every event keeps the rest of the touch sequence coming to this view.
        return true;
    }

    /**
     * The first move of a drag fixes its direction until the finger lifts. Up and down on the
     * left half is brightness, on the right half volume; sideways seeks, in steps by the speed
     * (pixels per tenth of a second).
     */
    private void onGestureScroll(MotionEvent down, float distanceX, float distanceY) {
        // Scrolls are ignored when there is no listener or while the controller reports itself
        // locked, and a locked drag never fixes a direction.
        if (gestureMoveListener == null || (controller != null && controller.isLocked())) {
            return;
        }
        if (gesture == GESTURE_NONE) {
            // Ties count as horizontal: when |distanceX| equals |distanceY|, the drag seeks.
            gesture = Math.abs(distanceY) > Math.abs(distanceX) ? GESTURE_VERTICAL : GESTURE_HORIZONTAL;
        }
        if (gesture == GESTURE_VERTICAL) {
            if (distanceY == 0) {
                return;
            }
            // The side comes from where the drag started, so crossing the middle keeps adjusting
            // the same setting; an upward move passes add = true.
            if (down.getX() < getWidth() / 2f) {
                gestureMoveListener.adjustBrightness(distanceY > 0);
            } else {
                gestureMoveListener.adjustVolume(distanceY > 0);
            }
        } else if (distanceX != 0) {
            // Units of 100 ms give pixels per tenth of a second, so a finger moving at 2000 px/s
            // reads 200; the first argument is true when the finger moved left.
            velocityTracker.computeCurrentVelocity(100);
            gestureMoveListener.seekByGesture(distanceX > 0, velocityTracker.getXVelocity());
        }
    }

    public void setBackgroundPlayEnabled(boolean enabled) {
        backgroundPlayEnabled = enabled;
    }

    /**
     * Hands the player to MediaPlayerService, which keeps it playing while the screen is gone.
     */
    public void startBackgroundPlayback() {
        // Nothing happens when background play is off or no player exists; otherwise the service
        // holds the player, and release will no longer stop it.
        if (backgroundPlayEnabled && mediaPlayer != null) {
            MediaPlayerService.setMediaPlayer(mediaPlayer);
            handedOver = true;
        }
    }

    public void release() {
        release(false);
    }

    /**
     * Stops and releases the player unless the background service plays it.
     *
     * @param clearTargetState also forget a pending start
     */
    public void release(boolean clearTargetState) {
        IMediaPlayer player = mediaPlayer;
        // The service's current player is left running; this view only drops its reference.
        if (player != null && player != MediaPlayerService.getMediaPlayer()) {
            player.reset();
            player.release();
        }
        // A null mediaPlayer makes openVideo's take-back check fail, so a view that has released
        // its player opens a new one.
        mediaPlayer = null;
        prepared = false;
        // release() and openVideo keep startWhenPrepared so a replacement player still starts on
        // its own; stopPlayback clears it too.
        if (clearTargetState) {
            startWhenPrepared = false;
        }
    }

    public void stopPlayback() {
        release(true);
    }

    /**
     * add is true for upward drags, left is true when the finger moved left (xVelocity in pixels
     * per 100 ms), onGestureEnd follows a drag that chose a direction, and onVideoReset comes each
     * time openVideo opens a new player.
     */
    public interface OnGestureMoveListener {
        void adjustBrightness(boolean add);

        void adjustVolume(boolean add);

        void seekByGesture(boolean left, float xVelocity);

        void onGestureEnd();

        void onVideoReset();
    }
}
