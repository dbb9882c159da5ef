/*
 * Filters the free text in configured commands. s.commands maps a command label to how many
 * leading arguments to skip; the arguments after those are joined and checked as COMMAND text. If
 * the AI must be waited for and the word list already matched, the command is cancelled and
 * checked on a worker thread. It is then resent on the player's thread with the filtered text. The
 * passing set lets that resent command through without a second check.
 */
package io.github.zalmevia.darikchatmanager.listener;

import io.github.zalmevia.darikchatmanager.DarikChatManager;
import io.github.zalmevia.darikchatmanager.config.Settings;
import io.github.zalmevia.darikchatmanager.data.PlayerData;
import io.github.zalmevia.darikchatmanager.filter.Outcome;
import io.github.zalmevia.darikchatmanager.filter.Source;
import io.github.zalmevia.darikchatmanager.text.Normalizer;
import io.github.zalmevia.darikchatmanager.util.Tasks;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/** Configured commands whose arguments carry player text. */
public final class CommandListener implements Listener {

    private final DarikChatManager plugin;
    /** Players whose command is being resent after a verdict, so it is watched only once. */
    private final Set<UUID> passing = ConcurrentHashMap.newKeySet();

    public CommandListener(DarikChatManager plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // remove both tests and clears the mark, so only one command per resend skips the check.
        if (passing.remove(player.getUniqueId())) return;

        Settings s = plugin.settings();
        String full = event.getMessage();
        // Two characters or fewer than that means nothing follows the slash.
        if (full.length() < 2) return;
        // Limit -1 keeps empty strings, so spacing inside the text survives the rejoin. For
        // example, "/msg bob hi  there" splits into [msg, bob, hi, "", there], and with skip 1 the
        // text rebuilds as "hi  there".
        String[] parts = full.substring(1).split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        // A namespaced label such as "plugin:msg" is looked up as "msg".
        if (label.contains(":")) label = label.substring(label.indexOf(':') + 1);

        Integer skip = s.commands.get(label);
        if (skip == null) return;
        if (player.hasPermission("dcm.bypass")) return;

        PlayerData data = plugin.data().get(player.getUniqueId(), player.getName());
        // With command checking off, a muted player's commands are still checked, so a mute cannot
        // be dodged through them.
        if (!s.checkCommands && !data.muted()) return;

        // The argument where the free text starts, and the command as a whole either side of it.
        int start = 1 + skip;
        // For example, with skip 1, "/msg bob" gives parts [msg, bob] and start 2, so there is no
        // free text.
        if (parts.length <= start) {
            // Nothing but options that are not player text; still obey a mute.
            if (data.muted()) {
                // Checks empty text, so only the mute can produce a block here.
                Outcome outcome = plugin.filter().check(player, Source.COMMAND, "", false);
                if (outcome.blocked()) {
                    event.setCancelled(true);
                    plugin.moderation().after(player, outcome);
                }
            }
            return;
        }

        StringBuilder head = new StringBuilder(parts[0]);
        // head holds the label and the skipped arguments, without the slash, e.g. "msg bob".
        for (int i = 1; i < start; i++) head.append(' ').append(parts[i]);

        StringBuilder text = new StringBuilder();
        for (int i = start; i < parts.length; i++) {
            if (i > start) text.append(' ');
            text.append(parts[i]);
        }
        String message = text.toString();
        // Whitespace-only text is let through unchecked.
        if (message.trim().isEmpty()) return;

        // Waits for the AI only when the word list already has a hit in the normalized text.
        // Otherwise the check runs inline with async false.
        boolean needsAi = plugin.ai().usable()
                && plugin.aiSettings().waitForAnswer
                && !data.muted()
                && !plugin.words().find(Normalizer.normalize(message), s::isEnabled).isEmpty();

        if (!needsAi) {
            Outcome outcome = plugin.filter().check(player, Source.COMMAND, message, false);
            apply(event, head.toString(), outcome);
            plugin.moderation().after(player, outcome);
            return;
        }

        // The word list found something and the AI is to be waited for, which may be slow.
        // Hold the command back, then resend it or not.
        event.setCancelled(true);
        String command = head.toString();
        // The check runs on a worker with async true, so the verdict may arrive after the original
        // event is long finished.
        Tasks.workers().execute(() -> {
            Outcome outcome = plugin.filter().check(player, Source.COMMAND, message, true);
            Tasks.entity(player, () -> {
                // A blocked outcome, or a player who has left, means the command is dropped.
                if (!outcome.blocked() && player.isOnline()) {
                    // Marked before performCommand, so onCommand returns at once if it is called
                    // for the resent command. The finally block clears the mark even if the
                    // command throws.
                    passing.add(player.getUniqueId());
                    try {
                        player.performCommand(command + " " + outcome.message);
                    } finally {
                        passing.remove(player.getUniqueId());
                    }
                }
                plugin.moderation().after(player, outcome);
            });
        });
    }

    private static void apply(PlayerCommandPreprocessEvent event, String head, Outcome outcome) {
        if (outcome.blocked()) {
            event.setCancelled(true);
        } else if (outcome.changed()) {
            // Rebuilds the whole command from the slash, the head and the rewritten text.
            event.setMessage("/" + head + " " + outcome.message);
        }
    }
}
