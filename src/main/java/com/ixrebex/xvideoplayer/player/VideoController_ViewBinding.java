/*
 * Binds VideoController's seek bar, two time labels and five image buttons to its fields, and
 * routes clicks on the five buttons to onViewClicked. The constructor finds each view by id, casts
 * it and assigns it to the target, keeping the clickable views so unbind can later detach their
 * listeners. unbind may run only once; it nulls the target fields and then removes each listener.
 */
package com.ixrebex.xvideoplayer.player;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cdfsw.crdgd.R;

public class VideoController_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind; null marks the bindings as already released.
     */
    private VideoController target;

    /**
     * Kept only for unbind, which uses them after the target's own fields have been nulled.
     */
    private View viewLockOperationIv;
    private View viewPreviousIv;
    private View viewPlayIv;
    private View viewNextIv;
    private View viewFullScreenIv;

    public VideoController_ViewBinding(final VideoController target, View source) {
        this.target = target;

        View view;
        // The seek bar and time labels are bound without listeners; VideoController attaches its
        // own seek listener after binding.
        target.mProgress = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'mProgress'", SeekBar.class);
        target.mCurrentTime = Utils.findRequiredViewAsType(source, R.id.playedTimeTv, "field 'mCurrentTime'", TextView.class);
        target.mEndTime = Utils.findRequiredViewAsType(source, R.id.totalTimeTv, "field 'mEndTime'", TextView.class);
        // A missing id or a view of the wrong type makes Utils throw, with this description naming
        // the field and method.
        view = Utils.findRequiredView(source, R.id.lockOperationIv, "field 'mLockOperationIv' and method 'onViewClicked'");
        target.mLockOperationIv = Utils.castView(view, R.id.lockOperationIv, "field 'mLockOperationIv'", ImageView.class);
        viewLockOperationIv = view;
        // Debouncing drops clicks that arrive before the main thread processes the first, so a
        // double tap on play toggles playback once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.previousIv, "field 'mPreviousIv' and method 'onViewClicked'");
        target.mPreviousIv = Utils.castView(view, R.id.previousIv, "field 'mPreviousIv'", ImageView.class);
        viewPreviousIv = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.playIv, "field 'mPlayIv' and method 'onViewClicked'");
        target.mPlayIv = Utils.castView(view, R.id.playIv, "field 'mPlayIv'", ImageView.class);
        viewPlayIv = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.nextIv, "field 'mNextIv' and method 'onViewClicked'");
        target.mNextIv = Utils.castView(view, R.id.nextIv, "field 'mNextIv'", ImageView.class);
        viewNextIv = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.fullScreenIv, "field 'mFullScreenIv' and method 'onViewClicked'");
        target.mFullScreenIv = Utils.castView(view, R.id.fullScreenIv, "field 'mFullScreenIv'", ImageView.class);
        viewFullScreenIv = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        VideoController target = this.target;
        // The local copy lets a second unbind fail with IllegalStateException instead of clearing
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mProgress = null;
        target.mCurrentTime = null;
        target.mEndTime = null;
        target.mLockOperationIv = null;
        target.mPreviousIv = null;
        target.mPlayIv = null;
        target.mNextIv = null;
        target.mFullScreenIv = null;

        // Detaching the listeners releases the references they hold to the controller.
        viewLockOperationIv.setOnClickListener(null);
        viewLockOperationIv = null;
        viewPreviousIv.setOnClickListener(null);
        viewPreviousIv = null;
        viewPlayIv.setOnClickListener(null);
        viewPlayIv = null;
        viewNextIv.setOnClickListener(null);
        viewNextIv = null;
        viewFullScreenIv.setOnClickListener(null);
        viewFullScreenIv = null;
    }
}
