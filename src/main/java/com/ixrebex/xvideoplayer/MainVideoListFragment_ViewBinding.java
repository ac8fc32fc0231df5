/*
 * Connects MainVideoListFragment's list, progress bar, empty-state text and swipe-refresh layout
 * to views in its layout by id, and drops those references on unbind.
 */
package com.ixrebex.xvideoplayer;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cdfsw.crdgd.R;

public class MainVideoListFragment_ViewBinding implements Unbinder {
  private MainVideoListFragment target;

  public MainVideoListFragment_ViewBinding(MainVideoListFragment target, View source) {
    this.target = target;

    // Every lookup is required: if the layout lacks any of these ids, construction throws and
    // names the field.
    target.mVideoListRCV = Utils.findRequiredViewAsType(source, R.id.videoListRCV, "field 'mVideoListRCV'", RecyclerView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
    target.empty_textView = Utils.findRequiredViewAsType(source, R.id.empty_textView, "field 'empty_textView'", TextView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    MainVideoListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields means a repeated unbind throws here instead of touching
    // the fragment again.
    this.target = null;

    target.mVideoListRCV = null;
    target.mProgressBar = null;
    target.empty_textView = null;
    target.swipeRefreshLayout = null;
  }
}
