package net.alnetro.linkus.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * The shared background executor: listener lists and managers submit their work here, so callbacks
 * never run on the caller's thread.
 */
public final class TaskEngine {

	private static TaskEngine instance;

	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		private int count;

		@Override
		public synchronized Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "TaskEngine-" + (++count));
			thread.setDaemon(true);
			return thread;
		}
	});

	private TaskEngine() {
	}

	public static synchronized TaskEngine getInstance() {
		if (instance == null) {
			instance = new TaskEngine();
		}
		return instance;
	}

	public Future<?> submit(Runnable task) {
		return executor.submit(task);
	}
}
