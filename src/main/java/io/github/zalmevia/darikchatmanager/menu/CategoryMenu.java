/*
 * Builds a 45-slot detail menu for one category id, looked up again in the settings on every
 * build. It shows the category header, a radio row for the main action, toggles for strike and
 * enabled, a radio row for the without-AI action and an ask-AI toggle. Each click writes one key
 * under categories.<id>. in config.yml through save(), and redraws only if the save and reload
 * succeed.
 */
package io.github.zalmevia.darikchatmanager.menu;

import io.github.zalmevia.darikchatmanager.DarikChatManager;
import io.github.zalmevia.darikchatmanager.config.Action;
import io.github.zalmevia.darikchatmanager.config.Category;
import io.github.zalmevia.darikchatmanager.words.WordEntry;

import org.bukkit.entity.Player;

/** Detalle de una categoría: acción, strike, activación, acción sin IA y consulta a la IA. */
final class CategoryMenu extends BaseMenu {
    /**
     * Only the id is kept, so each build reads the Category loaded by the latest reload.
     */
    private final String id;

    CategoryMenu(Player viewer, String id) {
        // The title is resolved from the id argument because fields cannot be used before super()
        // returns.
        super(viewer, 45, title("menu.category.title",
                "category", DarikChatManager.get().notifier().categoryName(id)));
        this.id = id;
    }

    @Override
    protected void build() {
        fill();
        nav(m.raw("menu.categories.title"), () -> new CategoriesMenu(viewer), m.list("menu.category.help"), true);
        Category category = plugin.settings().category(id);
        // If the id no longer exists in the settings, only the filler and navigation remain.
        if (category == null) return;

        int words = 0;
        // Counts word entries whose category equals this id, for the header item.
        for (WordEntry entry : plugin.words().entries()) if (entry.category.equals(id)) words++;
        set(4, new CategoriesMenu(viewer).item(category, words));

        // Prefix for every key written here; for example, id hate gives categories.hate.action.
        String base = "categories." + id + ".";
        set(19, Items.make("PAPER", m.get("menu.category.action_label"),
                m.list("menu.category.action_label_lore")));
        // Three options in slots 20 to 22; NOTHING is offered only in the without-AI row.
        Action[] actions = {Action.NOTIFY, Action.CENSOR, Action.BLOCK};
        for (int i = 0; i < actions.length; i++) {
            Action action = actions[i];
            set(20 + i, option(category.action == action, m.raw("action." + action.id()),
                    m.list("menu.category.action_" + action.id())), () -> {
                if (save("config.yml", base + "action", action.id())) redraw();
            });
        }

        set(24, toggle("IRON_BARS", category.strike,
                        m.raw("menu.category.strike"),
                        m.list("menu.category.strike_lore")),
                () -> { if (save("config.yml", base + "strike", !category.strike)) redraw(); });
        set(25, toggle("LEVER", category.enabled,
                        m.raw("menu.category.enabled"),
                        m.list("menu.category.enabled_lore")),
                () -> { if (save("config.yml", base + "enabled", !category.enabled)) redraw(); });

        set(28, Items.make("PAPER", m.get("menu.category.without_label"),
                m.list("menu.category.without_label_lore")));
        // Four options in slots 29 to 32.
        Action[] without = {Action.NOTHING, Action.NOTIFY, Action.CENSOR, Action.BLOCK};
        for (int i = 0; i < without.length; i++) {
            Action action = without[i];
            set(29 + i, option(category.withoutAi == action, m.raw("action." + action.id()),
                    m.list("menu.category.without_" + action.id())), () -> {
                if (save("config.yml", base + "without_ai", action.id())) redraw();
            });
        }

        set(34, toggle("BEACON", category.askAi,
                        m.raw("menu.category.ask_ai"),
                        m.list("menu.category.ask_ai_lore")),
                () -> { if (save("config.yml", base + "ask_ai", !category.askAi)) redraw(); });
    }
}
