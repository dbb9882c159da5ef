/*
 * On join, looks up the player's data by id and current name, and may schedule an update notice
 * for players with the update permission. On quit, drops that player's spam tracking and any
 * pending menu input.
 */
package io.github.zalmevia.darikchatmanager.listener;

import io.github.zalmevia.darikchatmanager.DarikChatManager;
import io.github.zalmevia.darikchatmanager.menu.ChatInput;
import io.github.zalmevia.darikchatmanager.util.Tasks;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Join and quit bookkeeping, plus the update notice. */
public final class PlayerListener implements Listener {

    private final DarikChatManager plugin;

    public PlayerListener(DarikChatManager plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The result is discarded; the call is made only for its effect on the data store.
        plugin.data().get(player.getUniqueId(), player.getName());

        if (plugin.updates() != null && plugin.updates().outdated()
                && player.hasPermission("dcm.command.update")) {
            // Waits 60 before notifying, then runs on the player's scheduler. It checks isOnline
            // again because the player may leave during the delay.
            Tasks.later(() -> Tasks.entity(player, () -> {
                if (player.isOnline()) plugin.updates().notify(player);
            }), 60L);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Both are keyed by UUID, so this drops the per-player state once the player leaves.
        plugin.spam().forget(event.getPlayer().getUniqueId());
        ChatInput.forget(event.getPlayer().getUniqueId());
    }
}
