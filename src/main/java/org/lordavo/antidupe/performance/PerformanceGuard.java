/*
 * Decides whether background work should wait because the server is lagging, and hands out
 * System.nanoTime deadlines for work slices. The plugin-aware deadline overload is also capped by
 * a per-tick budget shared by all callers in the same server tick. That shared budget is static
 * state guarded by TICK_BUDGET_LOCK.
 */
package org.lordavo.antidupe.performance;

import org.bukkit.Bukkit;
import org.lordavo.antidupe.AntiDupePlugin;

public final class PerformanceGuard {

    private static final Object TICK_BUDGET_LOCK = new Object();
    /**
     * The current tick is an int widened to long, so it can never equal Long.MIN_VALUE, and the
     * first call starts a fresh budget.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static long sharedDeadlineNanos;

    private PerformanceGuard() {
    }

    public static boolean shouldDeferBackgroundWork(AntiDupePlugin plugin) {
        if (!plugin.getConfig().getBoolean("performance.lag-control.enabled", true)) {
            return false;
        }
        double minTps = plugin.getConfig().getDouble("performance.lag-control.minimum-tps", 18.0);
        double maximumAverageTick = plugin.getConfig()
                .getDouble("performance.lag-control.maximum-average-tick-milliseconds", 45.0);
        try {
            double[] tps = Bukkit.getTPS();
            // An empty TPS array is treated as a healthy 20.0.
            double current = tps.length == 0 ? 20.0 : tps[0];
            return shouldDefer(current, minTps, Bukkit.getAverageTickTime(), maximumAverageTick);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static boolean shouldDefer(double currentTps, double minimumTps) {
        if (!Double.isFinite(currentTps) || !Double.isFinite(minimumTps)) return false;
        // The minimum is clamped to 0..20, so a setting of 25 defers whenever TPS is below 20.
        // Non-finite inputs never defer.
        return currentTps < Math.max(0.0, Math.min(20.0, minimumTps));
    }

    public static boolean shouldDefer(double currentTps, double minimumTps, double averageTickMilliseconds,
                                      double maximumAverageTickMilliseconds) {
        if (shouldDefer(currentTps, minimumTps)) return true;
        if (!Double.isFinite(averageTickMilliseconds) || !Double.isFinite(maximumAverageTickMilliseconds)) {
            return false;
        }

        // The limit is clamped to 1..50 ms and compared inclusively, so the default 45 defers at
        // an average of exactly 45 ms.
        double limit = Math.max(1.0, Math.min(50.0, maximumAverageTickMilliseconds));
        return averageTickMilliseconds >= limit;
    }

    public static long deadlineFromNow(double maximumMilliseconds) {
        return System.nanoTime() + boundedNanos(maximumMilliseconds);
    }

    public static long deadlineFromNow(AntiDupePlugin plugin, double maximumMilliseconds) {
        long now = System.nanoTime();
        long requestDeadline = now + boundedNanos(maximumMilliseconds);

        try {
            long tick = Bukkit.getCurrentTick();
            double tickBudget = plugin.getConfig()
                    .getDouble("performance.lag-control.maximum-total-milliseconds-per-tick", 2.0);

            synchronized (TICK_BUDGET_LOCK) {
                // The first caller in a tick sets the shared deadline from its own start time. For
                // example, with a 2 ms budget and a 5 ms request, the deadline is now+2ms. A
                // caller 1 ms later in the same tick gets the same instant, leaving it 1 ms.
                if (tick != budgetTick) {
                    budgetTick = tick;
                    sharedDeadlineNanos = now + boundedNanos(tickBudget);
                }
                return Math.min(requestDeadline, sharedDeadlineNanos);
            }
        } catch (RuntimeException ignored) {
            // Without tick information, only the per-request bound applies.
            return requestDeadline;
        }
    }

    private static long boundedNanos(double maximumMilliseconds) {
        // The value is clamped to 0.1..50 ms, so 0 becomes 100_000 ns and 80 becomes 50_000_000
        // ns.
        double ms = Math.max(0.1, Math.min(50.0, maximumMilliseconds));
        return (long) (ms * 1_000_000.0);
    }

    public static boolean deadlineReached(long deadlineNanos) {
        return System.nanoTime() >= deadlineNanos;
    }
}
