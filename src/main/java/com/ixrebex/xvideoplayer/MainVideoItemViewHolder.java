/*
 * RecyclerView row holder for one video, showing a rounded thumbnail, file name, duration, size
 * and modified time, plus a check box.
 */
package com.ixrebex.xvideoplayer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cdfsw.crdgd.R;
import com.ixrebex.xvideoplayer.widget.RoundImageViewByXfermode;

public class MainVideoItemViewHolder extends RecyclerView.ViewHolder{

    @BindView(R.id.imageView)
    RoundImageViewByXfermode mImageView;
    @BindView(R.id.videoFileNameTv)
    TextView mVideoFileNameTv;
    @BindView(R.id.durationTv)
    TextView mDurationTv;
    @BindView(R.id.videoFileSizeTv)
    TextView mVideoFileSizeTv;
    @BindView(R.id.lastModifiedTimeTv)
    TextView mLastModifiedTimeTv;
    @BindView(R.id.checkBox)
    CheckBox mCheckBox;

    public MainVideoItemViewHolder(View itemView) {
        super(itemView);

        // Fills all six annotated fields from the row view; if this is skipped, they stay null.
        ButterKnife.bind(this,itemView);
    }

}
