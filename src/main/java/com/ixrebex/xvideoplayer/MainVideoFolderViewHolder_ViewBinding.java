/*
 * Fills the four view fields of a folder row holder from its row view by id, and sets them back to
 * null on unbind so the holder keeps no views.
 */
package com.ixrebex.xvideoplayer;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cdfsw.crdgd.R;

public class MainVideoFolderViewHolder_ViewBinding implements Unbinder {
  private MainVideoFolderViewHolder target;

  public MainVideoFolderViewHolder_ViewBinding(MainVideoFolderViewHolder target, View source) {
    this.target = target;

    // Throws if no view with this id exists or it is not of the given type, and names the field in
    // the message.
    target.mFileIconIv = Utils.findRequiredViewAsType(source, R.id.fileIconIv, "field 'mFileIconIv'", ImageView.class);
    target.mFileNameTv = Utils.findRequiredViewAsType(source, R.id.fileNameTv, "field 'mFileNameTv'", TextView.class);
    target.mVideoCountTv = Utils.findRequiredViewAsType(source, R.id.videoCountTv, "field 'mVideoCountTv'", TextView.class);
    target.mCheckBox = Utils.findRequiredViewAsType(source, R.id.checkBox, "field 'mCheckBox'", CheckBox.class);
  }

  @Override
  public void unbind() {
    MainVideoFolderViewHolder target = this.target;
    // Unbind may run only once; a second call finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFileIconIv = null;
    target.mFileNameTv = null;
    target.mVideoCountTv = null;
    target.mCheckBox = null;
  }
}
