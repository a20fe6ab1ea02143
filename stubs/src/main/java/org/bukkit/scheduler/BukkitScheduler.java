// Stand-in for the Paper API: tasks on the main thread by tick (20 a second) and on worker threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> pending = new ArrayList<>();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService workers = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Stand-in async worker #" + threads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private int lastId;
    private long tick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, 0); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, false, delay, 0); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, delay, period); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, 0); }
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, 0); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, period); }

    public synchronized void cancelTasks(Plugin plugin) {
        for (BukkitTask task : pending) if (task.getOwner() == plugin) task.cancel();
    }

    /** Main-thread tasks run in the tick they are due (at the earliest the next one); asynchronous ones without delay start at once. */
    private synchronized BukkitTask schedule(Plugin plugin, Runnable task, boolean async, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " scheduled a task while disabled");
        BukkitTask scheduled = new BukkitTask(++lastId, plugin, task, async, Math.max(0, period));
        if (async && delay <= 0) {
            workers.execute(scheduled::run);
            if (period <= 0) return scheduled;
            delay = period;
        }
        scheduled.nextTick = tick + Math.max(1, delay);
        pending.add(scheduled);
        return scheduled;
    }

    /** Runs the main-thread tasks due in this tick and starts the due asynchronous ones: called by the main thread. */
    public void tick(long now) {
        List<BukkitTask> due;
        synchronized (this) {
            tick = now;
            pending.removeIf(BukkitTask::isCancelled);
            due = pending.stream().filter(t -> t.nextTick <= now)
                    .sorted(Comparator.comparingLong((BukkitTask t) -> t.nextTick).thenComparingInt(BukkitTask::getTaskId)).toList();
            for (BukkitTask task : due) {
                if (task.period() > 0) task.nextTick = now + task.period();
                else pending.remove(task);
            }
        }
        for (BukkitTask task : due) {
            if (task.isSync()) task.run();
            else workers.execute(task::run);
        }
    }

    /** Stops the worker threads, waiting a few seconds for running tasks. */
    public void shutdown() {
        workers.shutdown();
        try {
            if (!workers.awaitTermination(5, TimeUnit.SECONDS)) workers.shutdownNow();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
