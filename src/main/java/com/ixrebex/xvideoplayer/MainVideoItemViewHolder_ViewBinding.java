/*
 * Looks up the six views of a video row by resource id and stores them in the holder's fields;
 * unbind nulls the same fields and the target reference.
 */
package com.ixrebex.xvideoplayer;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cdfsw.crdgd.R;
import com.ixrebex.xvideoplayer.widget.RoundImageViewByXfermode;

public class MainVideoItemViewHolder_ViewBinding implements Unbinder {
  private MainVideoItemViewHolder target;

  public MainVideoItemViewHolder_ViewBinding(MainVideoItemViewHolder target, View source) {
    this.target = target;

    // The image view must be of the RoundImageViewByXfermode widget type, or the lookup throws
    // rather than casting.
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'mImageView'", RoundImageViewByXfermode.class);
    target.mVideoFileNameTv = Utils.findRequiredViewAsType(source, R.id.videoFileNameTv, "field 'mVideoFileNameTv'", TextView.class);
    target.mDurationTv = Utils.findRequiredViewAsType(source, R.id.durationTv, "field 'mDurationTv'", TextView.class);
    target.mVideoFileSizeTv = Utils.findRequiredViewAsType(source, R.id.videoFileSizeTv, "field 'mVideoFileSizeTv'", TextView.class);
    target.mLastModifiedTimeTv = Utils.findRequiredViewAsType(source, R.id.lastModifiedTimeTv, "field 'mLastModifiedTimeTv'", TextView.class);
    target.mCheckBox = Utils.findRequiredViewAsType(source, R.id.checkBox, "field 'mCheckBox'", CheckBox.class);
  }

  @Override
  public void unbind() {
    MainVideoItemViewHolder target = this.target;
    // Target is cleared before the fields, so any later call to unbind reaches this throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageView = null;
    target.mVideoFileNameTv = null;
    target.mDurationTv = null;
    target.mVideoFileSizeTv = null;
    target.mLastModifiedTimeTv = null;
    target.mCheckBox = null;
  }
}
