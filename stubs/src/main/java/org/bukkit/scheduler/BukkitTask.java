// Stand-in for the Paper API: a scheduled task.
package org.bukkit.scheduler;

import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    private final int id;
    private final Plugin owner;
    private final Runnable task;
    private final boolean async;
    private final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable task, boolean async, long period) {
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.async = async;
        this.period = period;
    }

    public int getTaskId() { return id; }
    public Plugin getOwner() { return owner; }
    public boolean isSync() { return !async; }
    public boolean isCancelled() { return cancelled; }
    /**
     * Only sets a flag, which run checks and the scheduler's next tick drops; in Bukkit, cancel
     * goes through the scheduler's cancelTask.
     */
    public void cancel() { cancelled = true; }

    /** 0 for a task that runs once. */
    long period() { return period; }

    void run() {
        if (cancelled) return;
        try {
            task.run();
        } catch (Throwable failure) {
            owner.getLogger().log(Level.WARNING, "Task #" + id + " of " + owner.getName() + " failed", failure);
        }
    }
}
