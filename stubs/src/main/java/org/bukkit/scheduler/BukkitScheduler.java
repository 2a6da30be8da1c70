package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's scheduler: a tick is 50 ms, sync tasks run on one main thread and async
 * tasks on one worker thread, in the order they were scheduled. The host waits for the async
 * tasks a command started at once (delay 0) before it reads its next line; later ones, such as a
 * keep-alive loop, are not waited for.
 */
public class BukkitScheduler {
	private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(daemon("Server thread"));
	private final ScheduledExecutorService async = Executors.newSingleThreadScheduledExecutor(daemon("Async worker"));
	private int pendingAsync;

	public void scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		main.schedule(task, delay * 50, TimeUnit.MILLISECONDS);
	}

	public void scheduleAsyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		if (delay > 0) {
			async.schedule(task, delay * 50, TimeUnit.MILLISECONDS);
			return;
		}
		synchronized (this) {
			pendingAsync++;
		}
		async.execute(() -> {
			try {
				task.run();
			} finally {
				synchronized (this) {
					pendingAsync--;
					notifyAll();
				}
			}
		});
	}

	public synchronized void awaitAsyncTasks() throws InterruptedException {
		while (pendingAsync > 0) {
			wait();
		}
	}

	public synchronized void cancelTasks(Plugin plugin) {
		main.shutdownNow();
		async.shutdownNow();
		pendingAsync = 0;
		notifyAll();
	}

	private static ThreadFactory daemon(String name) {
		return task -> {
			Thread thread = new Thread(task, name);
			thread.setDaemon(true);
			return thread;
		};
	}
}
