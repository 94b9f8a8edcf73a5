package com.bradetec.mf.framework.agent;

import com.bradetec.mf.framework.ITaskScheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks on pooled daemon threads and drops those whose expiration time has passed. With one
 * thread it is the notification publisher, which runs its tasks in order.
 */
class TaskScheduler implements ITaskScheduler, ThreadFactory {
	private String m_threadName;
	private ExecutorService m_executor;

	TaskScheduler(String threadName, boolean singleThread) {
		m_threadName = threadName;
		m_executor = singleThread ? Executors.newSingleThreadExecutor(this) : Executors.newCachedThreadPool(this);
	}

	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, m_threadName);
		thread.setDaemon(true);
		return thread;
	}

	public void scheduleTask(Runnable task, boolean wait) {
		scheduleTask(task, wait, 0);
	}

	public void scheduleTask(final Runnable task, boolean wait, final long expirationTime) {
		Runnable runner = new Runnable() {
			public void run() {
				if (expirationTime != 0 && System.currentTimeMillis() > expirationTime)
					return;
				try {
					task.run();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		};
		try {
			Future future = m_executor.submit(runner);
			if (wait)
				future.get();
		} catch (RejectedExecutionException e) {
			// the container has closed
		} catch (Exception e) {
			// interrupted while waiting
		}
	}

	void enqueueNotificationTask(Runnable task, long expirationTime) {
		scheduleTask(task, false, expirationTime);
	}

	void shutdown() {
		m_executor.shutdown();
	}
}
