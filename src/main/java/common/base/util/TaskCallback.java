package common.base.util;

/**
 * Receives the result of a {@link BaseTask} on the main thread.
 */
public interface TaskCallback<T> {
    void onTaskResult(T result);
}
