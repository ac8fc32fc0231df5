package common.base.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground off the main thread and hands its result to the callback on the main
 * thread.
 */
public abstract class BaseTask {
    private final TaskCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BaseTask(TaskCallback callback) {
        this.callback = callback;
    }

    public TaskCallback getCallback() {
        return callback;
    }

    protected abstract Object doInBackground(Object[] params);

    @SuppressWarnings("unchecked")
    public void execute(boolean surrendered, Object... params) {
        new Thread(() -> {
            Object result = doInBackground(params);
            mainHandler.post(() -> {
                if (callback != null) {
                    callback.onTaskResult(result);
                }
            });
        }).start();
    }
}
