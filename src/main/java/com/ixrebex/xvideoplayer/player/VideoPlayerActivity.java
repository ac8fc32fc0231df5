/*
 * Runs the full-screen video player. onCreate works out what to play from one of three intent
 * shapes: an item from the app's own list with an album index, a reopen from the background-play
 * notification, or an outside VIEW/SEND intent. It then restores the last position and brightness
 * and hands the source to the IjkVideoView through preparePlayer. The activity registers itself as
 * the PlaybackManager listener and as the view's gesture listener for brightness, volume and seek
 * swipes. The lifecycle callbacks share wasPaused, savedPosition and mMediaController.playing:
 * onPause records the position and then either pauses or hands off to MediaPlayerService, and
 * onResume stops that service and prepares again at the stored position. The "Pref" file carries
 * the loop mode, sleep timer, brightness, night mode and pause position between launches.
 */
package com.ixrebex.xvideoplayer.player;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cdfsw.crdgd.R;
import com.ixrebex.xvideoplayer.VideoFileData;
import com.ixrebex.xvideoplayer.analytics.AnalyticsHelper;
import com.ixrebex.xvideoplayer.event.SubtitleSelectEvent;
import com.ixrebex.xvideoplayer.services.MediaPlayerService;
import com.ixrebex.xvideoplayer.services.TimerJobService;
import com.ixrebex.xvideoplayer.settings.PlaybackSettings;
import com.ixrebex.xvideoplayer.files.FileHelper;
import com.ixrebex.xvideoplayer.store.PlayPositionStore;
import com.ixrebex.xvideoplayer.widget.media.AspectRatioHelper;
import com.ixrebex.xvideoplayer.widget.media.IjkVideoView;
import com.github.dnbn.submerge.api.parser.ParserFactory;
import com.github.dnbn.submerge.api.parser.SubtitleParser;
import com.github.dnbn.submerge.api.subtitle.common.TimedLine;
import com.github.dnbn.submerge.api.subtitle.common.TimedTextFile;

