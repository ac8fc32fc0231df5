/*
 * Binds MainActivity's progress bar, retry button and empty-view layout from a root view by
 * resource id, and clears those fields again on unbind.
 */
package com.ixrebex.xvideoplayer;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cdfsw.crdgd.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Each lookup requires a view with this id and type; if it is missing, ButterKnife throws and
    // names the quoted field in the message.
    target.mMainProgressBar = Utils.findRequiredViewAsType(source, R.id.mainProgressBar, "field 'mMainProgressBar'", ProgressBar.class);
    target.mTryAgainBtn = Utils.findRequiredViewAsType(source, R.id.tryAgainBtn, "field 'mTryAgainBtn'", Button.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.emptyView, "field 'mEmptyView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMainProgressBar = null;
    target.mTryAgainBtn = null;
    target.mEmptyView = null;
  }
}
