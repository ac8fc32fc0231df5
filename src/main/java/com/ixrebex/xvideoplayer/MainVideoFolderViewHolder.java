/*
 * RecyclerView row holder for one video folder, with an icon, a name, a video count and a check
 * box that ButterKnife fills from the row view.
 */
package com.ixrebex.xvideoplayer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cdfsw.crdgd.R;

public class MainVideoFolderViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.fileIconIv)
    ImageView mFileIconIv;
    @BindView(R.id.fileNameTv)
    TextView  mFileNameTv;
    @BindView(R.id.videoCountTv)
    TextView  mVideoCountTv;
    @BindView(R.id.checkBox)
    CheckBox  mCheckBox;

    public MainVideoFolderViewHolder(View itemView) {
        super(itemView);

        // Assigns the four annotated fields from itemView; until this runs they are null.
        ButterKnife.bind(this, itemView);
    }

}
