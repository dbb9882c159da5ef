/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.scheduler;

public interface BukkitTask
{
    int getTaskId();
    boolean isCancelled();
    void cancel();
}
