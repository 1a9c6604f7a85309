/*
 * Creates named pool threads that each set the given Android thread priority on themselves before
 * running their task.
 */
package com.evrarel.fancytext.task;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadFactory implements ThreadFactory {
    private final int priority;
    private final String name;
    // can be executed concurrently
    private final AtomicInteger counter = new AtomicInteger();

    public PriorityThreadFactory(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    @Override
    public Thread newThread(final Runnable r) {
        return new Thread(r, name + '-' + counter.getAndIncrement()) {
            @Override
            public void run() {
                // Set here rather than in newThread because setThreadPriority(int) affects the
                // calling thread; names run name-0, name-1 and so on.
                android.os.Process.setThreadPriority(priority);
                super.run();
            }
        };
    }
}
