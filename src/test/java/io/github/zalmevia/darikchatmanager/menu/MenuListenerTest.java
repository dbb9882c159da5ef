/*
 * Checks that MenuListener cancels clicks while a menu is on top and hands only clicks on the
 * menu's own slots to the menu, using the stand-in's players and inventories.
 */
package io.github.zalmevia.darikchatmanager.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryView;
import org.junit.jupiter.api.Test;

class MenuListenerTest
{
    private final Player player = new Player(new Server(new File("target")), "Ann", UUID.randomUUID());
    private final List<String> clicks = new ArrayList<>();
    private final Menu menu = new Menu(player, 27, "Test")
    {
        @Override
        protected void build()
        {
            for (int slot = 0; slot < 27; slot++)
            {
                int s = slot;
                set(slot, null, click -> clicks.add(s + " " + click));
            }
        }
    };

    private InventoryClickEvent click(int rawSlot)
    {
        menu.redraw();
        InventoryClickEvent event = new InventoryClickEvent(
                new InventoryView(player, menu.getInventory(), player.getInventory()), rawSlot, ClickType.RIGHT);
        new MenuListener().onClick(event);
        return event;
    }

    @Test
    void clickInMenuIsCancelledAndRouted()
    {
        assertTrue(click(4).isCancelled());
        assertEquals(List.of("4 RIGHT"), clicks);
    }

    @Test
    void clickInOwnInventoryIsNotRouted()
    {
        // raw slot 27 is the first slot of the player's inventory under a 27-slot menu
        assertTrue(click(27).isCancelled());
        assertEquals(List.of(), clicks);
    }
}
