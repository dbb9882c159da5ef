/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.command;

import java.util.List;

/** A command declared in plugin.yml, run through the executor the plug-in sets. */
public class PluginCommand extends Command
{
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name) { super(name); }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor == null) return false;
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, label, args);
    }
}
