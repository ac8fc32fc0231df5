/*
 * Binds the player activity's layout views to its fields and routes clicks on three image views to
 * its onViewClicked. The constructor looks up each view by id and fails if a required one is
 * missing or has the wrong type. unbind clears those fields and the click listeners, and works
 * only once.
 */
package com.ixrebex.xvideoplayer.player;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cdfsw.crdgd.R;
import com.ixrebex.xvideoplayer.widget.media.IjkVideoView;

public class VideoPlayerActivity_ViewBinding implements Unbinder {
  private VideoPlayerActivity target;

  /**
   * Kept only so unbind can detach its click listener; the other two view fields serve the same
   * purpose.
   */
  private View viewSilence;

  private View viewNightMode;

  private View viewOrientation;

  public VideoPlayerActivity_ViewBinding(final VideoPlayerActivity target, View source) {
    this.target = target;

    View view;
    // The quoted text names the field in the exception thrown when the id is absent or the view is
    // not the expected type.
    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'mVideoView'", IjkVideoView.class);
    target.mToolBar = Utils.findRequiredViewAsType(source, R.id.toolBar, "field 'mToolBar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.silenceIv, "field 'mSilenceIv' and method 'onViewClicked'");
    target.mSilenceIv = Utils.castView(view, R.id.silenceIv, "field 'mSilenceIv'", ImageView.class);
    viewSilence = view;
    // All three clicks share onViewClicked, which tells them apart by the view passed in; the
    // debouncing listener drops rapid repeat clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.nightModeIv, "field 'mNightModeIv' and method 'onViewClicked'");
    target.mNightModeIv = Utils.castView(view, R.id.nightModeIv, "field 'mNightModeIv'", ImageView.class);
    viewNightMode = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mDimMask = Utils.findRequiredViewAsType(source, R.id.dimMask, "field 'mDimMask'", ImageView.class);
    target.mDimMaskBottom = Utils.findRequiredViewAsType(source, R.id.dimMaskBottom, "field 'mDimMaskBottom'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.orientationIv, "field 'mOrientationIv' and method 'onViewClicked'");
    target.mOrientationIv = Utils.castView(view, R.id.orientationIv, "field 'mOrientationIv'", ImageView.class);
    viewOrientation = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mBrightnessTv = Utils.findRequiredViewAsType(source, R.id.brightnessTv, "field 'mBrightnessTv'", TextView.class);
    target.mSubtitleTv = Utils.findRequiredViewAsType(source, R.id.subtitleTv, "field 'mSubtitleTv'", TextView.class);
    target.mMediaController = Utils.findRequiredViewAsType(source, R.id.videoController, "field 'mMediaController'", VideoController.class);
  }

  @Override
  public void unbind() {
    VideoPlayerActivity target = this.target;
    // The target is nulled first, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVideoView = null;
    target.mToolBar = null;
    target.mSilenceIv = null;
    target.mNightModeIv = null;
    target.mDimMask = null;
    target.mDimMaskBottom = null;
    target.mOrientationIv = null;
    target.mBrightnessTv = null;
    target.mSubtitleTv = null;
    target.mMediaController = null;

    // Detaching the listeners removes the views' references to the activity captured by those
    // anonymous listeners.
    viewSilence.setOnClickListener(null);
    viewSilence = null;
    viewNightMode.setOnClickListener(null);
    viewNightMode = null;
    viewOrientation.setOnClickListener(null);
    viewOrientation = null;
  }
}
