/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.command;

public interface CommandSender
{
    void sendMessage(String message);
    default void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    String getName();
    boolean hasPermission(String permission);
    boolean isOp();
}
