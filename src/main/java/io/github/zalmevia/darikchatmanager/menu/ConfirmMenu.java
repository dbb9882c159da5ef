/*
 * Builds a 27-slot yes/no prompt with a caller-supplied item in the centre. The yes button uses
 * red wool at slot 11 and the no button uses lime wool at slot 15. The callbacks are supplied by
 * the caller, which also decides which menu to open afterwards, since there is no navigation row.
 */
package io.github.zalmevia.darikchatmanager.menu;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Paso de confirmación: sí a la izquierda, no a la derecha. */
final class ConfirmMenu extends BaseMenu {
    private final String yes;
    private final String no;
    private final List<String> yesLore;
    private final List<String> noLore;
    private final ItemStack middle;
    private final Runnable onYes;
    private final Runnable onNo;

    ConfirmMenu(Player viewer, String title, String yes, List<String> yesLore, ItemStack middle,
                String no, List<String> noLore, Runnable onYes, Runnable onNo) {
        super(viewer, 27, title);
        this.yes = yes;
        this.yesLore = yesLore;
        this.middle = middle;
        this.no = no;
        this.noLore = noLore;
        this.onYes = onYes;
        this.onNo = onNo;
    }

    @Override
    protected void build() {
        // Everything except slots 11, 13 and 15 stays filler.
        fill();
        set(11, Items.make("RED_WOOL", "§c§l" + yes, yesLore), onYes);
        set(13, middle);
        set(15, Items.make("LIME_WOOL", "§a§l" + no, noLore), onNo);
    }
}
