/*
 * Handles async chat in two passes on the same event. At LOWEST priority, text that a menu is
 * waiting for is consumed and the event cancelled. At LOW, the remaining chat goes through the
 * filter, and the Outcome cancels or rewrites the message before moderation follow-up runs.
 * Because ignoreCancelled is true, chat cancelled as menu input never reaches the filter.
 */
package io.github.zalmevia.darikchatmanager.listener;

import io.github.zalmevia.darikchatmanager.DarikChatManager;
import io.github.zalmevia.darikchatmanager.filter.Outcome;
import io.github.zalmevia.darikchatmanager.filter.Source;
import io.github.zalmevia.darikchatmanager.menu.ChatInput;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/** Plain chat, and chat typed as menu input. */
public final class ChatListener implements Listener {

    private final DarikChatManager plugin;

    public ChatListener(DarikChatManager plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMenuInput(AsyncPlayerChatEvent event) {
        if (ChatInput.handle(event.getPlayer(), event.getMessage())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // Chat is still filtered when chat checking is off but chat is locked, so the lock is
        // applied through the filter.
        if (!plugin.settings().checkChat && !plugin.chatState().locked()) return;
        // Tells the filter whether the event is running off the main thread.
        Outcome outcome = plugin.filter().check(event.getPlayer(), Source.CHAT, event.getMessage(), event.isAsynchronous());
        if (outcome.blocked()) {
            event.setCancelled(true);
        } else if (outcome.changed()) {
            event.setMessage(outcome.message);
        }
        // Runs for every outcome, including NOTHING and watch-only ones.
        plugin.moderation().after(event.getPlayer(), outcome);
    }
}
