/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryView;

/** A player: name, UUID, op flag, granted permissions, the open inventory and received messages. */
public class Player implements CommandSender, OfflinePlayer
{
    private final Server server;
    private final String name;
    private final UUID id;
    private final Set<String> grants = Collections.synchronizedSet(new HashSet<>());
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Inventory own = new Inventory(null, 36, "Inventory", InventoryType.PLAYER);
    private volatile boolean op;
    private volatile InventoryView view;

    public Player(Server server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    public String getDisplayName() { return name; }
    @Override public boolean isOnline() { return name != null && server.getPlayer(id) == this; }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public Set<String> grants() { return grants; }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(op, grants, permission); }

    @Override
    public void sendMessage(String message) {
        received.add(message);
        server.print("[to " + name + "] " + message);
    }

    /** Every message this player got, oldest first. */
    public List<String> received() { return received; }

    public Spigot spigot() { return new Spigot(); }

    public boolean performCommand(String line) { return server.dispatchCommand(this, line); }

    /**
     * Fires no PlayerKickEvent, which Bukkit raises first and lets listeners cancel, and the quit
     * message that listeners set is never broadcast.
     */
    public void kickPlayer(String reason) {
        server.print("[kick " + name + "] " + reason);
        closeInventory();
        Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(this, name + " left the game"));
        server.leave(this);
    }

    public Inventory getInventory() { return own; }
    /**
     * With nothing open, this builds a fresh view whose top falls back to the player's own 36-slot
     * inventory, where Bukkit gives the player's crafting view.
     */
    public InventoryView getOpenInventory() { return view != null ? view : new InventoryView(this, null, own); }

    /**
     * Fires no InventoryOpenEvent, so no listener can cancel the open as it can on Bukkit.
     */
    public InventoryView openInventory(Inventory inventory) {
        if (view != null) closeInventory();
        view = new InventoryView(this, inventory, own);
        return view;
    }

    public void closeInventory() {
        InventoryView was = view;
        if (was == null) return;
        view = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(was));
    }

    /** Chat components: printed as plain text with their click and hover actions after it. */
    public class Spigot
    {
        public void sendMessage(BaseComponent... components) {
            var text = new StringBuilder();
            var actions = new StringBuilder();
            for (BaseComponent c : components) describe(c, text, actions);
            received.add(text.toString());
            server.print("[to " + name + "] " + text + actions);
        }

        private void describe(BaseComponent c, StringBuilder text, StringBuilder actions) {
            text.append(c.toLegacyText());
            ClickEvent click = c.getClickEvent();
            if (click != null) actions.append(" [click: ").append(click.getAction()).append(' ').append(click.getValue()).append(']');
            HoverEvent hover = c.getHoverEvent();
            if (hover != null) {
                var hoverText = new StringBuilder();
                for (var content : hover.getContents()) {
                    if (content instanceof net.md_5.bungee.api.chat.hover.content.Text t && t.getValue() instanceof BaseComponent[] parts) {
                        for (BaseComponent part : parts) hoverText.append(part.toPlainText());
                    } else if (content instanceof net.md_5.bungee.api.chat.hover.content.Text t) {
                        hoverText.append(t.getValue());
                    }
                }
                actions.append(" [hover: ").append(hoverText).append(']');
            }
            if (c.getExtra() != null) {
                // The extras' own text is in toLegacyText already: only their actions are added.
                for (BaseComponent extra : c.getExtra()) describe(extra, new StringBuilder(), actions);
            }
        }
    }
}