import debug.log.util.DebugLog;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FilenameUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoPlayerActivity extends AppCompatActivity implements PlaybackManager.PlaybackListener, IjkVideoView.OnGestureMoveListener {
	/**
	 * Used as the label of the menu, dialog and gesture analytics events.
	 */
	public static final String TAG = "VideoPlayerActivity";
	/**
	 * Set once the orientation button is tapped and never cleared. After that, unlocking the
	 * controller keeps the current orientation instead of going back to free sensor rotation.
	 */
	private boolean orientationLocked;
	private ScreenStateReceiver screenReceiver;
	private AudioManager audioManager;

	static {
		// Loads the ijkplayer native libraries when the class is loaded, before any IjkVideoView
		// in the layout is inflated. The profiling started here is ended in the release thread in
		// onDestroy.
		IjkMediaPlayer.loadLibrariesOnce(null);
		IjkMediaPlayer.native_profileBegin("libijkplayer.so");
	}

	@BindView(R.id.subtitleTv)
	TextView mSubtitleTv;
	@BindView(R.id.toolBar)
	Toolbar mToolBar;
	@BindView(R.id.video_view)
	IjkVideoView mVideoView;
	@BindView(R.id.brightnessTv)
	TextView mBrightnessTv;
	@BindView(R.id.silenceIv)
	ImageView mSilenceIv;
	@BindView(R.id.nightModeIv)
	ImageView mNightModeIv;
	@BindView(R.id.orientationIv)
	ImageView mOrientationIv;
	@BindView(R.id.dimMask)
	ImageView mDimMask;
	@BindView(R.id.dimMaskBottom)
	ImageView mDimMaskBottom;
	@BindView(R.id.videoController)
	VideoController mMediaController;

	/**
	 * Stays null until the first source is prepared, so the speed dialog and the menu check it
	 * before use.
	 */
	IMediaPlayer mediaPlayer;
	/**
	 * preparePlayer plays this path in preference to videoUri. videoUri is only set by an outside
	 * ACTION_SEND intent.
	 */
	private String videoPath;
	private Uri videoUri;
	private PlaybackSettings playSettings;
	private boolean backPressed;
	/**
	 * Follows the real orientation through onConfigurationChanged. While it is true, the back key
	 * rotates to portrait instead of leaving.
	 */
	private boolean isLandscape;
	/**
	 * Window brightness in the range 0 to 1. Gestures change it in steps of 0.05, and it is saved
	 * to preferences when the gesture ends.
	 */
	private float brightness;
	private boolean nightMode;
	/**
	 * Index of the video in its list, or -1 if the intent has none. It is forwarded to the
	 * background service when PlaybackManager holds no current index.
	 */
	private int albumPosition;
	/**
	 * Set by onPause. onResume only prepares the player again after a real pause, because the
	 * first prepare already ran from onCreate.
	 */
	private boolean wasPaused;
	/**
	 * Position in milliseconds, shared by lifecycle saves, instance state, notification handoff
	 * and gesture seeking.
	 */
	private int savedPosition;
	private boolean muted = false;
	/**
	 * Makes onResume, onPause and the posted source switch in onSourceChanged run one at a time.
	 */
	private final Object lock = new Object();
	/**
	 * The first adjust or seek callback of a swipe claims a kind here, and onGestureEnd resets it
	 * to 0. This keeps one swipe from mixing seek with brightness or volume.
	 */
	private final AtomicInteger gestureMode = new AtomicInteger(0);
	private boolean isFromNotification;
	private boolean muteOnResume;
	/**
	 * One listener for request and abandon, so leaving gives back the focus that resuming took.
	 */
	private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
		// Focus changes are only logged. Playback is not paused or ducked when focus is lost.
		DebugLog.d("focusChange: " + focusChange);
	};
	/**
	 * True for outside intents. It disables previous/next and the audio and repeat menu items,
	 * skips saving the position, and makes onPause always pause.
	 */
	private boolean isExternal;
	private float playSpeed = 1;
	/**
	 * Index into R.array.speed, where 1 is normal speed. It preselects the speed dialog's choice.
	 */
	private int speedItem = 1;
	private Disposable subtitleDisposable;
	private boolean sharing;
	private int timerItem;
	private int repeatItem;
	/**
	 * A value of 0 marks the start of a new seek swipe, so the next seek step reads the live
	 * position first.
	 */
	private int gestureSeekPosition;

	/**
	 * The branch order matters. A list launch wins over the notification flag, and only an intent
	 * with neither is treated as outside. Each branch must fill videoPath, videoUri and isExternal
	 * before initView, because bindControllerListeners and preparePlayer read them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);

		// init UI
		ButterKnife.bind(this);

		EventBus.getDefault().register(this);

		getSharedPreferences("Pref", MODE_PRIVATE).edit().putBoolean("though_play", true).apply();
		DebugLog.d("========》onCreate");
		// The key has no dot after the package name, unlike the other extras here, so a sender
		// must use exactly this key.
		isFromNotification = getIntent().getBooleanExtra(getPackageName() + "isFromNotification", false);

		// When a notification reopens the player while the service still holds a player, this
		// takes over its position and play/pause state. preparePlayer then continues where
		// background playback stood.
		if (MediaPlayerService.getMediaPlayer() != null && isFromNotification) {
			savedPosition = (int) MediaPlayerService.getMediaPlayer().getCurrentPosition();
			mMediaController.playing = MediaPlayerService.getMediaPlayer().isPlaying();
			DebugLog.d("isPlay:" + mMediaController.playing);
		}

		playSettings = new PlaybackSettings(this);
		// Registered before any source is set, so callbacks triggered by setCurrentIndex or
		// setCurrentFile below already reach this activity.
		PlaybackManager.getInstance(getApplicationContext()).setListener(this);

		restoreBrightness();
		// handle arguments
		if (getIntent().hasExtra(getPackageName() + ".videoData")) {
			// List launch. The video data always carries a path and an id; displayName may be
			// null, and a blank title is shown then.
			isExternal = false;
			VideoFileData videoFileInfo = getIntent().getParcelableExtra(getPackageName() + ".videoData");
			albumPosition = getIntent().getIntExtra(getPackageName() + ".positionInAlbum", -1);
			videoPath = videoFileInfo.path;
			setTitle(videoFileInfo.displayName == null ? " " : videoFileInfo.displayName);

			AnalyticsHelper.logEvent(this, "OPEN_PLAYER", "FROM LIST");

			SharedPreferences prefs = getSharedPreferences("Pref", MODE_PRIVATE);
			// Id of the video the service was last playing, or -1 if none is stored.
			long id = prefs.getLong("playing_video_id", -1);

			if(!isFromNotification) {
				PlaybackManager.getInstance(getApplicationContext()).setCurrentIndex(albumPosition);
				DebugLog.d("currentIndex:" + albumPosition);
				// Playback continues from the live background player only when it is the same
				// video id. Any other video falls back to the pause position saved in preferences.
				if (MediaPlayerService.getMediaPlayer() != null && PlaybackManager.getInstance(getApplicationContext()).getCurrentFile() != null
						&& videoFileInfo.id == id) {
					savedPosition = (int) MediaPlayerService.getMediaPlayer().getCurrentPosition();
				} else {
					restorePausePosition(videoFileInfo.id);

				}
			}
			// Set in both the notification and normal list cases, because preparePlayer takes the
			// path from PlaybackManager's current file for non-external playback.
			PlaybackManager.getInstance(getApplicationContext()).setCurrentFile(videoFileInfo);
		} else if(isFromNotification){
			// Notification reopen. The path, title and external flag come back from the extras,
			// each keyed with the package name as prefix.
			AnalyticsHelper.logEvent(this, "OPEN_PLAYER", "FROM NOTIFICATION");
			videoPath = getIntent().getStringExtra(getPackageName() + ".videoPath");
			String videoTitle = getIntent().getStringExtra(getPackageName() + ".name");
			isExternal = getIntent().getBooleanExtra(getPackageName() + ".third", false);
			setTitle(videoTitle == null ? " " : videoTitle);
		} else {
			// Outside launch. An intent with an empty action sets no source here, so preparePlayer
			// later shows the error toast and finishes.
			Intent extraIntent = getIntent();
			String action = extraIntent.getAction();
			if (!TextUtils.isEmpty(action)) {
				AnalyticsHelper.logEvent(this, "OPEN_PLAYER", "FROM OUTER");
				if (action.equals(Intent.ACTION_VIEW)) {
					DebugLog.d("intent:" + extraIntent);
					// For VIEW, the whole data string becomes the path handed to setVideoPath,
					// whether it is a file path or a content URI.
					videoPath = extraIntent.getDataString();
					Uri data = extraIntent.getData();
					if (data != null) {
						try {
							// Content URIs take their title from the provider's display name
							// column, and other schemes use the decoded last path segment. A null
							// scheme throws on startsWith and falls into the catch, so the title
							// still comes from getFileName.
							if (data.getScheme().startsWith("content")) {
								String displayName = FileHelper.queryColumn(this.getContentResolver(), data, MediaStore.MediaColumns.DISPLAY_NAME);
								setTitle(displayName);
							} else {
								String title = getFileName(videoPath);
								setTitle(title);
							}
						} catch (Throwable e) {
							e.printStackTrace();
							String title = getFileName(videoPath);
							setTitle(title);
						}
					} else {
						String title = getFileName(videoPath);
						setTitle(title);
					}

					isExternal = true;
				} else if (action.equals(Intent.ACTION_SEND)) {
					// videoPath stays unset: preparePlayer plays this URI.
					isExternal = true;
					// The chained assignment stores the shared stream both in the field, which
					// preparePlayer and shareVideo use, and in the local used for the title.
					Uri dataUri = videoUri = extraIntent.getParcelableExtra(Intent.EXTRA_STREAM);
					if (dataUri != null) {
						String authority = dataUri.getAuthority();
						// A "media" authority is queried for its display name. A ".fileprovider"
						// authority takes the tail of the URI path, and any other provider gets
						// the app name as title.
						if ("media".equals(authority)) {
							try {
								String displayName = FileHelper.queryColumn(this.getContentResolver(), dataUri, MediaStore.MediaColumns.DISPLAY_NAME);
								setTitle(displayName);
							} catch (Throwable e) {
								e.printStackTrace();
								setTitle(getFileName(dataUri.getPath()));
							}
						} else if (authority != null && authority.endsWith(".fileprovider")) {
							setTitle(getFileName(dataUri.getPath()));
						} else {
							setTitle(getString(R.string.app_name));
						}
					}
					// Only before ICS: android.resource URIs are turned into a path. Content and
					// unknown schemes end the activity, because they cannot be played there.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						String scheme = videoUri.getScheme();
						if (TextUtils.isEmpty(scheme)) {
							DebugLog.d("Null unknown scheme\n");
							finish();
							return;
						}
						if (scheme.equals(ContentResolver.SCHEME_ANDROID_RESOURCE)) {
							videoPath = videoUri.getPath();
							isExternal = true;
						} else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
							DebugLog.d("Can not resolve content below Android-ICS\n");
							finish();
							return;
						} else {
							DebugLog.d("Unknown scheme " + scheme + "\n");
							finish();
							return;
						}
					}
				}
			}
		}
		// Runs on its own thread, off the main thread. The position and play state were copied
		// from the service player above before this clears it.
		new Thread(() -> {
			MediaPlayerService.setMediaPlayer(null);
			DebugLog.d("player:release");
		}).start();

		// Must come after the intent handling, because it binds the controller using isExternal
		// and calls preparePlayer, which needs the source fields.
		initView(savedInstanceState);

		// Unregistered in onDestroy, so the receiver lives as long as the activity.
		registerScreenReceiver();

		showGestureGuide();
	}

	/**
	 * The screen on, screen off and unlock actions are only logged by the receiver. The app's own
	 * ".PAUSE" broadcast is the one that stops playback.
	 */
	private void registerScreenReceiver() {
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		screenFilter.addAction(getPackageName() + ".PAUSE");
		screenReceiver = new ScreenStateReceiver();
		registerReceiver(screenReceiver, screenFilter);
	}

	/**
	 * Restores savedPosition only when the given id equals "pause_video_id" and neither is -1. For
	 * example, id 42 with a stored id of 42 and position 63000 gives savedPosition 63000. Any
	 * mismatch, or a stored position of -1, leaves savedPosition unchanged. The stored long is
	 * narrowed to int.
	 */
	private void restorePausePosition(long last) {
		long pauseId = getSharedPreferences("Pref", MODE_PRIVATE).getLong("pause_video_id", -1);
		if(last != -1 && pauseId != -1 && last == pauseId){
			int position = (int) getSharedPreferences("Pref", MODE_PRIVATE).getLong("pause_position", -1);
			if(position!=-1){
				savedPosition = position;
			}
		}
	}

	/**
	 * Shown only on the first launch. The flag is cleared before the dialog opens, so the guide
	 * does not return however it is closed. Tapping anywhere on the guide layout dismisses it.
	 */
	private void showGestureGuide() {
		SharedPreferences prefs = getSharedPreferences("Pref", MODE_PRIVATE);
		boolean showGuide = prefs.getBoolean("gesture", true);
		if (showGuide) {
			prefs.edit().putBoolean("gesture", false).apply();
			View layout = View.inflate(this, R.layout.dialog_gesture_guide_layout, null);
			AlertDialog dialog = new AlertDialog.Builder(this, R.style.MyGuideDlg).setView(layout).show();
			layout.setOnClickListener(v -> {
				dialog.dismiss();
			});
		}
	}

	/**
	 * Runs after the hardware volume keys. It lifts any system mute on the music stream, then
	 * counts the stream as muted only when its volume is 0, and updates the icon (level 1 muted, 0
	 * sound on).
	 */
	private void updateMuteState() {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		am.setStreamMute(AudioManager.STREAM_MUSIC, false);
		muted = am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
		mSilenceIv.setImageLevel(muted ? 1 : 0);
		AnalyticsHelper.logEvent(this, "PLAYER_SCREEN_CHANGE_VOLUME", VideoController.class.getSimpleName());
	}

	/**
	 * Night mode forces window brightness 0.2. Otherwise the saved value is applied, except when
	 * it equals the 0.2 default, when the window keeps the system brightness. For example, a saved
	 * 0.6 with night mode off gives 0.6, and with no saved value it returns without an override.
	 * The night icon level is inverted: it is 1 when night mode is off.
	 */
	private void restoreBrightness() {
		SharedPreferences prefs = getSharedPreferences("Pref", MODE_PRIVATE);
		brightness = prefs.getFloat("brightness", 0.2f);
		nightMode = prefs.getBoolean("night", false);
		mNightModeIv.setImageLevel(!nightMode ? 1 : 0);
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

		if (nightMode) {
			layoutParams.screenBrightness = 0.2f;
		} else {
			if (brightness == 0.2f) {
				return;
			}
			layoutParams.screenBrightness = brightness;
		}
		getWindow().setAttributes(layoutParams);
	}

	private void initView(Bundle savedInstanceState) {
		// The toolbar must be installed as the action bar first, or getSupportActionBar would
		// return null on the next line.
		setSupportActionBar(findViewById(R.id.toolBar));
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		bindControllerListeners(actionBar);

		setupVideoView(savedInstanceState);
	}

	/**
	 * Passes the overlay icons and dim masks to the controller. The fullscreen button is wired to
	 * cycle the aspect ratio. Previous and next stay disabled for outside files.
	 */
	private void bindControllerListeners(ActionBar actionBar) {
		mMediaController.setSupportActionBar(actionBar);
		mMediaController.addControlView(mSilenceIv);
		mMediaController.addControlView(mNightModeIv);
		mMediaController.addControlView(mOrientationIv);
		mMediaController.addControlView(mDimMask);
		mMediaController.addControlView(mDimMaskBottom);
		mMediaController.setFullScreenListener(v -> showAspectRatio());

		mMediaController.setEnablePreviousNextBtn(!isExternal);
		// Pauses the current video first so the switch starts clean. Loop modes 0, 1, 3 and 4 go
		// to the next file with playNext(true), and shuffle mode 2 picks a random one. Any other
		// stored value does nothing.
		mMediaController.setNextListener(v -> {
			if(isExternal){
				return;
			}
			if (mVideoView.isPlaying()) {
				//这里要先停止播放当前视频
				mVideoView.pause();
				resetControls();
			}
			SharedPreferences prefs = getSharedPreferences("Pref", MODE_PRIVATE);
			final int loopItem = prefs.getInt("key_loop_item", 0);
			switch (loopItem) {
				case 0:
				case 1:
				case 3:
				case 4:
					PlaybackManager.getInstance(getApplicationContext()).playNext(true);
					break;
				case 2:
					PlaybackManager.getInstance(getApplicationContext()).playRandom();
					break;
			}
		});
		// Uses the same mode mapping as next: modes 0, 1, 3 and 4 go to the previous file, and
		// shuffle picks a random one.
		mMediaController.setPreviousListener(v -> {
			if(isExternal){
				return;
			}
			if (mVideoView.isPlaying()) {
				//这里要先停止播放当前视频
				mVideoView.pause();
				resetControls();
			}
			SharedPreferences prefs = getSharedPreferences("Pref", MODE_PRIVATE);
			final int loopItem = prefs.getInt("key_loop_item", 0);
			switch (loopItem) {
				case 0:
				case 1:
				case 3:
				case 4:
					PlaybackManager.getInstance(getApplicationContext()).playPrevious();
					break;
				case 2:
					PlaybackManager.getInstance(getApplicationContext()).playRandom();
					break;
			}
		});
		// Locking pins the orientation the screen has now. Unlocking returns to free sensor
		// rotation only if the user has never used the orientation button. Otherwise it keeps the
		// current orientation pinned.
		mMediaController.setOnLockButtonListener(v -> {
			if (mMediaController.locked) {
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
			} else {
				if(orientationLocked){
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					}else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					}
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}
		});
		// The subtitle view starts hidden and empty. The first callback from the controller makes
		// it visible.
		mSubtitleTv.setVisibility(View.GONE);
		mSubtitleTv.setText("");
		// The thread of the callback is not assumed, so the view update is posted to the UI
		// thread. Consecutive empty lines are skipped. Text is parsed as HTML, so formatting tags
		// in subtitle lines are rendered.
		mMediaController.setSubtitleListener(subtitle -> {
			if (mSubtitleTv != null) {
				runOnUiThread(() -> {
					if (mSubtitleTv.getVisibility() == View.INVISIBLE || mSubtitleTv.getVisibility() == View.GONE) {
						mSubtitleTv.setVisibility(View.VISIBLE);
					}
					CharSequence oldText = mSubtitleTv.getText();
					if (TextUtils.isEmpty(subtitle) && TextUtils.isEmpty(oldText)) {
						return;
					}
					mSubtitleTv.setText(Html.fromHtml(subtitle));
				});
			}
		});
	}

	/**
	 * Counts the stream as muted when its volume is 0 or, from API 23, when the system reports it
	 * muted. It then takes transient audio focus with the same listener that pauseAndAbandonFocus
	 * gives back.
	 */
	private void syncMuteState() {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		muted = volume == 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			muted = muted || am.isStreamMute(AudioManager.STREAM_MUSIC);
		}
		mSilenceIv.setImageLevel(muted ? 1 : 0);
		am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}

	/**
	 * The listeners are set before preparePlayer, so the first prepare already triggers them. When
	 * a source is ready, the controller shows for five seconds, the player is kept for speed
	 * changes, and subtitles are parsed again or cleared according to the stored setting.
	 */
	private void setupVideoView(Bundle savedInstanceState) {
		mVideoView.setMediaController(mMediaController);

		mVideoView.setOnPreparedListener(mp -> {
			DebugLog.d("setOnPreparedListener");
			if(wasPaused){
				wasPaused = false;
			}
			mMediaController.show(5 * 1000);
			mediaPlayer = mp;
			if (PlayPositionStore.isSubtitleEnabled(this)) {
				mSubtitleTv.setText("");
				scheduleSubtitleParse();
			} else {
				clearSubtitle();
			}
		});
		setupCompletionListener();
		mVideoView.setOnGestureMoveListener(this);
		preparePlayer();
	}

	/**
	 * At the end of a video the subtitle timer stops, and outside files only reset the controls.
	 * List playback follows the loop mode: 0 saves the position and lets the screen sleep, 1 plays
	 * the next file with playNext(false), 2 shuffles, 3 replays the current file, and 4 uses
	 * playNext(true).
	 */
	private void setupCompletionListener() {
		mVideoView.setOnCompletionListener(mp -> {
			mMediaController.cancelSubtitleTimer();
			if (isExternal) {
				resetControls();
				return;
			}
			DebugLog.d("onCompletion");
			SharedPreferences prefs = getSharedPreferences("Pref", MODE_PRIVATE);
			int loopItem = prefs.getInt("key_loop_item", 0);
			final int timeItem = prefs.getInt("key_item_timer", 0);
			// Timer item 5 applies to this one completion. It resets the timer to off and forces
			// mode 0. For example, timer 5 with loop mode 3 stops here instead of replaying.
			if(timeItem == 5){
				prefs.edit().putInt("key_item_timer", 0).apply();
				loopItem = 0;
			}
			switch (loopItem) {
				case 0:
					PlayPositionStore.savePosition(this, mVideoView.getCurrentPosition());
					mMediaController.setKeepScreenOn(false);
					resetControls();
					break;
				case 1:
					PlaybackManager.getInstance(getApplicationContext()).playNext(false);
					break;
				case 2:
					PlaybackManager.getInstance(getApplicationContext()).playRandom();
					break;
				case 3:
					PlaybackManager.getInstance(getApplicationContext()).playFile(PlaybackManager.getInstance(getApplicationContext()).getCurrentFile());
					break;
				case 4:
					PlaybackManager.getInstance(getApplicationContext()).playNext(true);
					break;
			}
		});
	}

	/**
	 * Marks the controller as not playing and keeps it on screen, so the play button stays
	 * reachable after playback ends or stops.
	 */
	private void resetControls() {
		if (mMediaController != null) {
			mMediaController.playing = false;
			mMediaController.showPermanently();
		}
	}

	/**
	 * For list playback the path is read again from PlaybackManager on every call, so a track
	 * switched while away is the one that resumes.
	 */
	private void preparePlayer() {
		if (!isExternal) {
			VideoFileData videoFileData = PlaybackManager.getInstance(getApplicationContext()).getCurrentFile();
			if (null != videoFileData) {
				videoPath = videoFileData.path;
			} else {
				videoPath = null;
			}
		}
		// A path wins over a URI. With neither, the user sees an error toast and the activity
		// finishes before any seek.
		if (null != videoPath) {
			mVideoView.setVideoPath(videoPath);
		} else if (null != videoUri) {
			mVideoView.setVideoURI(videoUri);
		} else {
			DebugLog.d("Null Data Source\n");
			Toast.makeText(this, R.string.parse_file_path_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		DebugLog.d("player:preparePlayer");
		// On resume, a view still playing in the background is paused and its live position taken,
		// so the seek below does not jump back.
		if (wasPaused) {
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
				savedPosition = mVideoView.getCurrentPosition();
			}
			DebugLog.d("preparePlayer currentPosition: " + savedPosition);
			mVideoView.seekTo(savedPosition);
			if (mMediaController.playing) {
				mVideoView.start();
				mVideoView.setRender(IjkVideoView.RENDER_TEXTURE_VIEW);
			} else {
				mVideoView.pause();
			}
		} else {
			// A fresh start with a stored position seeks 100 ms past it, for example 63000 becomes
			// 63100. A position of 0 starts from the beginning. In both branches the controller's
			// playing flag decides between start and pause.
			if (savedPosition != 0) {
				savedPosition += 100;
				mVideoView.seekTo(savedPosition);
			}
			if (mMediaController.playing) {
				mVideoView.start();
				mVideoView.setRender(IjkVideoView.RENDER_TEXTURE_VIEW);
			} else {
				mVideoView.pause();
			}
		}

		DebugLog.d("isPlay" + mMediaController.playing);
	}

	/**
	 * Cycles the view to its next aspect ratio and shows the ratio's name in a toast.
	 */
	private void showAspectRatio() {
		String aspectRatioText = AspectRatioHelper.getAspectRatioText(this, mVideoView.toggleAspectRatio());
		AnalyticsHelper.logEvent(this, "PLAYER_FULL_SCREEN", aspectRatioText);
		Toast.makeText(this, aspectRatioText, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Saves the position and playing flag. When restoring, the playing flag defaults to true if
	 * the key is missing, and the view seeks at once.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("seek", savedPosition);
		outState.putBoolean("isPlay", mMediaController.playing);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			DebugLog.d("savedInstanceState is not null");
			savedPosition = savedInstanceState.getInt("seek");
			mMediaController.playing = savedInstanceState.getBoolean("isPlay", true);
			mVideoView.seekTo(savedPosition);
		}
	}

	@Override
	public void onBackPressed() {
		backPressed = true;
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_player, menu);
		return true;
	}

	/**
	 * Hides the three player, render and ratio toggles, and shows the audio and repeat items only
	 * for list playback. The language is read only for logging.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.action_toggle_player).setVisible(false);
		menu.findItem(R.id.action_toggle_render).setVisible(false);
		menu.findItem(R.id.action_toggle_ratio).setVisible(false);
		menu.findItem(R.id.audio).setVisible(!isExternal);
		menu.findItem(R.id.repeat_mode).setVisible(!isExternal);
		String lang = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Locale locale = getResources().getConfiguration().getLocales().get(0);
			lang = null != locale ? locale.getLanguage() : null;
		} else {
			Locale locale = getResources().getConfiguration().locale;
			lang = null != locale ? locale.getLanguage() : null;
		}
		DebugLog.d("lang:" + lang);
		int layoutDirection = getResources().getConfiguration().getLayoutDirection();
		// MenuBuilder hides icons in the overflow menu unless told otherwise
		if (menu.getClass().getSimpleName().equalsIgnoreCase("MenuBuilder")) {
			// Reflection failure is only printed, so the menu still opens without icons. In
			// right-to-left layouts the icons are turned off on purpose.
			try {
				Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
				m.setAccessible(true);
				if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
					m.invoke(menu, false);
				} else {
					m.invoke(menu, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		AnalyticsHelper.logEvent(this, "PLAYER_MANU", TAG);
		try {
			// Puts the speed dialog's preselection back on normal once the player reports a speed
			// of exactly 1.
			if (null != mediaPlayer && mediaPlayer.getSpeed() == 1) {
				speedItem = 1;
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_toggle_player:
				Toast.makeText(this, "player:" + IjkVideoView.getPlayerName(this, mVideoView.togglePlayer()), Toast.LENGTH_SHORT).show();
				return true;
			case R.id.action_toggle_ratio:
				DebugLog.d("onOptionsItemSelected: aspectRatioText: " + AspectRatioHelper.getAspectRatioText(this, mVideoView.toggleAspectRatio()));
				return true;
			case R.id.action_toggle_render:
				Toast.makeText(this, "render:" + IjkVideoView.getRenderName(this, mVideoView.toggleRender()), Toast.LENGTH_SHORT).show();
				return true;
			case R.id.share:
				// Set before sharing starts so that onStop, when the chooser covers the player,
				// can pause it.
				sharing = true;
				shareVideo();
				return true;
			case R.id.audio:
				showBackgroundPlayDialog();
				return true;
			case R.id.play_speed:
				showSpeedDialog();
				return true;
			case R.id.subtitle:
				showSubtitleDialog();
				return true;
			case R.id.repeat_mode:
				showRepeatModeDialog();
				return true;
			case R.id.timer:
				showTimerDialog();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Preselects the stored timer item. Choosing the item already selected only shows the toast
	 * again.
	 */
	private void showTimerDialog() {
		AnalyticsHelper.logEvent(this, "PLAYER_MANU_TIMER", TAG);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDark);
		SharedPreferences prefs = getSharedPreferences("Pref", MODE_PRIVATE);
		timerItem = prefs.getInt("key_item_timer", 0);
		builder.setSingleChoiceItems(R.array.timer_string_array, timerItem, (dialog, which) -> {
			if (timerItem != which) {
				timerItem = which;
				prefs.edit().putInt("key_item_timer", timerItem).apply();
				// Any earlier timer job is cancelled first, so at most one job with id 22019 is
				// pending. onDestroy cancels the same id.
				JobScheduler jobScheduler =
						(JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
				jobScheduler.cancel(22019);
				if (timerItem != 0) {
					// Items 1 to 4 give 15, 30, 45 and 60 minutes. For example, item 2 is
					// 30*60*1000 = 1,800,000 ms of minimum latency, with a deadline 2000 ms later
					// at 1,802,000. Item 0 only cancels.
					JobInfo.Builder jobBuilder =
							new JobInfo.Builder(22019, new ComponentName(
									getPackageName(), TimerJobService.class.getName()));
					int delayTimer = 0;
					switch (timerItem) {
						case 1:
							delayTimer = 15 * 60 * 1000;
							AnalyticsHelper.logEvent(this, "PLAYER_MANU_TIMER_15MIN", TAG);
							break;
						case 2:
							delayTimer = 30 * 60 * 1000;
							AnalyticsHelper.logEvent(this, "PLAYER_MANU_TIMER_30MIN", TAG);
							break;
						case 3:
							delayTimer = 45 * 60 * 1000;
							AnalyticsHelper.logEvent(this, "PLAYER_MANU_TIMER_45MIN", TAG);
							break;
						case 4:
							delayTimer = 60 * 60 * 1000;
							AnalyticsHelper.logEvent(this, "PLAYER_MANU_TIMER_60MIN", TAG);
							break;
						case 5:
							AnalyticsHelper.logEvent(this, "PLAYER_MANU_TIMER_STOPCURRENTEND", TAG);
					}
					// item 5 stops at the end of the current video instead of scheduling a job
					if (timerItem != 5) {
						jobBuilder.setMinimumLatency(delayTimer);
						jobBuilder.setOverrideDeadline(delayTimer + 2000);
						jobScheduler.schedule(jobBuilder.build());
					}
				} else {
					AnalyticsHelper.logEvent(this, "PLAYER_MANU_TIMER_OFF", TAG);
				}
			}
			Toast.makeText(this, getResources().getStringArray(R.array.timer_string_array)[timerItem], Toast.LENGTH_SHORT).show();
			dialog.dismiss();
		}).setTitle(R.string.timer).show();
	}

	/**
	 * Every choice is logged, even an unchanged one, but preferences are written only on a change.
	 * The stored values 0 to 4 are the modes that the completion and next/previous handlers switch
	 * on.
	 */
	private void showRepeatModeDialog() {
		AnalyticsHelper.logEvent(this, "PLAYER_MANU_REPEATMODE", TAG);
		SharedPreferences prefs = getSharedPreferences("Pref", MODE_PRIVATE);
		repeatItem = prefs.getInt("key_loop_item", 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDark);
		builder.setTitle(R.string.repeat_mode);
		builder.setSingleChoiceItems(R.array.loop_mode, repeatItem, (dialog, which) -> {
			switch (which) {
				case 0:
					AnalyticsHelper.logEvent(this, "PLAYER_MANU_REPEATMODE_PLAYCURRENT", TAG);
					break;
				case 1:
					AnalyticsHelper.logEvent(this, "PLAYER_MANU_REPEATMODE_ORDER", TAG);
					break;
				case 2:
					AnalyticsHelper.logEvent(this, "PLAYER_MANU_REPEATMODE_SHUFFLE", TAG);
					break;
				case 3:
					AnalyticsHelper.logEvent(this, "PLAYER_MANU_REPEATMODE_REPEAT", TAG);
					break;
				case 4:
					AnalyticsHelper.logEvent(this, "PLAYER_MANU_REPEATMODE_LOOP", TAG);
					break;
			}
			if (repeatItem != which) {
				repeatItem = which;
				prefs.edit().putInt("key_loop_item", repeatItem).apply();
			}
			Toast.makeText(this, getResources().getStringArray(R.array.loop_mode)[repeatItem], Toast.LENGTH_SHORT).show();
			dialog.dismiss();
		}).show();
	}

	/**
	 * Index 1 means background play on. The choice is stored through PlaybackSettings and applied
	 * to the view. onPause, onStop and onDestroy all read it.
	 */
	private void showBackgroundPlayDialog() {
		AnalyticsHelper.logEvent(this, "PLAYER_MANU_AUDIO", TAG);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDark);
		builder.setTitle(R.string.audio);
		builder.setSingleChoiceItems(R.array.play_backgroud, playSettings.isBackgroundPlay() ? 1 : 0, (dialog, which) -> {

			if (which == 1) {
				playSettings.setBackgroundPlay(true);
				mVideoView.setBackgroundPlayEnabled(true);
				AnalyticsHelper.logEvent(this, "PLAYER_MANU_AUDIO_ON", TAG);

			} else {
				disableBackgroundPlay();
				AnalyticsHelper.logEvent(this, "PLAYER_MANU_AUDIO_OFF", TAG);
			}
			Toast.makeText(this, getResources().getStringArray(R.array.play_backgroud)[which], Toast.LENGTH_SHORT).show();
			dialog.dismiss();
		}).show();
	}

	/**
	 * Does nothing but dismiss until a player is prepared. Indices 0 to 3 map to 0.5, 1, 1.5 and
	 * 2. The toast shows the speed read back from the player, with one decimal.
	 */
	private void showSpeedDialog() {
		AnalyticsHelper.logEvent(this, "PLAYER_MANU_SPEED", TAG);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDark);
		builder.setTitle(R.string.play_speed);
		builder.setSingleChoiceItems(R.array.speed, speedItem, (dialog, which) -> {
			if (null != mediaPlayer) {
				speedItem = which;
				switch (which) {
					case 0:
						AnalyticsHelper.logEvent(this, "PLAYER_MANU_SPEED_0.5", TAG);
						playSpeed = 0.5f;
						break;
					case 1:
						AnalyticsHelper.logEvent(this, "PLAYER_MANU_SPEED_1.0", TAG);
						playSpeed = 1;
						break;
					case 2:
						AnalyticsHelper.logEvent(this, "PLAYER_MANU_SPEED_1.5", TAG);
						playSpeed = 1.5f;
						break;
					case 3:
						AnalyticsHelper.logEvent(this, "PLAYER_MANU_SPEED_2.0", TAG);
						playSpeed = 2f;
						break;
				}
				mediaPlayer.setSpeed(playSpeed);
				float speed = mediaPlayer.getSpeed();
				DebugLog.d("speed:" + speed);
				Toast.makeText(this, String.format(Locale.getDefault(), "speed: %.1fx", speed), Toast.LENGTH_SHORT).show();
			}
			dialog.dismiss();
		}).show();
	}

	/**
	 * Content paths are shared as they are. Plain paths go through FileHelper.getUriForPath, and a
	 * null result stops with a toast. The local videoUri hides the field of the same name in this
	 * branch.
	 */
	private void shareVideo() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("video/*");
		if (videoPath != null) {
			Uri videoUri = Uri.parse(videoPath);
			if (null != videoUri.getScheme() && videoUri.getScheme().startsWith("content")) {
				intent.putExtra(Intent.EXTRA_STREAM, videoUri);
			} else {
				Uri uri = FileHelper.getUriForPath(this, videoUri.getPath());
				if(null == uri){
					Toast.makeText(this,"Not support for this file now. ", Toast.LENGTH_LONG).show();
					return;
				}
				DebugLog.d("uri:" + uri+" authority:"+uri.getAuthority());
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}
		}
		else if (videoUri != null) {
			intent.putExtra(Intent.EXTRA_STREAM, videoUri);
		} else {
			Toast.makeText(this, R.string.parse_file_path_error, Toast.LENGTH_SHORT).show();
			return;
		}
		// If starting the chooser throws, one retry uses a FileProvider URI built from the path's
		// file under the package's ".fileprovider" authority. If that also throws, only a toast is
		// shown. The analytics event fires whenever no early return happened.
		try{
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(intent, getString(R.string.share_video)));
		}catch (Throwable t){
			t.printStackTrace();
			DebugLog.d(t);
			try{
				Uri uri = FileProvider.getUriForFile(VideoPlayerActivity.this,
						getPackageName() + ".fileprovider", new File(Uri.parse(videoPath).getPath()));
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(intent, getString(R.string.share_video)));
			}catch (Throwable e){
				e.printStackTrace();
				Toast.makeText(this,"Not support for this file now. ", Toast.LENGTH_LONG).show();
				DebugLog.d(e);
			}

		}
		AnalyticsHelper.logEvent(this, "PLAYER_SHARE", VideoPlayerActivity.class.getSimpleName());
	}

	private void disableBackgroundPlay() {
		playSettings.setBackgroundPlay(false);
		mVideoView.setBackgroundPlayEnabled(false);
	}

	/**
	 * Returning true before super.onKeyUp stops Activity's default handling, which calls
	 * onBackPressed on back key-up. So a locked screen ignores back, and landscape rotates to
	 * portrait instead of leaving. The volume keys only refresh the mute icon after the system has
	 * changed the volume.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mMediaController.locked) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && isLandscape) {
			isLandscape = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			return true;
		} else {
			switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					updateMuteState();
					break;
			}
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Flips according to the orientation in effect now, not the requested one, so it also works
	 * after the sensor has rotated the screen.
	 */
	private void toggleOrientation() {
		Configuration configuration = getResources().getConfiguration();
		if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT){
			isLandscape = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			AnalyticsHelper.logEvent(this, "PLAYER_HORIZONTAL_SCREEN", VideoPlayerActivity.class.getSimpleName());
		}else {
			isLandscape = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	/**
	 * Each toast reflects the state after the toggle. Tapping the orientation button also sets
	 * orientationLocked, which changes how the lock button behaves.
	 */
	@OnClick({R.id.silenceIv, R.id.nightModeIv, R.id.orientationIv})
	public void onViewClicked(View view) {
		switch (view.getId()) {
			case R.id.nightModeIv:
				toggleNightMode();
				AnalyticsHelper.logEvent(this, "PLAYER_NIGHT_MODE", VideoPlayerActivity.class.getSimpleName());
				Toast.makeText(this, nightMode ? R.string.night_mode : R.string.normal_mode, Toast.LENGTH_SHORT).show();
				break;
			case R.id.silenceIv:
				toggleMute();
				AnalyticsHelper.logEvent(this, "PLAYER_MUTE", VideoPlayerActivity.class.getSimpleName());
				Toast.makeText(this, muted ? R.string.sound_off : R.string.sound_on, Toast.LENGTH_SHORT).show();
				break;
			case R.id.orientationIv:
				orientationLocked = true;
				toggleOrientation();
				break;
		}
	}

	/**
	 * Flips only the local flag and the system mute of the music stream. It does not compare with
	 * the real volume, so syncMuteState is what realigns them.
	 */
	private void toggleMute() {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		muted = !muted;
		mSilenceIv.setImageLevel(muted ? 1 : 0);
		am.setStreamMute(AudioManager.STREAM_MUSIC, muted);
	}

	/**
	 * Turning night mode on sets and saves brightness 0.2. Turning it off hands brightness back to
	 * the system with BRIGHTNESS_OVERRIDE_NONE and saves no brightness. The field is still 0.2
	 * then, so the next brightness swipe starts from there. The night flag is saved either way.
	 */
	private void toggleNightMode() {
		nightMode = !nightMode;
		mNightModeIv.setImageLevel(!nightMode ? 1 : 0);

		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		brightness = 0.2f;
		layoutParams.screenBrightness = nightMode ? brightness : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(layoutParams);

		// remember brightness
		SharedPreferences prefs = this.getSharedPreferences("Pref", MODE_PRIVATE);
		if (nightMode) {
			prefs.edit().putFloat("brightness", layoutParams.screenBrightness).apply();
		}
		prefs.edit().putBoolean("night", nightMode).apply();
	}

	/**
	 * The first call of a swipe shows the label with the window's current brightness. Night mode
	 * is left only in memory; onGestureEnd persists that.
	 */
	@Override
	public void adjustBrightness(boolean add) {
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		if (mBrightnessTv.getVisibility() == View.INVISIBLE) {
			int percent = (int) (layoutParams.screenBrightness * 100);
			String brightnessText = getString(R.string.brightness_hint) + percent + "%";
			mBrightnessTv.setText(brightnessText);
			mBrightnessTv.setVisibility(View.VISIBLE);
		}
		// only one gesture kind (1 brightness, 2 volume, 3 seek) is handled until the gesture ends
		if (gestureMode.get() > 0 && gestureMode.get() != 1) {
			return;
		} else if (gestureMode.get() == 0) {
			gestureMode.set(1);
		}
		if (nightMode) {
			nightMode = false;
			mNightModeIv.setImageLevel(1);
		}

		// Steps of 0.05 are clamped to [0, 1]. For example, 0.98 going up gives 1.03, clamped to
		// 1.0 and shown as 100%. 0.02 going down is clamped to 0 and shown as 0%.
		if (add) {
			brightness += 0.05f;
			if (brightness > 1) {
				brightness = 1.0f;
			}
		} else {
			brightness -= 0.05f;
			if (brightness < 0) {
				brightness = 0.0f;
			}
		}
		layoutParams.screenBrightness = brightness;
		getWindow().setAttributes(layoutParams);

		int percent = (int) (brightness * 100);
		String brightnessText = getString(R.string.brightness_hint) + percent + "%";
		mBrightnessTv.setText(brightnessText);
	}

	/**
	 * Claims volume mode, or does nothing while another gesture kind owns the swipe. The
	 * AudioManager is fetched lazily and kept. A muted stream is unmuted first so the change can
	 * be heard. Each call moves one system step and shows the system volume UI.
	 */
	@Override
	public void adjustVolume(boolean add) {
		if (gestureMode.get() > 0 && gestureMode.get() != 2) {
			return;
		} else if (gestureMode.get() == 0) {
			gestureMode.set(2);
		}

		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (audioManager == null) {
				return;
			}
		}

		if (muted) {
			muted = false;
			mSilenceIv.setImageLevel(0);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		}
		if (add) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		} else {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		}
	}

	/**
	 * Shows the controller and pauses during the swipe. The first call starts from the live
	 * position. The step is 4000 ms for speeds above 300, 3000 ms from 200, 2000 ms from 100, and
	 * 1000 ms otherwise, clamped to [0, duration]. For example, 10000 ms swiped right at speed 250
	 * gives 13000.
	 */
	@Override
	public void seekByGesture(boolean left, float xVelocity) {
		DebugLog.d("isLeft:"+ left+ " xVelocity:"+ xVelocity);
		if (!mMediaController.isShowing()) {
			mMediaController.showPermanently();
		}
		if (gestureMode.get() > 0 && gestureMode.get() != 3) {
			return;
		} else if (gestureMode.get() == 0) {
			gestureMode.set(3);
		}
		if (mVideoView.isPlaying()) {
			mVideoView.pause();
		}
		int duration = mVideoView.getDuration();
		if (gestureSeekPosition == 0) {
			gestureSeekPosition = mVideoView.getCurrentPosition();
		}
		int seekCount = 1000;
		float absx = Math.abs(xVelocity);
		if (absx > 300) {
			seekCount = 4000;
		} else if (absx >= 200) {
			seekCount = 3000;
		} else if (absx >= 100) {
			seekCount = 2000;
		} else {
			seekCount = 1000;
		}
		if (!left) {
			gestureSeekPosition += seekCount;
			if (gestureSeekPosition > duration) {
				gestureSeekPosition = duration;
			}
		} else {
			gestureSeekPosition -= seekCount;
			if (gestureSeekPosition < 0) {
				gestureSeekPosition = 0;
			}
		}
		savedPosition = gestureSeekPosition;
		// The UI update is posted to the controller's thread. The bar value is per mille of the
		// duration: 13000 of 120000 gives 108, and a zero duration gives 0.
		mMediaController.post(() -> {
			try {
				mVideoView.seekTo(savedPosition);
				mMediaController.mCurrentTime.setText(mMediaController.formatTime(savedPosition));
				long pos = duration != 0 ? gestureSeekPosition * 1000L / duration : 0;
				mMediaController.mProgress.setProgress((int) pos);
			}catch (Throwable e){
				e.printStackTrace();
			}
		});
	}

	/**
	 * After a seek, does the final seek, resumes if the controller was playing, clears the seek
	 * origin and shows the controls for five seconds. After brightness, stores the value and turns
	 * night mode off in preferences. The mode always returns to 0 for the next swipe.
	 */
	@Override
	public void onGestureEnd() {
		if (gestureMode.get() == 3) {
			mVideoView.seekTo(savedPosition);
			if (mMediaController.playing) {
				mVideoView.start();
			}
			gestureSeekPosition = 0;
			mMediaController.show(5 * 1000);
			AnalyticsHelper.logEvent(this, "PLAYER_SCREEN_GESTURE_SEEKPROGRESS", TAG);
		} else if (gestureMode.get() == 1) {
			SharedPreferences prefs = getSharedPreferences("Pref", MODE_PRIVATE);
			prefs.edit().putFloat("brightness", brightness).apply();
			prefs.edit().putBoolean("night", false).apply();
			mBrightnessTv.setVisibility(View.INVISIBLE);
			AnalyticsHelper.logEvent(this, "PLAYER_SCREEN_GESTURE_BRIGHTNESS", TAG);
		} else if (gestureMode.get() == 2) {
			AnalyticsHelper.logEvent(this, "PLAYER_SCREEN_GESTURE_VOLUME", TAG);
		}
		if (gestureMode.get() > 0) {
			gestureMode.set(0);
		}
	}

	@Override
	public void onTitleChanged(String s) {
		setTitle(s);
	}

	/**
	 * Outside files ignore track switches. The path is stored at once. The actual switch is posted
	 * to the view and done under the lifecycle lock, and it always starts playing and keeps the
	 * controls shown.
	 */
	@Override
	public void onSourceChanged(String s) {
		if (isExternal) {
			return;
		}

		if (mVideoView.isPlaying()) {
			mVideoView.pause();
		}
		mVideoView.invalidate();
		videoPath = s;
		try {
			mVideoView.post(() -> {
				synchronized (lock) {
					mVideoView.setVideoPath(s);
					mVideoView.start();
					mVideoView.setRender(IjkVideoView.RENDER_TEXTURE_VIEW);
					mMediaController.playing = true;
					mMediaController.showPermanently();
				}
			});
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	@Override
	public void onPlayEnd() {
		resetControls();
	}

	/**
	 * Nothing needs resetting here for this activity.
	 */
	@Override
	public void onVideoReset() {
	}

	/**
	 * When the activity is reused, the service player's position and play state are taken over.
	 * The onResume that follows prepares again with them, because onPause has already set
	 * wasPaused.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DebugLog.d("onNewIntent");
		isFromNotification = intent.getBooleanExtra(getPackageName() + "isFromNotification", false);
		DebugLog.d("isNoti:" + isFromNotification);
		if (MediaPlayerService.getMediaPlayer() != null) {
			savedPosition = (int) MediaPlayerService.getMediaPlayer().getCurrentPosition();
			mMediaController.playing = MediaPlayerService.getMediaPlayer().isPlaying();
			DebugLog.d("isPlay:" + mMediaController.playing);
		}

		if (!mMediaController.isShowing()) {
			mMediaController.show(5 * 1000);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		DebugLog.d("========》onStart");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DebugLog.d("========》onRestart");
	}

	/**
	 * The service's background playback is stopped before this activity takes the video back. Mute
	 * state and audio focus are synced on every resume. Only a resume after a pause prepares the
	 * player again and clears the notification flag.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		synchronized (lock) {
			DebugLog.d("========》onResume");
			MediaPlayerService.stopPlayback(this);
			syncMuteState();
			if (wasPaused) {
				if (isFromNotification) {
					isFromNotification = false;
				}
				preparePlayer();
				// syncMuteState has just read muted from the system stream, so this toggle mutes
				// it again, once.
				if (muteOnResume) {
					muteOnResume = false;
					toggleMute();
				}
			}
		}
	}

	/**
	 * A current position of 0 keeps the earlier savedPosition, for example when the view was never
	 * prepared. List videos always store the position, even 0. Outside files, or background play
	 * turned off, pause. Otherwise playback moves to the service.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		synchronized (lock) {
			DebugLog.d("========》onPause");
			wasPaused = true;

			int curPosition = mVideoView.getCurrentPosition();
			if (curPosition > 0) {
				savedPosition = curPosition;
			}

			if (!isExternal) {
				PlayPositionStore.savePosition(this, curPosition);
			}

			DebugLog.d("onPause currentPosition: " + savedPosition);
			boolean shouldPause = !playSettings.isBackgroundPlay(); // 设置为后台播放，不暂停视频
			if ((sharing && shouldPause) || shouldPause || isExternal) {//外部文件通过第三方播放也要停止播放
				pauseAndAbandonFocus();
			} else {
				startBackgroundService();
			}
		}
	}

	/**
	 * Pauses, then after 500 ms unmutes the system stream if the player had muted it, and sets
	 * muteOnResume so onResume mutes again. This leaves the music stream unmuted while the app is
	 * away. Focus is given back with the same listener it was requested with.
	 */
	private void pauseAndAbandonFocus() {
		if (mVideoView.isPlaying()) {
			mVideoView.pause();
		}
		mVideoView.postDelayed(() -> {
			if (muted) {
				muteOnResume = true;
				toggleMute();
			}
		}, 500);
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		am.abandonAudioFocus(focusListener);
	}

	/**
	 * Outside files pass their name, path and external flag. List playback passes the album index
	 * only when PlaybackManager has none. The shared playing flag is set before the service
	 * starts, because onDestroy and the pause receiver check it.
	 */
	private void startBackgroundService() {
		Intent intent = new Intent(this, MediaPlayerService.class);
		if (isExternal) {
			String name = getFileName(videoPath);
			Bundle bundle = new Bundle();
			bundle.putString(".name", name);
			bundle.putString(".videoPath", videoPath);
			bundle.putBoolean(".third", true);
			intent.putExtras(bundle);
		} else if (PlaybackManager.getInstance(getApplicationContext()).getCurrentIndex() == -1) {
			intent.putExtra(getPackageName() + ".positionInAlbum", albumPosition);
		}
		MediaPlayerService.playing.set(true);
		startService(intent);
		try {
			new Thread(() -> mVideoView.startBackgroundPlayback()).start();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty path gives the app name. Otherwise it takes the text after the last separator and
	 * URL-decodes it. For example, "/sdcard/My%20Clip.mp4" gives "My Clip.mp4", and a "+" also
	 * becomes a space. If decoding fails, the undecoded tail is returned.
	 */
	private String getFileName(String videoPath) {
		if (TextUtils.isEmpty(videoPath)) {
			return getString(R.string.app_name);
		}
		String name = videoPath;
		try {
			int index = videoPath.lastIndexOf(File.separator);
			if (index != -1) {
				name = videoPath.substring(index + 1);
			}
			name = URLDecoder.decode(name, "utf-8");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * The pause after sharing happens once and only without background play. Clearing the flag
	 * keeps later stops from pausing again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (sharing && !playSettings.isBackgroundPlay()) {
			sharing = false;
			mVideoView.pause();
		}
		DebugLog.d("========》onStop");
	}

	/**
	 * Without background play, the view is released on a worker thread and the native profiling
	 * ends. With no service playing, the sleep timer job is cancelled and the stored timer set
	 * back to off, so it does not outlive playback.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugLog.d("========》onDestroy");

		if (!playSettings.isBackgroundPlay()) {
			new Thread(() -> {
				try {
					if (mVideoView != null) {
						mVideoView.release();
					}
					if (mVideoView != null) {
						mVideoView.release(true);
					}
					if (mVideoView != null) {
						mVideoView.stopPlayback();
					}
					IjkMediaPlayer.native_profileEnd();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}).start();
		}
		unregisterReceiver(screenReceiver);
		if (!MediaPlayerService.playing.get()) {
			JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
			jobScheduler.cancel(22019);
			getSharedPreferences("Pref", MODE_PRIVATE).edit().putInt("key_item_timer", 0).apply();
		}
		clearSubtitle();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Can be called from the subtitle parsing thread, so the view changes are posted to the UI
	 * thread. Any pending parse is disposed, and the controller's subtitle timer stops.
	 */
	private void clearSubtitle() {
		if (subtitleDisposable != null) {
			subtitleDisposable.dispose();
		}
		if (mMediaController != null) {
			mMediaController.cancelSubtitleTimer();
		}
		if (mSubtitleTv != null) {
			mSubtitleTv.post(() -> {
				mSubtitleTv.setText("");
				mSubtitleTv.setVisibility(View.GONE);
			});
		}
	}

	/**
	 * The dialog is offered only when putMediaInfo resolves a file path. Otherwise the user sees
	 * the path error toast.
	 */
	public void showSubtitleDialog() {
		AnalyticsHelper.logEvent(this, "PLAYER_MANU_SUB", TAG);
		SubtitleDialogFragment dialogFragment = new SubtitleDialogFragment();
		Bundle bundle = new Bundle();
		putMediaInfo(bundle);
		if(TextUtils.isEmpty(bundle.getString("filePath"))){
			Toast.makeText(this,R.string.parse_file_path_error, Toast.LENGTH_SHORT).show();
			return;
		}
		dialogFragment.setArguments(bundle);
		dialogFragment.show(getSupportFragmentManager(), "sub");
	}

	private void putMediaInfo(Bundle bundle) {
		String fileName = null;
		if (videoPath != null) {
			Uri uri = Uri.parse(videoPath);
			String scheme = uri.getScheme();
			if (scheme != null) {
				String authority = uri.getAuthority();
				if(scheme.equals(ContentResolver.SCHEME_FILE) && TextUtils.isEmpty(authority)){
					String filePath = uri.getPath();
					bundle.putString("filePath", filePath);
					bundle.putString("fileName", uri.getLastPathSegment());
				}else {
					String filePath = FileHelper.queryColumn(this.getContentResolver(), uri, MediaStore.MediaColumns.DATA);
					fileName = FileHelper.queryColumn(this.getContentResolver(), uri, MediaStore.MediaColumns.DISPLAY_NAME);
					if (!TextUtils.isEmpty(filePath)) {
						bundle.putString("filePath", filePath);
					}else{
						bundle.putString("filePath", null);
					}
					bundle.putString("fileName", fileName);
				}
			} else {
				bundle.putString("filePath", videoPath);
				bundle.putString("fileName", uri.getLastPathSegment());
			}
		} else if (videoUri != null && ContentResolver.SCHEME_FILE.equals(videoUri.getScheme())
				&& TextUtils.isEmpty(videoUri.getAuthority())) {
			bundle.putString("filePath", videoUri.getPath());
			bundle.putString("fileName", videoUri.getLastPathSegment());
		} else if (videoUri != null) {
			String filePath = FileHelper.queryColumn(this.getContentResolver(), videoUri, MediaStore.MediaColumns.DATA);
			fileName = FileHelper.queryColumn(this.getContentResolver(), videoUri, MediaStore.MediaColumns.DISPLAY_NAME);
			if (!TextUtils.isEmpty(filePath)) {
				bundle.putString("filePath", filePath);
				bundle.putString("fileName", fileName);
			}
		}
	}

	/**
	 * Runs on a background thread from scheduleSubtitleParse, and skips the work once the activity
	 * is finishing. When no subtitle file is found for the video's path, the user sees a toast and
	 * the subtitles are cleared. A parse failure of any kind is logged and leaves the current
	 * subtitles as they are.
	 */
	private void parseSubtitles() {
		if (isFinishing()) {
			return;
		}
		Bundle bundle = new Bundle();
		putMediaInfo(bundle);
		String subtitlePath = PlayPositionStore.findSubtitlePath(this, bundle.getString("filePath"));
		if (TextUtils.isEmpty(subtitlePath)) {
			DebugLog.d("sub file is null or empty");
			runOnUiThread(() -> Toast.makeText(this, R.string.parse_file_path_error, Toast.LENGTH_SHORT).show());
			clearSubtitle();
			return;
		}
		// The parser is chosen by the subtitle file's extension.
		SubtitleParser parser = ParserFactory.getParser(FilenameUtils.getExtension(subtitlePath));
		File source = new File(subtitlePath);
		TimedTextFile parse;
		try {
			parse = parser.parse(source);
		} catch (Throwable e) {
			e.printStackTrace();
			parse = null;
		}
		if (parse == null) {
			runOnUiThread(() -> {
				DebugLog.d("parse is null");
			});
			return;
		}
		// The parsed lines come as a set, so they are copied into a list before sorting and
		// handing to the controller.
		Set<? extends TimedLine> dialogs = parse.getTimedLines();
		ArrayList<TimedLine> list = new ArrayList<>();
		DebugLog.d(list.addAll(dialogs));
		// order the subtitle lines by start time
		Collections.sort(list, (b1, b2) -> b1.getTime().getStart().compareTo(b2.getTime().getStart()));
		mMediaController.setSubtitles(list);
	}

	public void scheduleSubtitleParse() {
		if (null != subtitleDisposable && !subtitleDisposable.isDisposed()) {
			subtitleDisposable.dispose();
		}
		// Disposes any pending parse, then parses once after 500 ms on an RxJava background
		// thread. A fast series of prepares or subtitle events therefore yields one parse.
		subtitleDisposable = Observable.just(1)
				.delay(500L, TimeUnit.MILLISECONDS)
				.map(integer -> {
					parseSubtitles();
					return integer;
				})
				.subscribeOn(Schedulers.io())
				.subscribe(integer -> {
					DebugLog.d("onNext parse");
				});
	}

	/**
	 * EventBus delivers subtitle on/off choices here. Turning on starts a new parse, and turning
	 * off clears the text and timer.
	 */
	@Subscribe
	public void onEvent(SubtitleSelectEvent event) {
		DebugLog.d("OnSubtitleSelectEvent");
		if (event.enabled) {
			scheduleSubtitleParse();
		} else {
			clearSubtitle();
		}
	}

	/**
	 * Only the app's ".PAUSE" broadcast acts, and only when the service is not playing and the
	 * view is. It then pauses, saves the position, lets the screen sleep and resets the controls.
	 * Screen on, off and unlock are only logged.
	 */
	class ScreenStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Built on each receive from the package name, so it matches the action registered in
			// registerScreenReceiver.
			final String ACTION_PAUSE = getPackageName() + ".PAUSE";
			// 获取action
			String action = intent.getAction();
			if (action != null) {

				if(ACTION_PAUSE.equals(action)){
					if (!MediaPlayerService.playing.get()) {
						if (mVideoView != null && mVideoView.isPlaying()) {
							mVideoView.pause();
							long abortPosition = mVideoView.getCurrentPosition();
							PlayPositionStore.savePosition(mVideoView.getContext(), abortPosition);
							mMediaController.setKeepScreenOn(false); // 设置屏幕为自动暗屏
							resetControls();
							DebugLog.d("Timer--->onReceive:" + action);
						}
					}
					return;
				}

				switch (action) {
					case Intent.ACTION_SCREEN_ON:
						DebugLog.d("ACTION_SCREEN_ON");
						break;
					case Intent.ACTION_USER_PRESENT:
						DebugLog.d("ACTION_USER_PRESENT");
						break;
					case Intent.ACTION_SCREEN_OFF:
						DebugLog.d("ACTION_SCREEN_OFF");
						break;
				}
			}
		}
	}
}
