/*
 * Runs jobs on the right thread. Everything goes through the Bukkit scheduler: sync and entity run
 * at once when already on the main thread and are queued on it otherwise, async and repeatAsync use
 * the async scheduler. workers is a separate pool of daemon threads for slow jobs (AI calls,
 * held-back commands); shutdown stops it and the repeating task. isFolia only reports the server
 * type for the startup line.
 */
package io.github.zalmevia.darikchatmanager.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Thread helpers shared by the whole plugin. */
public final class Tasks
{
    private static Plugin plugin;
    private static ExecutorService workers;
    private static BukkitTask repeating;
    private static final boolean FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    private Tasks() {}

    /** Called first in onEnable; starts a fresh worker pool. */
    public static void init(Plugin owner)
    {
        plugin = owner;
        AtomicInteger count = new AtomicInteger();
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, owner.getName() + " worker " + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    // ---- scheduling ---------------------------------------------------------

    /** Off the main thread. */
    public static void async(Runnable task)
    {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    /** On the main thread: now when already there, else on the next tick. */
    public static void sync(Runnable task)
    {
        if (Bukkit.isPrimaryThread()) task.run();
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    /** On the player's thread, which on Bukkit is the main thread. */
    public static void entity(Player player, Runnable task)
    {
        sync(task);
    }

    /** On the main thread after the given ticks (20 a second). */
    public static void later(Runnable task, long ticks)
    {
        Bukkit.getScheduler().runTaskLater(plugin, task, ticks);
    }

    /** Off the main thread every given seconds, the first time after one period. */
    public static void repeatAsync(Runnable task, long seconds)
    {
        repeating = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, seconds * 20L, seconds * 20L);
    }

    /** The pool for jobs that may wait a long time, such as AI calls. */
    public static Executor workers()
    {
        return workers;
    }

    /** Stops the repeating task and the workers; called from onDisable. */
    public static void shutdown()
    {
        if (repeating != null) repeating.cancel();
        repeating = null;
        if (workers != null) workers.shutdownNow();
    }

    // ---- server type --------------------------------------------------------

    public static boolean isFolia()
    {
        return FOLIA;
    }

    /** Whether a class can be found, without initialising it. */
    public static boolean classExists(String name)
    {
        try {
            Class.forName(name, false, Tasks.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
