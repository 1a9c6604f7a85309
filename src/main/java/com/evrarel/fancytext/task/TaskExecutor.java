/*
 * Runs submitted tasks on a thread pool whose queue orders jobs by priority and then by submission
 * number. submit wraps each Task in a PriorityJob, which the PriorityBlockingQueue sorts through
 * compareTo. A pool thread then calls Job.run, which waits for one of two permits in
 * primarySemaphore before calling Task.execute, so at most two task bodies of one executor run at
 * once whatever the pool size. The result is stored on the job, the permit is returned, and an
 * optional TaskListener hears onStart and onEnd around the whole run.
 */
package com.evrarel.fancytext.task;

import android.os.Looper;

import com.evrarel.frame.util.Logger;

import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread pool that runs jobs ordered by priority: higher priority first, and
 * among equal priority in submission order (HIGH jobs: newest first).
 */
public class TaskExecutor {
    private final Executor executor;

    private static class Holder {
        public static final TaskExecutor INSTANCE = new TaskExecutor();
    }

    public static TaskExecutor getInstance() {
        return Holder.INSTANCE;
    }

    public interface Task<T> {
        public T execute(JobContext jc);
    }

    public interface JobContext {}

    /**
     * On the main looper thread the runnable is submitted as a NORMAL task and this call returns
     * at once; on any other thread it runs inline, before this method returns.
     */
    public static void runInBackground(final Runnable runnable) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            getInstance().submit(new Task<Object>() {
                @Override
                public Object execute(JobContext jc) {
                    runnable.run();
                    return null;
                }
            });
        } else {
            runnable.run();
        }
    }

    public static final JobContext sharedContext = new NullJobContext();

    private static class NullJobContext implements JobContext {

    }

    private static class Semaphore {
        public int permits;
        public Semaphore(int permits) {
            this.permits = permits;
        }
    }

    Semaphore primarySemaphore = new Semaphore(2);
    Semaphore secondarySemaphore = new Semaphore(2);

    /**
     * One submitted unit of work: it is the Runnable given to the pool, the TaskResult returned to
     * the caller and the JobContext passed to the task. slotId 0 means it holds no permit, and 1
     * or 2 name the semaphore whose permit it holds.
     */
    private class Job<T> implements TaskResult<T>, JobContext, Runnable {
        private boolean done;
        private T result;
        private volatile boolean cancelled;
        private int slotId;
        private Semaphore slot;
        private Task<T> task;
        private TaskListener<T> listener;

        public Job(Task<T> task, TaskListener<T> listener) {
            this.task = task;
            this.listener = listener;
        }

        /**
         * Blocks until a permit of s is taken and returns true, or returns false once cancelled is
         * set. The cancelled check and the slot record happen under the job's lock, and the wait
         * under the semaphore's lock, so no thread holds both at once; an interrupt is swallowed
         * and, like a normal wake-up, loops back to recheck both.
         */
        private boolean acquire(Semaphore s) {
            while(true) {
                synchronized (this) {
                    if (cancelled) {
                        slot = null;
                        return false;
                    }
                    slot = s;
                }
                synchronized (s) {
                    if (s.permits <= 0) {
                        try {
                            s.wait();
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }
                    s.permits --;
                    break;
                }
            }
            synchronized (this) {
                this.slot = null;
            }
            return true;
        }

        private Semaphore slotFor(int slotId) {
            if (slotId == 1) {
                return primarySemaphore;
            } else if (slotId == 2) {
                return secondarySemaphore;
            }
            return null;
        }

        private void release(Semaphore s) {
            synchronized (s) {
                s.permits ++;
                s.notifyAll();
            }
        }

        /**
         * Releases the current permit before taking the new one, so a job never holds two. Moving
         * from 1 to 0 releases a primary permit and acquires nothing, since slotFor(0) is null; if
         * acquiring fails, slotId stays 0 and false is returned.
         */
        public boolean moveToSlot(int newSlotId) {
            Semaphore oldSlot = slotFor(slotId);
            if (oldSlot != null) release(oldSlot);

            slotId = 0;
            Semaphore newSlot = slotFor(newSlotId);
            if (newSlot != null) {
                if (!acquire(newSlot)) return false;
                slotId = newSlotId;
            }
            return true;
        }

        @Override
        public void run() {
            if (listener != null) listener.onStart(this);
            T res = null;
            // The task runs only when a primary permit was obtained; a cancelled job skips to
            // completion with a null result.
            if (moveToSlot(1)) {
                try {
                    res = task.execute(this);
                } catch (Throwable e) {
                    // Any Throwable from the task is logged and the result stays null, so the job
                    // still completes and the listener still gets onEnd.
                    Logger.warn("Worker", "Exception in running a job", e);
                }
            }
            // The permit is returned and result and done are set under the job's lock, then
            // notifyAll wakes threads waiting on this job's monitor; onEnd follows outside the
            // lock.
            synchronized (this) {
                moveToSlot(0);
                result = res;
                done = true;
                notifyAll();
            }
            if (listener != null) listener.onEnd(this);
        }
    }

    public enum Priority {
        // constructor can be applied to enum
        LOW(1), NORMAL(2), HIGH(3);
        int priorityValue;

        Priority(int priorityValue) {
            this.priorityValue = priorityValue;
        }
    }

    private class PriorityJob<T> extends Job<T> implements Comparable {
        private final int priority;
        private final long sequence;
        private final boolean highPriority;

        public PriorityJob(Task<T> task, TaskListener<T> listener, int priority, boolean highPriority) {
            super(task, listener);
            this.priority = priority;
            this.highPriority = highPriority;
            this.sequence = TaskExecutor.sequence.getAndIncrement();
        }

        /**
         * Older jobs, with smaller sequence, come first, except HIGH jobs, whose order is flipped:
         * for two HIGH jobs numbered 5 and 7, a is -1, negated to 1, so job 7 runs first.
         */
        private int compareSequence(PriorityJob another) {
            // note : watchout the signed value
            int a = sequence < another.sequence ? -1 :
                    sequence > another.sequence ? 1 : 0;
            return highPriority ? -a : a;
        }

        /**
         * PriorityBlockingQueue hands out the smallest element first, so a larger priority value
         * returns -1: NORMAL (2) against LOW (1) gives -1; equal values fall through to the
         * sequence.
         */
        public int comparePriority(PriorityJob another) {
            return priority > another.priority ? -1 :
                    priority < another.priority ? 1 : compareSequence(another);
        }

        @Override
        public int compareTo(Object o) {
            return comparePriority((PriorityJob) o);
        }
    }

    // global counter that gives each job its submission order
    static final AtomicLong sequence = new AtomicLong(0);

    private <T> Job<T> newJob(Task<T> task, TaskListener<T> listener, Priority priority) {
        switch (priority) {
            case LOW:
                return new PriorityJob<T>(task, listener, Priority.LOW.priorityValue, false);
            case NORMAL:
                return new PriorityJob<T>(task, listener, Priority.NORMAL.priorityValue, false);
            case HIGH:
                return new PriorityJob<T>(task, listener, Priority.HIGH.priorityValue, true);
            default:
                return new PriorityJob<T>(task, listener, priority.priorityValue, false);
        }
    }

    public TaskExecutor() {
        this("thread-pool", 4, 8);
    }

    /**
     * Sizes below 1 become 1, and a maximum not above the core size becomes the core size: (name,
     * 0, 0) gives 1 and 1, while (name, 4, 8) stays 4 and 8. Because PriorityBlockingQueue is
     * unbounded, ThreadPoolExecutor queues new jobs instead of starting threads beyond the core
     * size.
     */
    public TaskExecutor(String threadName, int corePoolSize, int maximumPoolSize) {
        corePoolSize = corePoolSize <= 0 ? 1 : corePoolSize;
        maximumPoolSize = maximumPoolSize <= corePoolSize ? corePoolSize : maximumPoolSize;
        // The queue needs Comparable elements; every job passed to execute comes from newJob as a
        // PriorityJob.
        executor = new ThreadPoolExecutor(
                corePoolSize, maximumPoolSize, 10, TimeUnit.SECONDS,
                new PriorityBlockingQueue(),
                new PriorityThreadFactory(threadName, android.os.Process.THREAD_PRIORITY_BACKGROUND));
    }

    public<T> TaskResult<T> submit(Task<T> task) {
        return submit(task, null, Priority.NORMAL);
    }

    public<T> TaskResult<T> submit(Task<T> task, TaskListener<T> listener, Priority priority) {
        Job<T> job = newJob(task, listener, priority);
        executor.execute(job);
        return job;
    }
}
