/*
 * FileObserver that logs each event and, if a listener was set, forwards the path and event mask
 * to it.
 */
package com.ixrebex.xvideoplayer;

import common.base.util.LogUtil;

import android.os.FileObserver;

public class StorageFileObserver extends FileObserver {

    public StorageFileObserver(String path) {
        super(path);
    }

    public StorageFileObserver(String path, int mask) {
        super(path, mask);
    }

    @Override
    public void onEvent(int event, String path) {
        //CREATE 256
        LogUtil.log("onEvent:" + event + " path:" + path);

        // Without setListener the event is only logged.
        if (listener != null) {
            listener.onFileEvent(path, event);
        }
    }

    public void setListener(PathEventListener listener) {
        this.listener = listener;
    }

    /**
     * Passing null to setListener turns forwarding off again.
     */
    private PathEventListener listener;

    public interface PathEventListener {
        void onFileEvent(String path, int event);
    }
}
