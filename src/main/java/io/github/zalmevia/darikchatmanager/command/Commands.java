/*
 * The /dcm command and its tab completion. onCommand reads the subcommand, checks dcm.command.<sub>
 * (or dcm.admin), checks the arguments and hands the work to Actions or opens a menu; it makes no
 * change of its own. A missing argument shows that subcommand's usage line, an unknown one the
 * whole help list. Menus need a player. Tab completion offers the subcommands the sender may use,
 * then online names, chat jobs, categories, tiers, providers or suggestion ids as fits.
 */
package io.github.zalmevia.darikchatmanager.command;

import io.github.zalmevia.darikchatmanager.DarikChatManager;
import io.github.zalmevia.darikchatmanager.config.ConfigProblem;
import io.github.zalmevia.darikchatmanager.config.Messages;
import io.github.zalmevia.darikchatmanager.data.Suggestions;
import io.github.zalmevia.darikchatmanager.menu.ChatMenu;
import io.github.zalmevia.darikchatmanager.menu.MainMenu;
import io.github.zalmevia.darikchatmanager.menu.PlayerMenu;
import io.github.zalmevia.darikchatmanager.menu.SuggestionsMenu;
import io.github.zalmevia.darikchatmanager.util.Durations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Reads /dcm and passes each subcommand to Actions or a menu.
 */
public final class Commands implements CommandExecutor, TabCompleter
{
    /** Every subcommand, in help order; each needs dcm.command.<name> or dcm.admin. */
    static final List<String> SUBS = List.of("menu", "player", "mute", "unmute", "forgive", "chat",
            "test", "testai", "models", "aistatus", "resume", "add", "allow", "remove",
            "suggestions", "approve", "reject", "reload");
    /** What /dcm chat does besides opening the chat menu; all under dcm.command.chat, as in ChatMenu. */
    private static final List<String> CHAT = List.of("clear", "lock", "unlock", "slow");
    private static final List<String> TIERS = List.of("words", "context");
    /** Only offered by tab completion; any duration Durations reads is taken. */
    private static final List<String> TIMES = List.of("5m", "30m", "2h", "1d", "perm");

    private final DarikChatManager plugin;

    public Commands(DarikChatManager plugin)
    {
        this.plugin = plugin;
    }

