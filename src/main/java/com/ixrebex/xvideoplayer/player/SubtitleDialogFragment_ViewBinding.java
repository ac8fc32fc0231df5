/*
 * Wires a subtitle dialog's views to the fields of a SubtitleDialogFragment and routes five
 * clickable views to its single onViewClicked handler. The constructor looks up each view by id in
 * the source hierarchy, casts it to the field's type and stores it on the target. Views that carry
 * click listeners are also kept here so unbind can detach them. unbind may run only once: it
 * clears every bound field, then removes each stored listener.
 */
package com.ixrebex.xvideoplayer.player;

import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cdfsw.crdgd.R;

public class SubtitleDialogFragment_ViewBinding implements Unbinder {
    /**
     * Null after unbind, so a second unbind call sees null and throws.
     */
    private SubtitleDialogFragment target;

    /**
     * Held so unbind can clear the click listener on each view; the target fields alone would not
     * reach the OK and cancel buttons, which have no field.
     */
    private View viewLocalSubtitle;
    private View viewDownloadFromNetwork;
    private View viewToggleSubtitle;
    private View viewCancelBtn;
    private View viewOkBtn;

    public SubtitleDialogFragment_ViewBinding(final SubtitleDialogFragment target, View source) {
        this.target = target;

        View view;
        // The description names the field and method and appears in the exception Utils raises
        // when the id is absent from the layout or the view has the wrong type.
        view = Utils.findRequiredView(source, R.id.localSubtitle, "field 'mLocalSubtitle' and method 'onViewClicked'");
        target.mLocalSubtitle = Utils.castView(view, R.id.localSubtitle, "field 'mLocalSubtitle'", TextView.class);
        viewLocalSubtitle = view;
        // The debouncing listener drops further clicks that arrive before the main thread has
        // processed the first, so a double tap calls onViewClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.downloadFromNetwork, "field 'mDownloadFromNetwork' and method 'onViewClicked'");
        target.mDownloadFromNetwork = Utils.castView(view, R.id.downloadFromNetwork, "field 'mDownloadFromNetwork'", TextView.class);
        viewDownloadFromNetwork = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // Display-only views are found and cast in one step and get no listener.
        target.mPathTv = Utils.findRequiredViewAsType(source, R.id.pathTv, "field 'mPathTv'", TextView.class);
        target.mLanguageSelectionTv = Utils.findRequiredViewAsType(source, R.id.languageSelectionTv, "field 'mLanguageSelectionTv'", TextView.class);
        view = Utils.findRequiredView(source, R.id.toggleSubtitle, "field 'mToggleSubtitle' and method 'onViewClicked'");
        target.mToggleSubtitle = Utils.castView(view, R.id.toggleSubtitle, "field 'mToggleSubtitle'", TextView.class);
        viewToggleSubtitle = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.mEditTextSubtitle = Utils.findRequiredViewAsType(source, R.id.editTextSubtitle, "field 'mEditTextSubtitle'", TextInputEditText.class);
        target.viewSwitcher = Utils.findRequiredViewAsType(source, R.id.viewSwitcher, "field 'viewSwitcher'", FrameLayout.class);
        target.mLocalSubtitleLayout = Utils.findRequiredViewAsType(source, R.id.localSubtitleLayout, "field 'mLocalSubtitleLayout'", LinearLayout.class);
        target.mDownloadLayout = Utils.findRequiredViewAsType(source, R.id.downloadLayout, "field 'mDownloadLayout'", LinearLayout.class);
        target.mChooseLayout = Utils.findRequiredViewAsType(source, R.id.chooseLayout, "field 'mChooseLayout'", LinearLayout.class);
        target.mFileRCV = Utils.findRequiredViewAsType(source, R.id.fileRCV, "field 'mFileRCV'", RecyclerView.class);
        target.mClearTextIv = Utils.findRequiredViewAsType(source, R.id.clearTextIv, "field 'mClearTextIv'", ImageView.class);
        // The OK and cancel buttons are bound for their click only, so no target field is set for
        // them.
        view = Utils.findRequiredView(source, R.id.okBtn, "method 'onViewClicked'");
        viewOkBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.cancelBtn, "method 'onViewClicked'");
        viewCancelBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        SubtitleDialogFragment target = this.target;
        // Reading into a local and nulling the field first makes a repeated unbind fail fast
        // instead of clearing the fields a second time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLocalSubtitle = null;
        target.mDownloadFromNetwork = null;
        target.mPathTv = null;
        target.mLanguageSelectionTv = null;
        target.mToggleSubtitle = null;
        target.mEditTextSubtitle = null;
        target.viewSwitcher = null;
        target.mLocalSubtitleLayout = null;
        target.mDownloadLayout = null;
        target.mChooseLayout = null;
        target.mFileRCV = null;
        target.mClearTextIv = null;

        // Removing the listeners breaks the reference each anonymous listener holds to the target,
        // so a view hierarchy that is still held no longer keeps the fragment reachable.
        viewLocalSubtitle.setOnClickListener(null);
        viewLocalSubtitle = null;
        viewDownloadFromNetwork.setOnClickListener(null);
        viewDownloadFromNetwork = null;
        viewToggleSubtitle.setOnClickListener(null);
        viewToggleSubtitle = null;
        viewOkBtn.setOnClickListener(null);
        viewOkBtn = null;
        viewCancelBtn.setOnClickListener(null);
        viewCancelBtn = null;
    }
}
