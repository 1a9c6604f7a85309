/*
 * Builds the executor for image loading: a cached pool that creates threads on demand and reuses
 * idle ones. Each thread is named, non-daemon and given the priority passed to the factory.
 */
package com.evrarel.frame.http.image;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池工具
 */
public class ThreadPools {

	/** 创建图片加载线程池 */
	public static ExecutorService createImageExecutor() {
		return Executors.newCachedThreadPool(NamedThreadFactory.create(Thread.NORM_PRIORITY, "doil-pool-d-"));
	}

	private static class NamedThreadFactory implements ThreadFactory {
		/**
		 * Shared across factories so that each pool gets its own number in its thread names.
		 */
		private static final AtomicInteger poolCounter = new AtomicInteger(1);
		private final int priority;
		private final AtomicInteger threadCounter = new AtomicInteger(1);
		private final ThreadGroup group;
		private final String namePrefix;

		NamedThreadFactory(int priority, String prefix) {
			this.priority = priority;

			group = Thread.currentThread().getThreadGroup();
			// For example, the first pool's threads are named doil-pool-d-1-thread-1,
			// doil-pool-d-1-thread-2 and so on.
			namePrefix = prefix + poolCounter.getAndIncrement() + "-thread-";
		}
		
		public static ThreadFactory create(int priority, String prefix) {
			return new NamedThreadFactory(priority, prefix);
		}

		@Override
		public Thread newThread(Runnable r) {
			// A stack size of 0 lets the VM use its default.
			Thread thread = new Thread(group, r, namePrefix + threadCounter.getAndIncrement(), 0);
			if (thread.isDaemon()) {
				thread.setDaemon(false);
			}
			thread.setPriority(priority);
			return thread;
		}
	}
}
