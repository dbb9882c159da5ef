/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/** What a player sees: the top inventory (raw slots 0..size-1), then the player's own. */
public class InventoryView
{
    private final Player player;
    private final Inventory top;
    private final Inventory bottom;

    public InventoryView(Player player, Inventory top, Inventory bottom) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
    }

    public Player getPlayer() { return player; }
    public Inventory getTopInventory() { return top != null ? top : bottom; }
    public Inventory getBottomInventory() { return bottom; }
    public String getTitle() { return getTopInventory().getTitle(); }

    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        if (top != null && rawSlot < top.getSize()) return top;
        return rawSlot - topSize() < bottom.getSize() ? bottom : null;
    }

    public int convertSlot(int rawSlot) { return top != null && rawSlot < top.getSize() ? rawSlot : rawSlot - topSize(); }

    private int topSize() { return top == null ? 0 : top.getSize(); }
}
