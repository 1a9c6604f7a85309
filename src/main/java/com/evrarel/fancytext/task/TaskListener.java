package com.evrarel.fancytext.task;

/**
 * Both callbacks run on the pool thread that executes the job.
 */
public interface TaskListener<T> {
    // called when the job starts running, before it waits for a slot
    void onStart(TaskResult<T> result);

    // notify finish task, no matter success or failure
    void onEnd(TaskResult<T> result);
}
