/*
 * Abstract chest GUI that acts as the holder of its own inventory. Each instance pairs that
 * inventory with a slot-to-`Click` map. Subclasses fill both through `set` inside `build`.
 * `redraw` clears both before calling `build`, and `open` runs that redraw before showing the
 * inventory. Clicks are dispatched by slot number to whatever action is currently recorded.
 */
package io.github.zalmevia.darikchatmanager.menu;

import io.github.zalmevia.darikchatmanager.util.Tasks;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Base for every chest GUI. Backed by a live inventory, so staff change settings in the same menu
 * they see them, and the view redraws in place after a change.
 *
 * <p>Layout is built through {@link #set(int, ItemStack, Runnable)}, which records an action per
 * slot; clicks are routed by slot.
 */
public abstract class Menu implements InventoryHolder {

  protected final Player viewer;
  private final Inventory inventory;
  private final Map<Integer, Click> actions = new HashMap<>();

  protected Menu(Player viewer, int size, String title) {
    this.viewer = viewer;
    // Titles longer than 32 characters are cut to their first 32.
    this.inventory = Bukkit.createInventory(this, size,
        title.length() > 32 ? title.substring(0, 32) : title);
  }

  @Override
  public Inventory getInventory() {
    return inventory;
  }

  /** Lays the menu out. Called on every {@link #redraw()}, including when the menu opens. */
  protected abstract void build();

  protected void set(int slot, ItemStack item) {
    set(slot, item, (Click) null);
  }

  protected void set(int slot, ItemStack item, Click action) {
    // Slots outside the inventory are silently ignored, for example slot 30 on a 27-slot menu.
    if (slot < 0 || slot >= inventory.getSize())
      return;
    inventory.setItem(slot, item);
    // A null action removes any earlier handler, so a replaced item cannot run a stale action.
    if (action == null)
      actions.remove(slot);
    else
      actions.put(slot, action);
  }

  /**
   * Adapts a `Runnable`, discarding the click type.
   */
  protected void set(int slot, ItemStack item, Runnable action) {
    set(slot, item, action == null ? null : (click) -> action.run());
  }

  /** Shows the menu to the viewer. */
  public void open() {
    // Both steps run inside the `Tasks.entity` task for the viewer, with the rebuild first so the
    // inventory is filled before it is shown.
    Tasks.entity(viewer, () -> {
      redraw();
      viewer.openInventory(inventory);
    });
  }

  /** Clears and rebuilds every slot, used to reflect changes made in place. */
  public void redraw() {
    inventory.clear();
    // Actions are cleared along with the items so that slots left empty after `build` have no
    // handler.
    actions.clear();
    build();
  }

  /** Runs the action recorded for a slot, if any. */
  void click(int slot, ClickType click) {
    // Clicks on slots without a recorded action do nothing.
    Click action = actions.get(slot);
    if (action != null)
      action.run(click);
  }

  /** Closes the viewer's inventory. */
  public void close() {
    Tasks.entity(viewer, viewer::closeInventory);
  }

  public interface Click {
    void run(ClickType click);
  }
}
