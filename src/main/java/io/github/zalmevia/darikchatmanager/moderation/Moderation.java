/*
 * Turns a filter outcome into its effects: feeding the spam tracker, notices to the player, stats
 * counters, a history entry, strikes on the configured ladder, a staff alert through Notifier and
 * a ChatLog line. after is the entry point for live chat and commands, and afterReview does the
 * same work without the spam tracker. strike picks a ladder step from the running strike count.
 * mute and unmute either dispatch configured console commands or keep the mute in PlayerData.
 * Player notices and kicks are wrapped in Tasks.entity and console commands in Tasks.sync.
 */
package io.github.zalmevia.darikchatmanager.moderation;

import io.github.zalmevia.darikchatmanager.DarikChatManager;
import io.github.zalmevia.darikchatmanager.config.Action;
import io.github.zalmevia.darikchatmanager.config.Messages;
import io.github.zalmevia.darikchatmanager.config.Settings;
import io.github.zalmevia.darikchatmanager.config.Step;
import io.github.zalmevia.darikchatmanager.data.PlayerData;
import io.github.zalmevia.darikchatmanager.data.Stats;
import io.github.zalmevia.darikchatmanager.filter.Outcome;
import io.github.zalmevia.darikchatmanager.filter.Source;
import io.github.zalmevia.darikchatmanager.util.Durations;
import io.github.zalmevia.darikchatmanager.util.Tasks;
import io.github.zalmevia.darikchatmanager.util.Text;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Applies a filter {@link Outcome}: notifies staff, records data, and hands out
 * consequences.
 *
 * <p>The recording and the consequence are different things. Every violation is
 * logged to the player's history; only whether it climbs the
 * {@link Settings#ladder punishment ladder} depends on the outcome.</p>
 */
public final class Moderation {

    private final DarikChatManager plugin;

    public Moderation(final DarikChatManager plugin) {
        this.plugin = plugin;
    }

    /** Feed the spam tracker for delivered chat and commands, then act on the outcome. */
    public void after(final Player player, final Outcome outcome) {
        // Only chat and command sources feed the spam tracker; the last argument of sent tells
        // chat apart from commands.
        final boolean talked = outcome.source == Source.CHAT
                || outcome.source == Source.COMMAND;
        // Blocked messages are not fed, so a cancelled message does not add to the spam history.
        if (!outcome.blocked() && talked) {
            plugin.spam().sent(player.getUniqueId(), outcome.message, outcome.source == Source.CHAT);
        }
        afterReview(player, outcome);
    }

    /** Record and act on an outcome without touching the spam tracker. */
    public void afterReview(final Player player, final Outcome outcome) {
        final Messages messages = plugin.messages();

        // NOTHING returns before any notice, counter, record or alert.
        if (outcome.action == Action.NOTHING) return;

        // Reason line for cancelled messages.
        if (outcome.blocked() && outcome.reason != null) {
            Tasks.entity(player, () -> messages.send(player, outcome.reason, outcome.reasonArgs));
        }

        // Mutes/locks are enforcement already applied, not violations, so they are
        // neither recorded nor struck again.
        if ("muted".equals(outcome.category) || "locked".equals(outcome.category)) {
            return;
        }

        // Spam only strikes; it is not recorded or reported to staff.
        if ("spam".equals(outcome.category)) {
            if (outcome.strike) strike(player, "spam");
            return;
        }

        final Stats stats = plugin.data().stats();
        // Watch-only findings are left out of the action counters, but the category count on the
        // next line still takes them; BLOCK counts as blocked, CENSOR as censored, and any other
        // action as notified.
        if (!outcome.watchOnly) stats.add(switch (outcome.action) {
            case BLOCK -> "blocked";
            case CENSOR -> "censored";
            default -> "notified";
        });
        stats.category(outcome.category);

        // Always record, so the player's history stays complete.
        final PlayerData record = plugin.data().get(player.getUniqueId(), player.getName());
        // The stored action is the action id, prefixed with "watch:" for watch-only findings.
        record.record(outcome.category, (outcome.watchOnly ? "watch:" : "") + outcome.action.id(), outcome.original);
        // Each change to a PlayerData record in this class is followed by this call to the data
        // store.
        plugin.data().changed();

        // Watch-only findings never climb the ladder.
        int strikes = 0;
        String step = "";
        if (outcome.strike && !outcome.watchOnly) {
            // strike returns {count, step text}, and these casts depend on that order.
            final Object[] taken = strike(player, outcome.category);
            strikes = (int) taken[0];
            step = (String) taken[1];
        }

        // Tell the player their message was censored.
        if (outcome.action == Action.CENSOR && !outcome.watchOnly) {
            Tasks.entity(player, () -> messages.send(player, "player.censored"));
        }

        // strikes stays 0 and step stays empty when no strike was taken; the notifier then leaves
        // out the strike details.
        plugin.notifier().alert(player, outcome, strikes, step);

        final Settings settings = plugin.settings();
        // Builds "<name> (<source>) <category> [watch:]<action>[ strike N step]: <text>", then
        // adds the rewritten text, the AI verdict and the detail only when present; passing
        // logDays means a value of 0 or less writes nothing.
        plugin.chatLog().write(player.getName() + " (" + outcome.source.id() + ") "
                        + outcome.category + " " + (outcome.watchOnly ? "watch:" : "") + outcome.action.id()
                        + (strikes > 0 ? " strike " + strikes + " " + step : "")
                        + ": " + Text.strip(outcome.original)
                        + (outcome.changed() ? "  =>  " + Text.strip(outcome.message) : "")
                        + (outcome.ai != null ? "  [AI " + outcome.ai + "]" : "")
                        + (outcome.detail.isEmpty() ? "" : "  [" + outcome.detail + "]"),
                settings.logDays);
    }

    /** Record a strike and run the matching step. Returns {count, step description}. */
    public Object[] strike(final Player player, final String category) {
        final Settings settings = plugin.settings();
        final Messages messages = plugin.messages();

        final PlayerData data = plugin.data().get(player.getUniqueId(), player.getName());
        // addStrike is given forgetAfterMillis and returns the resulting count, which selects the
        // ladder step below.
        final int count = data.addStrike(settings.forgetAfterMillis);
        plugin.data().changed();
        plugin.data().stats().add("strikes");

        // With an empty ladder the strike is still counted and saved, but nothing else happens.
        if (settings.ladder.isEmpty()) return new Object[]{count, ""};

        // Past the last step, the player stays on the harshest step.
        final Step step = settings.ladder.get(Math.min(count, settings.ladder.size()) - 1);
        final String categoryName = plugin.notifier().categoryName(category);

        switch (step.type) {
            case WARN -> Tasks.entity(player, () -> messages.send(
                    player, "player.warned", "strikes", count, "category", categoryName));
            case MUTE -> {
                // A duration of Long.MAX_VALUE is a permanent mute and picks the forever message
                // below.
                mute(player.getUniqueId(), player.getName(), step.duration, categoryName);
                Tasks.entity(player, () -> messages.send(player,
                        step.duration == Long.MAX_VALUE ? "player.muted_now_forever"
                                : "player.muted_now",
                        "time", Durations.describe(step.duration), "reason", categoryName));
            }
            case KICK -> Tasks.entity(player, () -> player.kickPlayer(
                    messages.get("player.kicked", "category", categoryName)));
            case COMMANDS -> {
                // Punishment commands are dispatched from the console.
                Tasks.sync(() -> {
                    for (final String command : step.commands) {
                        // {category} gets the raw category key, not the display name used in
                        // player messages.
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command
                                .replace("{player}", player.getName())
                                .replace("{category}", category)
                                .replace("{strikes}", String.valueOf(count)));
                    }
                });
            }
            default -> { /* other steps carry no per-player consequence */ }
        }
        // The step description is built from the messages so alerts and the log can show it.
        return new Object[]{count, step.describe(plugin.messages())};
    }

    /**
     * When muteCommand is set, the mute is handed entirely to that console command and nothing is
     * stored locally; otherwise the record gets an absolute end time in epoch milliseconds.
     */
    public void mute(final UUID uuid, final String name, final long millis, final String reason) {
        final Settings settings = plugin.settings();
        plugin.data().stats().add("mutes");
        if (!settings.muteCommand.isEmpty()) {
            // A permanent mute fills {time} with nothing, and trim removes the whitespace this
            // leaves at the end of the command.
            final String time = millis == Long.MAX_VALUE ? "" : Durations.describe(millis).replace(" ", "");
            final String command = settings.muteCommand
                    .replace("{player}", name)
                    .replace("{time}", time)
                    .replace("{reason}", reason)
                    .trim();
            Tasks.sync(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
            return;
        }
        final PlayerData data = plugin.data().get(uuid, name);
        // Long.MAX_VALUE is stored unchanged, because adding it to the clock would overflow.
        data.mutedUntil = millis == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + millis;
        data.muteReason = reason;
        plugin.data().changed();
    }

    /**
     * Runs any configured unmute command first, then clears a local mute if there is one; returns
     * true if either happened.
     */
    public boolean unmute(final UUID uuid, final String name) {
        final Settings settings = plugin.settings();
        if (!settings.unmuteCommand.isEmpty()) {
            final String command = settings.unmuteCommand.replace("{player}", name);
            Tasks.sync(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
        }
        final PlayerData data = plugin.data().find(uuid);
        // With no local record or no active mute, the result only shows whether a command was
        // sent.
        if (data == null || !data.muted()) return !settings.unmuteCommand.isEmpty();
        data.mutedUntil = 0L;
        data.muteReason = "";
        plugin.data().changed();
        return true;
    }

    /**
     * Clears strikes through PlayerData and saves the change; mute state is left as it is.
     */
    public void forgive(final UUID uuid, final String name) {
        final PlayerData data = plugin.data().get(uuid, name);
        data.clearStrikes();
        plugin.data().changed();
    }
}
