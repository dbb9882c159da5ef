/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server state: online players, the plug-in's commands, permission defaults, scheduler and
 * plug-in manager. Output (messages to players and the console) goes to one sink.
 */
public class Server
{
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<UUID, OfflinePlayer> known = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final PluginManager plugins = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final File pluginsFolder;
    /** permission → [default ("op", "true", "false", "not op"), children…] from plugin.yml. */
    public final Map<String, Map.Entry<String, Map<String, Boolean>>> permissions = new LinkedHashMap<>();
    private Consumer<String> out = System.out::println;

    public Server(File pluginsFolder) { this.pluginsFolder = pluginsFolder; }

    public String getName() { return "StandIn"; }
    public String getVersion() { return "stand-in (MC: 1.21)"; }
    public void setOutput(Consumer<String> sink) { out = sink; }
    public void print(String line) { synchronized (this) { out.accept(ChatColor.stripColor(line)); } }

    public synchronized Collection<Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }
    public synchronized Player getPlayerExact(String name) {
        for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    public synchronized Player getPlayer(UUID id) {
        for (Player p : online.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        OfflinePlayer p = known.get(id);
        return p != null ? p : new Player(this, null, id);
    }
    /** Adds a player to the online list (the host then fires the join event). */
    public synchronized Player join(String name) {
        Player p = new Player(this, name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()));
        OfflinePlayer before = known.get(p.getUniqueId());
        if (before instanceof Player old) { p.setOp(old.isOp()); p.grants().addAll(old.grants()); }
        online.put(name.toLowerCase(), p);
        known.put(p.getUniqueId(), p);
        return p;
    }
    public synchronized void leave(Player p) { online.remove(p.getName().toLowerCase()); }

    public PluginManager getPluginManager() { return plugins; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public File getUpdateFolderFile() { return new File(pluginsFolder, "update"); }
    public File getPluginsFolder() { return pluginsFolder; }
    public Map<String, PluginCommand> commands() { return commands; }

    /** Runs a command line (without the slash) for the sender through the plug-in's executor. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        return command.execute(sender, parts[0], args);
    }

    /** Whether the sender has a permission: explicit grants, then plugin.yml defaults and children. */
    public boolean hasPermission(boolean op, java.util.Set<String> grants, String permission) {
        var have = new java.util.HashSet<String>(grants);
        permissions.forEach((name, def) -> {
            String d = def.getKey();
            if (d.equals("true") || (d.equals("op") && op) || (d.equals("not op") && !op)) have.add(name);
        });
        var queue = new ArrayList<>(have);
        while (!queue.isEmpty()) {
            var def = permissions.get(queue.remove(queue.size() - 1));
            if (def == null) continue;
            def.getValue().forEach((child, on) -> { if (on && have.add(child)) queue.add(child); });
        }
        if (have.contains(permission)) return true;
        return !permissions.containsKey(permission) && op;
    }
}
