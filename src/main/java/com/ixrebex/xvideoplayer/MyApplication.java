/*
 * Sets up the process at start: it turns off debug logging, installs a default uncaught-exception
 * handler and starts watching the filesystem root for changes.
 */
package com.ixrebex.xvideoplayer;

import common.base.util.LogUtil;

import android.app.Application;
import android.os.FileObserver;
import android.os.Process;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";
    /**
     * Kept in a field so the observer stays reachable, because a FileObserver that is garbage
     * collected stops sending events.
     */
    private StorageFileObserver storageObserver;

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.debug = false;

        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            LogUtil.log("uncaughtException: " + e);

            // Only an exception on the thread named main kills the process; on other threads the
            // error is just logged and the process keeps running.
            boolean isMainThreadException = t.getName().equals("main");
            if (isMainThreadException) {
                LogUtil.logError(e);

                Process.killProcess(Process.myPid());
                System.exit(100);
            }
        });

        // No listener is set on this observer, so its events are only logged by onEvent.
        storageObserver = new StorageFileObserver("/",
                FileObserver.MODIFY | FileObserver.ATTRIB
                        | FileObserver.MOVED_FROM | FileObserver.MOVED_TO
                        | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF
        );

        storageObserver.startWatching();
    }
}
