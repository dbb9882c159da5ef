/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.command;

import org.bukkit.Server;

/** The console: has every permission; its messages print as they are. */
public class ConsoleCommandSender implements CommandSender
{
    private final Server server;

    public ConsoleCommandSender(Server server) { this.server = server; }

    @Override public void sendMessage(String message) { server.print(message); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public boolean isOp() { return true; }
}
