/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.event;

/** Kept for the event classes' static handler lists; the PluginManager holds the handlers. */
public class HandlerList
{
}
