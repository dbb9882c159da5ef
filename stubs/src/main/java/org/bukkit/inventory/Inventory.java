/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** Slots of items, with the holder and title it was made with. */
public class Inventory
{
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;
    private final InventoryType type;

    public Inventory(InventoryHolder holder, int size, String title) { this(holder, size, title, InventoryType.CHEST); }

    public Inventory(InventoryHolder holder, int size, String title, InventoryType type) {
        if (type == InventoryType.CHEST && (size <= 0 || size > 54 || size % 9 != 0))
            throw new IllegalArgumentException("Chest size must be a multiple of 9 up to 54, got " + size);
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
        this.type = type;
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return slots.length; }
    public String getTitle() { return title; }
    public InventoryType getType() { return type; }
    public synchronized ItemStack getItem(int slot) { return slots[slot]; }
    public synchronized void setItem(int slot, ItemStack item) { slots[slot] = item; }
    public synchronized void clear() { java.util.Arrays.fill(slots, null); }
    public synchronized ItemStack[] getContents() { return slots.clone(); }
}
