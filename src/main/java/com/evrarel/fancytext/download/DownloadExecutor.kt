/*
 * Holds one process-wide pool that runs download tasks, with threads named download_task#0,
 * download_task#1 and so on from a shared counter.
 */
package com.evrarel.fancytext.download

import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object DownloadExecutor {

    private val threadFactory = NamedThreadFactory()
    /**
     * The deque is unbounded, so it never fills and the pool stays at its 3 core threads; any
     * further tasks wait their turn in the queue.
     */
    val executor = ThreadPoolExecutor(3, 20, 10L,
            TimeUnit.SECONDS, LinkedBlockingDeque(), threadFactory)

    private class NamedThreadFactory : ThreadFactory {

        private val threadCounter = AtomicInteger()

        override fun newThread(runnable: Runnable): Thread {
            return Thread(runnable, "download_task#" + threadCounter.getAndIncrement())
        }
    }
}