    // ---- running -----------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        Messages m = plugin.messages();
        // A bare /dcm opens the dashboard for a player and lists the help for the console.
        String sub = args.length == 0
                ? (sender instanceof Player ? "menu" : "help")
                : args[0].toLowerCase(Locale.ROOT);
        if (!SUBS.contains(sub)) {
            help(sender, m);
            return true;
        }
        if (!allowed(sender, sub)) {
            m.send(sender, "no_permission");
            return true;
        }
        // Each case returns false when an argument is missing, which shows its usage line.
        if (!run(sender, m, sub, args)) m.send(sender, "usage." + sub);
        return true;
    }

    private boolean run(CommandSender sender, Messages m, String sub, String[] args)
    {
        switch (sub) {
            case "menu" -> {
                Player viewer = viewer(sender, m);
                if (viewer != null) new MainMenu(viewer).open();
            }
            case "player" -> {
                if (args.length < 2) return false;
                Player viewer = viewer(sender, m);
                Actions.Target target = viewer == null ? null : target(sender, m, args[1]);
                if (target != null) new PlayerMenu(viewer, target.uuid, target.name, 0).open();
            }
            case "mute" -> {
                if (args.length < 3) return false;
                Actions.Target target = target(sender, m, args[1]);
                if (target == null) return true;
                long millis = Durations.parse(args[2]);
                // As in PlayerMenu, zero and unreadable durations are refused.
                if (millis <= 0) {
                    m.send(sender, "bad_time", "time", args[2]);
                    return true;
                }
                Actions.mute(sender, target, millis, join(args, 3));
            }
            case "unmute", "forgive" -> {
                if (args.length < 2) return false;
                Actions.Target target = target(sender, m, args[1]);
                if (target == null) return true;
                if (sub.equals("unmute")) Actions.unmute(sender, target);
                else Actions.forgive(sender, target);
            }
            case "chat" -> {
                return chat(sender, m, args);
            }
            case "test" -> {
                if (args.length < 2) return false;
                Actions.test(sender, join(args, 1));
            }
            case "testai" -> Actions.testAi(sender, args.length > 1 ? args[1] : null);
            case "models" -> {
                if (args.length < 2) return false;
                Actions.models(sender, args[1]);
            }
            case "aistatus" -> Actions.aiStatus(sender);
            case "resume" -> Actions.resume(sender, args.length > 1 ? args[1] : null);
            case "add" -> {
                if (args.length < 4 || !TIERS.contains(args[2].toLowerCase(Locale.ROOT))) return false;
                String category = args[1].toLowerCase(Locale.ROOT);
                if (plugin.settings().category(category) == null) {
                    m.send(sender, "unknown_category", "category", args[1],
                            "categories", String.join(", ", plugin.settings().categoryIds()));
                    return true;
                }
                Actions.addWord(sender, category, args[2].toLowerCase(Locale.ROOT), join(args, 3));
            }
            case "allow" -> {
                if (args.length < 2) return false;
                Actions.allowWord(sender, join(args, 1));
            }
            case "remove" -> {
                if (args.length < 2) return false;
                Actions.removeWord(sender, join(args, 1));
            }
            case "suggestions" -> {
                Player viewer = viewer(sender, m);
                // The typed page counts from 1; anything unreadable opens the first page.
                if (viewer != null) new SuggestionsMenu(viewer, args.length > 1 ? number(args[1]) - 1 : 0).open();
            }
            case "approve", "reject" -> {
                if (args.length < 2) return false;
                // The tier only matters for a word to add; as in SuggestionsMenu it defaults to words.
                String tier = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "words";
                if (!TIERS.contains(tier)) return false;
                Suggestions.Suggestion suggestion = plugin.data().suggestions().get(args[1].toLowerCase(Locale.ROOT));
                if (suggestion == null) {
                    m.send(sender, "suggestions.not_found", "id", args[1]);
                } else if (sub.equals("approve")) {
                    Actions.approve(sender, suggestion, tier);
                } else {
                    Actions.reject(sender, suggestion);
                }
            }
            case "reload" -> {
                List<ConfigProblem> problems = plugin.reload();
                plugin.report(sender, problems);
                // The reload may have changed the language, so the messages are fetched again.
                if (!ConfigProblem.hasErrors(problems)) {
                    plugin.messages().send(sender, "reloaded", "words", plugin.words().size());
                }
            }
        }
        return true;
    }

    /** /dcm chat opens the chat menu; with a job it clears, locks, unlocks or slows the chat. */
    private boolean chat(CommandSender sender, Messages m, String[] args)
    {
        if (args.length < 2) {
            Player viewer = viewer(sender, m);
            if (viewer != null) new ChatMenu(viewer).open();
            return true;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "clear" -> Actions.clearChat(sender);
            case "lock" -> Actions.lockChat(sender, true);
            case "unlock" -> Actions.lockChat(sender, false);
            case "slow" -> {
                if (args.length < 3) return false;
                // Read as a duration, so "5", "5s" and "1m" all work; 0 turns slow mode off.
                long millis = Durations.parse(args[2]);
                if (millis < 0 || millis == Durations.FOREVER) {
                    m.send(sender, "bad_time", "time", args[2]);
                    return true;
                }
                Actions.slowChat(sender, (int) (millis / 1000));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    // ---- tab completion ----------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args)
    {
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            for (String sub : SUBS) {
                if (allowed(sender, sub)) options.add(sub);
            }
            options.add("help");
        } else if (args.length > 1 && allowed(sender, args[0].toLowerCase(Locale.ROOT))) {
            options.addAll(choices(args[0].toLowerCase(Locale.ROOT), args));
        }
        // Only what starts with the part already typed, ignoring case.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }

    /** What fits the argument being typed: args.length 2 is the one after the subcommand. */
    private List<String> choices(String sub, String[] args)
    {
        if (args.length == 2) {
            switch (sub) {
                case "player", "mute", "unmute", "forgive" -> {
                    List<String> names = new ArrayList<>();
                    for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
                    return names;
                }
                case "chat" -> {
                    return CHAT;
                }
                case "add" -> {
                    return plugin.settings().categoryIds();
                }
                case "testai", "models", "resume" -> {
                    return new ArrayList<>(plugin.aiSettings().providers.keySet());
                }
                case "approve", "reject" -> {
                    List<String> ids = new ArrayList<>();
                    for (Suggestions.Suggestion s : plugin.data().suggestions().pending()) ids.add(s.id());
                    return ids;
                }
                default -> {
                    return List.of();
                }
            }
        }
        if (args.length == 3) {
            if (sub.equals("mute")) return TIMES;
            if (sub.equals("add") || sub.equals("approve")) return TIERS;
        }
        return List.of();
    }

    // ---- helpers -----------------------------------------------------------

    /** dcm.admin allows every subcommand. */
    private static boolean allowed(CommandSender sender, String sub)
    {
        return sender.hasPermission("dcm.admin") || sender.hasPermission("dcm.command." + sub);
    }

    /** The help line, then the usage of each subcommand the sender may use. */
    private static void help(CommandSender sender, Messages m)
    {
        m.send(sender, "help");
        for (String sub : SUBS) {
            if (allowed(sender, sub)) m.send(sender, "usage." + sub);
        }
    }

    /** The sender as a player for a menu; null, after saying so, for the console. */
    private static Player viewer(CommandSender sender, Messages m)
    {
        if (sender instanceof Player player) return player;
        m.send(sender, "only_players");
        return null;
    }

    /** The player a name refers to; null, after saying so, when nobody goes by it. */
    private static Actions.Target target(CommandSender sender, Messages m, String name)
    {
        Actions.Target target = Actions.target(name);
        if (target == null) m.send(sender, "unknown_player", "player", name);
        return target;
    }

    /** The arguments from index from on, joined by spaces; empty when there are none. */
    private static String join(String[] args, int from)
    {
        return from >= args.length ? "" : String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    /** A typed whole number, or 0 when it is not one. */
    private static int number(String text)
    {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
