/*
 * Builds a staff alert for one outcome: a summary line, a multi-line hover tooltip and a click
 * that runs /dcm player for the offender. Depending on settings, it sends the alert to online
 * players holding dcm.staff, the console log and a Discord webhook. All wording comes from
 * Messages keys. staff broadcasts a plain message, and categoryName turns category keys into
 * display names for this class and Moderation.
 */
package io.github.zalmevia.darikchatmanager.moderation;

import io.github.zalmevia.darikchatmanager.DarikChatManager;
import io.github.zalmevia.darikchatmanager.config.Messages;
import io.github.zalmevia.darikchatmanager.config.Settings;
import io.github.zalmevia.darikchatmanager.data.PlayerData;
import io.github.zalmevia.darikchatmanager.filter.Outcome;
import io.github.zalmevia.darikchatmanager.util.Clickable;
import io.github.zalmevia.darikchatmanager.util.Text;
import io.github.zalmevia.darikchatmanager.words.Match;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Tells staff about flagged messages — with a hover tooltip and a click to open the
 * case, and optionally to Discord and the console.
 *
 * <p>The tooltip carries the source, the matched words with their categories, the
 * AI verdict with its reasoning, the rewritten text, the strike state, and any extra
 * detail — and clicking the alert runs {@code /dcm player <name>}.</p>
 */
public final class Notifier {

    private final DarikChatManager plugin;

    public Notifier(final DarikChatManager plugin) {
        this.plugin = plugin;
    }

    public void alert(final Player player, final Outcome outcome, final int strikes, final String step) {
        final Messages m = plugin.messages();
        final Settings settings = plugin.settings();
        final String category = categoryName(outcome.category);
        // Watch-only outcomes use the alert.would_ key prefix and others use alert.did_, followed
        // by the action id.
        final String action = m.raw((outcome.watchOnly ? "alert.would_" : "alert.did_") + outcome.action.id());

        final String main = m.get("alert.line",
                "player", player.getName(),
                "category", category,
                "action", action,
                "message", Text.shorten(Text.strip(outcome.original), 90));

        // ----- tooltip detail -----
        final List<String> tip = new ArrayList<>();
        tip.add(m.get("alert.hover_source", "source", m.raw("source." + outcome.source.id())));

        if (!outcome.matches.isEmpty()) {
            // LinkedHashSet drops repeated word and category entries while keeping the order of
            // the matches.
            final Set<String> words = new LinkedHashSet<>();
            final String context = m.raw("alert.context_word");
            for (Match match : outcome.matches) {
                // The context tag is added only to CONTEXT-tier matches, and only when the
                // alert.context_word text is non-empty, so blanking that text hides the tag.
                final boolean isContext = match.tier.name().equals("CONTEXT") && !context.isEmpty();
                // §8 turns the category text dark grey and §f switches back to white for the next
                // word.
                words.add(match.found + " §8(" + categoryName(match.category())
                        + (isContext ? ", " + context : "") + ")§f");
            }
            tip.add(m.get("alert.hover_words", "words", String.join("§7, §f", words)));
        }

        if (outcome.ai != null) {
            if (outcome.ai.answered()) {
                // The time shows "cache" for a cached verdict and otherwise milliseconds; an empty
                // reason is shown as "-".
                tip.add(m.get(outcome.ai.flagged() ? "alert.hover_ai_flagged" : "alert.hover_ai_clean",
                        "provider", outcome.ai.provider,
                        "reason", outcome.ai.reason.isEmpty() ? "-" : outcome.ai.reason,
                        "time", outcome.ai.cached ? "cache" : outcome.ai.millis + "ms"));
            } else {
                // When the AI gave no answer, only its reason for that is shown.
                tip.add(m.get("alert.hover_ai_none", "reason", outcome.ai.reason));
            }
        }

        if (outcome.changed()) {
            tip.add(m.get("alert.hover_result", "message", Text.shorten(outcome.message, 120)));
        }
        if (!outcome.detail.isEmpty()) {
            tip.add(m.get("alert.hover_detail", "detail", outcome.detail));
        }
        if (strikes > 0) {
            tip.add(m.get("alert.hover_strike", "strikes", strikes, "step", step.isEmpty() ? "-" : step));
        }
        if (outcome.watchOnly) {
            tip.add(m.get("alert.hover_watch"));
        }
        // The blank spacer and the click hint must stay the last two entries, because the console
        // line below drops exactly two.
        tip.add("");
        tip.add(m.get("alert.hover_click"));

        final String hover = String.join("\n", tip);
        final String command = "/dcm player " + player.getName();

        // ----- deliver -----
        if (settings.notifyStaff) {
            for (Player staff : Bukkit.getOnlinePlayers()) {
                if (staff.hasPermission("dcm.staff")) {
                    final PlayerData staffData = plugin.data().find(staff.getUniqueId());
                    // Staff without a stored record get alerts; only alertsOff set on a record
                    // turns them off.
                    if (staffData == null || !staffData.alertsOff) {
                        Clickable.send(staff, main, hover, command, false);
                    }
                }
            }
        }
        if (settings.notifyConsole) {
            // The console line leaves out the blank line and the click hint.
            plugin.getLogger().info(Text.strip(main + " | " + String.join(" | ",
                    tip.subList(0, Math.max(0, tip.size() - 2)))));
        }
        final String webhook = settings.discordWebhook;
        if (!webhook.isEmpty()) {
            // A zero-width space after each @ in the player's text stops Discord from reading it
            // as a mention; the AI and strike lines are added only when there was an AI answer or
            // a strike.
            Discord.send(webhook, "**" + player.getName() + "** · " + category + " · " + action
                    + "\n> " + Text.strip(outcome.original).replace("@", "@\u200B")
                    + (outcome.ai != null && outcome.ai.answered() ? "\nAI: " + Text.strip(outcome.ai.toString()) : "")
                    + (strikes > 0 ? "\nStrike " + strikes + (step.isEmpty() ? "" : " → " + step) : ""));
        }
    }

    /** Send a message to all online staff and the console. */
    public void staff(final String key, final Object... args) {
        // Unlike alert, this ignores notifyStaff, notifyConsole and alertsOff: every online player
        // with dcm.staff and the console receive it.
        final String message = plugin.messages().get(key, args);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("dcm.staff")) {
                player.sendMessage(message);
            }
        }
        plugin.getLogger().info(Text.strip(message));
    }

    public String categoryName(final String category) {
        if (category == null) return "-";
        final Messages m = plugin.messages();
        // A category with no category.<key> message falls back to its raw key, and null becomes
        // "-"; without a category.spam entry, "spam" is shown as is.
        return m.has("category." + category) ? m.raw("category." + category) : category;
    }
}
