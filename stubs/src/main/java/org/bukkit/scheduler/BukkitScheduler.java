/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

/** The main ("Server thread") queue and an async pool; one tick is 50 ms. */
public class BukkitScheduler
{
    /**
     * Delays count fixed 50 ms of real time, while server ticks stretch when the server lags, so
     * timings here can run ahead of a real server's.
     */
    private static final long TICK = 50;
    private final AtomicInteger ids = new AtomicInteger();
    private volatile Thread main;
    private final ScheduledExecutorService mainQueue = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Server thread");
        t.setDaemon(true);
        main = t;
        return t;
    });
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });

    public boolean isMainThread() { return Thread.currentThread() == main; }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 0); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long ticks) { return schedule(mainQueue, plugin, task, ticks, -1); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(mainQueue, plugin, task, delay, period); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(async, plugin, task, 0, -1); }
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long ticks) { return schedule(async, plugin, task, ticks, -1); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(async, plugin, task, delay, period); }

    /** Runs a job on the main thread and waits for it (the console loop uses this). */
    public void runAndWait(Runnable job) throws Exception {
        if (isMainThread()) { job.run(); return; }
        mainQueue.submit(job).get();
    }

    /** Waits until the async jobs queued so far and the main jobs they queued have run. */
    public void drain() throws Exception {
        Future<?> marker = async.submit(() -> {});
        marker.get();
        Thread.sleep(TICK);
        mainQueue.submit(() -> {}).get();
    }

    public void shutdown() {
        async.shutdownNow();
        mainQueue.shutdownNow();
    }

    private BukkitTask schedule(ScheduledExecutorService pool, Plugin plugin, Runnable task, long delay, long period) {
        int id = ids.incrementAndGet();
        Runnable safe = () -> {
            try {
                task.run();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", e);
            }
        };
        // Here a period of zero or less runs the task once, whereas the Bukkit server turns a
        // period of 0 into one tick and repeats the task every tick.
        ScheduledFuture<?> future = period > 0
                ? pool.scheduleAtFixedRate(safe, Math.max(0, delay) * TICK, period * TICK, TimeUnit.MILLISECONDS)
                : pool.schedule(safe, Math.max(0, delay) * TICK, TimeUnit.MILLISECONDS);
        return new BukkitTask() {
            @Override public int getTaskId() { return id; }
            @Override public boolean isCancelled() { return future.isCancelled(); }
            @Override public void cancel() { future.cancel(false); }
        };
    }
}
