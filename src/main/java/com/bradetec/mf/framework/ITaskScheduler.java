package com.bradetec.mf.framework;

/**
 * Runs tasks on pooled threads.
 */
public interface ITaskScheduler {
	/**
	 * @param wait true: the caller waits until the task has run
	 */
	public void scheduleTask(Runnable task, boolean wait);

	/**
	 * @param expirationTime milliseconds since the epoch after which the task is dropped; 0 none
	 */
	public void scheduleTask(Runnable task, boolean wait, long expirationTime);
}
