/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer
{
    UUID getUniqueId();
    String getName();
    boolean isOnline();
}
