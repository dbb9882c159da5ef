/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends CancellableEvent
{
    private final Player player;
    private final boolean signing;
    private BookMeta meta;

    /**
     * Keeps only the new meta; Bukkit's event also keeps slot and previous meta.
     */
    public PlayerEditBookEvent(Player player, BookMeta meta, boolean signing) {
        super(false);
        this.player = player;
        this.meta = meta;
        this.signing = signing;
    }

    public Player getPlayer() { return player; }
    public BookMeta getNewBookMeta() { return meta.clone(); }
    public void setNewBookMeta(BookMeta meta) { this.meta = meta.clone(); }
    public boolean isSigning() { return signing; }
}
