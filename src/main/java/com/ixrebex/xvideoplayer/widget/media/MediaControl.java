package com.ixrebex.xvideoplayer.widget.media;

import android.view.View;
import android.widget.MediaController;

/**
 * The controls an IjkVideoView shows over the video.
 */
public interface MediaControl {
    void hide();

    boolean isShowing();

    boolean isLocked();

    void setAnchorView(View view);

    void setMediaPlayer(MediaController.MediaPlayerControl player);

    void show(int timeout);
}
