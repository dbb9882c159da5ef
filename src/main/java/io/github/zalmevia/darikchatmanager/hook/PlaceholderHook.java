/*
 * A PlaceholderAPI expansion under the identifier "darikchatmanager" that answers placeholders
 * about the chat lock and each player's strikes, offenses and mute. Returning true from persist()
 * keeps it registered across PlaceholderAPI reloads. onRequest reads the live plugin state on
 * every request.
 */
package io.github.zalmevia.darikchatmanager.hook;

import io.github.zalmevia.darikchatmanager.DarikChatManager;
import io.github.zalmevia.darikchatmanager.data.PlayerData;
import io.github.zalmevia.darikchatmanager.util.Durations;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** Exposes moderation state to other plugins. */
public final class PlaceholderHook extends PlaceholderExpansion {

    private final DarikChatManager plugin;

    public PlaceholderHook(DarikChatManager plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "darikchatmanager";
    }

    @Override
    public String getAuthor() {
        return "examplemaker";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Checked before the player null test, so chat_locked resolves even without a player.
        if (params.equalsIgnoreCase("chat_locked")) {
            return plugin.chatState().locked() ? "yes" : "no";
        }
        if (player == null) return "";
        // find may return null. A player with no data reads as 0 strikes, 0 offenses and not
        // muted.
        PlayerData data = plugin.data().find(player.getUniqueId());
        return switch (params.toLowerCase()) {
            // Passes the configured forget window to strikes(), so the count depends on
            // forgetAfterMillis.
            case "strikes" -> String.valueOf(data == null ? 0 : data.strikes(plugin.settings().forgetAfterMillis));
            case "offenses" -> String.valueOf(data == null ? 0 : data.offenses);
            case "muted" -> data != null && data.muted() ? "yes" : "no";
            case "mute_left" -> data != null && data.muted() ? Durations.describe(data.muteLeft()) : "";
            // null marks the placeholder as unknown to PlaceholderAPI, unlike the "" returned for
            // a known one that has no value.
            default -> null;
        };
    }
}
