/*
 * Builds a 36-slot list of the configured categories, each placed in the next free slot. Each item
 * shows its settings and how many word entries belong to it, and a click opens that category's
 * CategoryMenu. item() is also used by CategoryMenu for its header, so both screens render a
 * category the same way.
 */
package io.github.zalmevia.darikchatmanager.menu;

import io.github.zalmevia.darikchatmanager.config.Category;
import io.github.zalmevia.darikchatmanager.config.Settings;
import io.github.zalmevia.darikchatmanager.words.WordEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Lista de categorías: cada una muestra su estado y abre su detalle. */
final class CategoriesMenu extends BaseMenu {
    /**
     * Two rows of seven; categories past the fourteenth are not shown.
     */
    private static final int[] SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};

    /**
     * Icons keyed by category id. Ids not listed fall back to PAPER, and disabled categories use
     * GRAY_DYE whatever their id.
     */
    static final Map<String, String> ICONS = new HashMap<>();
    static {
        ICONS.put("insults", "ROTTEN_FLESH");
        ICONS.put("sexual", "PINK_TULIP");
        ICONS.put("hate", "FIRE_CHARGE");
        ICONS.put("threats", "IRON_SWORD");
        ICONS.put("self_harm", "TOTEM_OF_UNDYING");
        ICONS.put("drugs", "SUGAR");
        ICONS.put("cheats", "COMMAND_BLOCK");
        ICONS.put("scams", "GOLD_NUGGET");
    }

    CategoriesMenu(Player viewer) {
        super(viewer, 36, title("menu.categories.title"));
    }

    @Override
    protected void build() {
        fill();
        nav(m.raw("menu.main.title"), () -> new MainMenu(viewer), m.list("menu.categories.help"), true);
        Settings settings = plugin.settings();
        Map<String, Integer> counts = new HashMap<>();
        // Counts words per category in one pass: merge stores 1 for the first entry of a category
        // and adds 1 for each later one.
        for (WordEntry entry : plugin.words().entries()) counts.merge(entry.category, 1, Integer::sum);

        int i = 0;
        // Slots follow the iteration order of the categories map.
        for (Category category : settings.categories.values()) {
            if (i >= SLOTS.length) break;
            set(SLOTS[i++], item(category, counts.getOrDefault(category.id, 0)),
                    () -> new CategoryMenu(viewer, category.id).open());
        }
    }

    /**
     * words is supplied by the caller, so each screen counts entries its own way before rendering.
     */
    ItemStack item(Category category, int words) {
        String name = plugin.notifier().categoryName(category.id);
        List<String> lore = m.list("menu.categories.item_lore",
                "state", m.yesNo(category.enabled),
                "action", m.raw("action." + category.action.id()),
                "strike", m.yesNo(category.strike),
                "without_ai", m.raw("action." + category.withoutAi.id()),
                "ask_ai", m.yesNo(category.askAi),
                "words", words);
        // The hint depends on admin, but the click itself opens the detail for everyone.
        lore.add("");
        lore.add(m.get(admin() ? "menu.click_change" : "menu.click_view"));
        return Items.make(category.enabled ? ICONS.getOrDefault(category.id, "PAPER") : "GRAY_DYE",
                (category.enabled ? "§a§l" : "§7§l") + name, lore);
    }
}
