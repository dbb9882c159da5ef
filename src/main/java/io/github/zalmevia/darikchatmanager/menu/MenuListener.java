/*
 * Routes inventory clicks to the Menu that holds the open top inventory. While a menu is on top,
 * every click is cancelled so no item moves, and a click on one of the menu's own slots runs that
 * slot's action. Drags that touch a menu slot are cancelled too. Closing and quitting need nothing
 * here: a Menu keeps no list of open views, ChatInput.ask closes the inventory itself and must
 * keep its pending answer, and PlayerListener already forgets that answer on quit.
 */
package io.github.zalmevia.darikchatmanager.menu;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

/** Makes the chest menus clickable and keeps their items in place. */
public final class MenuListener implements Listener
{
    @EventHandler
    public void onClick(InventoryClickEvent event)
    {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof Menu menu)) return;
        // Cancelled for the player's own inventory as well, so shift-clicks cannot push items in.
        event.setCancelled(true);
        // Raw slots below the top size belong to the menu; higher ones are the player's inventory.
        int slot = event.getRawSlot();
        if (slot >= 0 && slot < top.getSize()) menu.click(slot, event.getClick());
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event)
    {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof Menu)) return;
        for (int slot : event.getRawSlots())
        {
            if (slot < top.getSize())
            {
                event.setCancelled(true);
                return;
            }
        }
    }
}
