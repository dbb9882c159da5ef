/*
 * Stand-in for the Minecraft server: a console host that starts the plug-in the way a server
 * does (reads plugin.yml, creates the main class, calls onLoad and onEnable) and then lets a user
 * type commands, chat as players and click menu slots. Not the real server.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConsoleHost
{
    private final Server server;
    private final JavaPlugin plugin;

    private ConsoleHost(Server server, JavaPlugin plugin) {
        this.server = server;
        this.plugin = plugin;
    }

    public Server server() { return server; }
    public JavaPlugin plugin() { return plugin; }

    /** java -jar ... stubs.ConsoleHost [plugin jar]; the server folder is the working directory. */
    public static void main(String[] args) throws Exception {
        File jar = new File(args.length > 0 ? args[0] : "target/DarikChatManager.jar");
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, ConsoleHost.class.getClassLoader());
        ConsoleHost host = start(loader, new File("."), jar);
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("> Type 'help' for the host's lines, 'stop' to end.");
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.trim().equals("stop")) break;
            try {
                host.run(line.trim());
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        }
        host.stop();
        System.exit(0);
    }

    /** Loads the plug-in named by the loader's plugin.yml into a new server in that folder. */
    public static ConsoleHost start(ClassLoader loader, File serverFolder, File jar) throws Exception {
        logToStdout();
        File plugins = new File(serverFolder, "plugins");
        Server server = new Server(plugins);
        Bukkit.setServer(server);
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml in " + jar);
            description = new PluginDescriptionFile(in);
        }
        description.getCommands().keySet().forEach(name -> server.commands().put(name.toLowerCase(), new PluginCommand(name)));
        description.getPermissions().forEach((name, def) -> {
            Map<String, Boolean> children = new java.util.LinkedHashMap<>();
            if (def != null && def.get("children") instanceof Map<?, ?> c) c.forEach((k, v) -> children.put(k.toString(), Boolean.TRUE.equals(v)));
            String value = def == null || def.get("default") == null ? "op" : def.get("default").toString();
            server.permissions.put(name, Map.entry(value, children));
        });
        if (!"false".equals(System.getProperty("host.placeholderapi"))) server.getPluginManager().addPlugin("PlaceholderAPI", new Stand("PlaceholderAPI"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(plugins, description.getName()), jar);
        server.getPluginManager().addPlugin(description.getName(), plugin);
        ExampleListener.register(server, plugin);
        server.getScheduler().runAndWait(() -> {
            plugin.onLoad();
            plugin.setEnabled(true);
        });
        return new ConsoleHost(server, plugin);
    }

    /** Disables the plug-in and stops the scheduler. */
    public void stop() throws Exception {
        // Only switches the plug-in off, whereas a server that disables a plug-in also cancels its
        // tasks and unregisters its listeners; neither happens here before the scheduler shuts
        // down.
        server.getScheduler().runAndWait(() -> plugin.setEnabled(false));
        server.getScheduler().shutdown();
    }

    /** Runs one typed line and waits for it (and for the async work it queued on the scheduler). */
    public void run(String line) throws Exception {
        String[] w = line.split(" ", 3);
        String rest = w.length > 2 ? w[2] : "";
        switch (w[0]) {
            case "help" -> System.out.println(HELP);
            case "wait" -> Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
            case "join" -> main(() -> {
                Player p = server.join(w[1]);
                server.getPluginManager().callEvent(new PlayerJoinEvent(p));
                // Prints a fixed line and ignores the event's join message, which the server
                // broadcasts as the handlers left it, or not at all when it is null.
                server.print("[" + p.getName() + " joined the game]");
            });
            case "quit" -> main(() -> {
                Player p = player(w[1]);
                p.closeInventory();
                // The quit message given here is never printed, though the server broadcasts the
                // event's quit message once the handlers have run.
                server.getPluginManager().callEvent(new PlayerQuitEvent(p, p.getName() + " left the game"));
                server.leave(p);
            });
            case "op" -> player(w[1]).setOp(true);
            case "perm" -> player(w[1]).grants().add(rest.isEmpty() ? w[1] : rest.trim());
            case "chat" -> chat(player(w[1]), rest);
            case "cmd" -> main(() -> {
                Player p = player(w[1]);
                var event = new PlayerCommandPreprocessEvent(p, rest);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) server.dispatchCommand(p, event.getMessage().substring(1));
            });
            case "tab" -> main(() -> {
                String[] parts = rest.split(" ", -1);
                CommandSender sender = w[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(w[1]);
                PluginCommand command = server.commands().get(parts[0].toLowerCase());
                System.out.println("> " + command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
            });
            case "sign" -> main(() -> {
                String[] lines = Arrays.copyOf((rest).split("\\|", -1), 4);
                for (int i = 0; i < 4; i++) if (lines[i] == null) lines[i] = "";
                var event = new SignChangeEvent(player(w[1]), lines);
                server.getPluginManager().callEvent(event);
                // Shows the lines the handlers left instead of writing them to a sign block, as
                // the server would.
                System.out.println("> sign " + (event.isCancelled() ? "cancelled" : Arrays.toString(event.getLines())));
            });
            case "book" -> main(() -> {
                BookMeta meta = (BookMeta) new ItemStack(Material.WRITABLE_BOOK).getItemMeta();
                meta.setPages(List.of(rest.split("\\|", -1)));
                var event = new PlayerEditBookEvent(player(w[1]), meta, false);
                server.getPluginManager().callEvent(event);
                System.out.println("> book " + (event.isCancelled() ? "cancelled" : event.getNewBookMeta().getPages()));
            });
            case "anvil" -> main(() -> {
                Player p = player(w[1]);
                Inventory anvil = new Inventory(null, 3, "Repairing", InventoryType.ANVIL);
                ItemStack result = new ItemStack(Material.NAME_TAG);
                var meta = result.getItemMeta();
                meta.setDisplayName(rest);
                result.setItemMeta(meta);
                anvil.setItem(2, result);
                InventoryView view = p.openInventory(anvil);
                var event = new InventoryClickEvent(view, 2, ClickType.LEFT);
                server.getPluginManager().callEvent(event);
                ItemStack taken = anvil.getItem(2);
                System.out.println("> anvil " + (event.isCancelled() ? "cancelled" : taken.getItemMeta().getDisplayName()));
                p.closeInventory();
            });
            case "inv" -> main(() -> printInventory(player(w[1])));
            case "click" -> main(() -> {
                Player p = player(w[1]);
                String[] args = rest.split(" ");
                ClickType type = args.length > 1 ? ClickType.valueOf(args[1].toUpperCase()) : ClickType.LEFT;
                var event = new InventoryClickEvent(p.getOpenInventory(), Integer.parseInt(args[0]), type);
                server.getPluginManager().callEvent(event);
                if (event.isCancelled()) System.out.println("> click cancelled (handled by the menu)");
            });
            case "close" -> main(() -> player(w[1]).closeInventory());
            case "example" -> ExampleListener.allow = rest.isEmpty() ? null : rest.trim();
            case "api" -> main(() -> {
                try {
                    System.out.println("> " + ExampleListener.api(player(w[1]).getUniqueId(), rest));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            case "papi" -> main(() -> System.out.println("> " + PlaceholderExpansion.apply(player(w[1]), rest)));
            default -> main(() -> server.dispatchCommand(server.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line));
        }
        server.getScheduler().drain();
    }

    /** Fires the chat event on the async pool, as the server does, and broadcasts what is left. */
    private void chat(Player p, String text) throws Exception {
        var done = new java.util.concurrent.CountDownLatch(1);
        server.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                var event = new AsyncPlayerChatEvent(true, p, text, new LinkedHashSet<>(server.getOnlinePlayers()));
                server.getPluginManager().callEvent(event);
                // Prints the formatted line once and ignores the event's recipients, which the
                // server uses to decide which players receive it.
                if (!event.isCancelled()) server.print("[chat] " + String.format(event.getFormat(), p.getDisplayName(), event.getMessage()));
            } finally {
                done.countDown();
            }
        });
        done.await();
    }

    private void printInventory(Player p) {
        Inventory top = p.getOpenInventory().getTopInventory();
        System.out.println("> " + top.getTitle() + " (" + top.getSize() + " slots" + (top == p.getInventory() ? ", no menu open" : "") + ")");
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            if (item == null || item.getType() == Material.BLACK_STAINED_GLASS_PANE) continue;
            var meta = item.getItemMeta();
            String name = meta.hasDisplayName() ? meta.getDisplayName() : item.getType().name();
            var lore = meta.getLore();
            System.out.println("  " + i + ": " + org.bukkit.ChatColor.stripColor(name)
                    + (lore == null || lore.isEmpty() ? "" : "  | " + org.bukkit.ChatColor.stripColor(String.join(" / ", lore))));
        }
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online (type: join " + name + ")");
        return p;
    }

    private void main(Runnable job) throws Exception { server.getScheduler().runAndWait(job); }

    /** One line per log record, on standard output so it stays in order with the rest. */
    private static void logToStdout() {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        Handler out = new StreamHandler(System.out, new Formatter() {
            @Override
            public String format(LogRecord r) {
                String text = "[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + formatMessage(r) + System.lineSeparator();
                if (r.getThrown() != null) text += "  " + r.getThrown() + System.lineSeparator();
                return text;
            }
        }) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        };
        root.addHandler(out);
    }

    /** A plug-in that is only present (the PlaceholderAPI stand-in). */
    private record Stand(String name) implements Plugin {
        @Override public File getDataFolder() { return null; }
        /**
         * Returns null, so a caller that reads this plug-in's version or other plugin.yml values
         * fails here, unlike with a loaded plug-in.
         */
        @Override public PluginDescriptionFile getDescription() { return null; }
        @Override public Logger getLogger() { return Logger.getLogger(name); }
        @Override public InputStream getResource(String n) { return null; }
        @Override public Server getServer() { return Bukkit.getServer(); }
        @Override public String getName() { return name; }
        @Override public boolean isEnabled() { return true; }
    }

    private static final String HELP = String.join("\n",
            "  <command>                      run a console command, e.g. dcm reload",
            "  join|quit|op <name>            a player joins, leaves, becomes op",
            "  perm <name> <permission>       grant a permission",
            "  chat <name> <text>             the player chats",
            "  cmd <name> /<command ...>      the player runs a command",
            "  tab <name|console> dcm <args>  tab completions (end with a space for the next word)",
            "  sign <name> l1|l2|l3|l4        the player writes a sign",
            "  book <name> page1|page2        the player edits a book",
            "  anvil <name> <item name>       the player renames an item in an anvil",
            "  inv <name> / close <name>      show / close the open inventory",
            "  click <name> <slot> [left|right|shift_left|shift_right]",
            "  papi <name> <text with %placeholders%>",
            "  example allow <name>           the example add-on cancels moderation of that player",
            "  api <name> [message]           the public API's answers for the player",
            "  wait <seconds>                 pause (for piped input)",
            "  stop");
}
