/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.command;

public interface CommandExecutor
{
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
