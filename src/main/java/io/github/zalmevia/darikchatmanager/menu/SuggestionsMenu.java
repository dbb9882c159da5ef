/*
 * Shows the pending suggestions, 45 per page, with the same page arithmetic as the player list,
 * plus an info book counting the whole list. An ADD suggestion shows as red dye and any other type
 * as lime dye. The stack size follows the suggestion's count, clamped to 1–64, and the lore gives
 * the category, a quoted sample and click hints. Only admins may act: clicks go through click(),
 * which rejects or approves through Actions and then redraws, so the page is rebuilt from
 * pending() again.
 */
package io.github.zalmevia.darikchatmanager.menu;

import io.github.zalmevia.darikchatmanager.command.Actions;
import io.github.zalmevia.darikchatmanager.data.Suggestions;
import io.github.zalmevia.darikchatmanager.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/** The list of pending suggestions, for admins to approve or reject. */
public final class SuggestionsMenu extends BaseMenu {

    private static final int PER_PAGE = 45;
    private final int page;

    public SuggestionsMenu(Player viewer, int page) {
        super(viewer, 54, title("menu.suggestions.title"));
        // Negative pages become 0; pages past the end are clamped in build once the list size is
        // known.
        this.page = Math.max(0, page);
    }

    @Override
    protected void build() {
        fill();
        nav(m.raw("menu.main.title"), () -> new MainMenu(viewer),
                m.list("menu.suggestions.help"), true);

        List<Suggestions.Suggestion> list = plugin.data().suggestions().pending();
        // Ceiling division, at least one page: 90 suggestions give 2 pages, 91 give 3.
        int pages = Math.max(1, (list.size() + PER_PAGE - 1) / PER_PAGE);
        int current = Math.min(page, pages - 1);

        for (int i = 0; i < PER_PAGE; i++) {
            int index = current * PER_PAGE + i;
            if (index >= list.size()) {
                set(i, null);
                continue;
            }
            Suggestions.Suggestion s = list.get(index);
            // Only ADD is told apart; every other type gets the allow lore, the lime item and
            // "words" approval.
            boolean add = s.type == Suggestions.Type.ADD;

            List<String> lore = new ArrayList<>(m.list(
                    add ? "menu.suggestions.add_lore" : "menu.suggestions.allow_lore",
                    "category", plugin.notifier().categoryName(s.category), "count", s.count));
            // The sample message, shortened and wrapped to fit the lore.
            for (String line : Text.wrap("\""
                    + Text.shorten(Text.strip(s.example == null ? "" : s.example), 90) + "\"", 40)) {
                // The sample is stripped, cut to 90 characters, quoted and wrapped at 40, and a
                // null example becomes an empty quoted string.
                lore.add("§8  " + line);
            }
            lore.add("");
            // Non-admins see a note in place of the click hints, and their clicks are also ignored
            // in click().
            if (admin()) {
                lore.addAll(m.list(add ? "menu.suggestions.add_clicks" : "menu.suggestions.allow_clicks"));
            } else {
                lore.add(m.get("menu.only_admin"));
            }

            set(i, Items.make(add ? "RED_DYE" : "LIME_DYE",
                    (add ? "§c§l" : "§a§l") + s.word, lore,
                    Math.min(64, Math.max(1, s.count)), false),
                    click -> click(s, click));
        }

        if (list.isEmpty()) {
            set(22, Items.make("PAPER", m.get("menu.suggestions.empty"), m.list("menu.suggestions.empty_lore")));
        }

        // Navigation and a counter of the whole list.
        if (current > 0) {
            set(48, Items.make("ARROW", m.get("menu.previous", "page", current), List.of()),
                    () -> new SuggestionsMenu(viewer, current - 1).open());
        }
        set(49, Items.make("BOOK", m.get("menu.suggestions.info"),
                m.list("menu.suggestions.info_lore", "page", current + 1, "pages", pages, "count", list.size())));
        if (current + 1 < pages) {
            set(50, Items.make("ARROW", m.get("menu.next", "page", current + 2), List.of()),
                    () -> new SuggestionsMenu(viewer, current + 1).open());
        }
    }

    private void click(Suggestions.Suggestion s, ClickType click) {
        // Checked again on click because the items are clickable for every viewer.
        if (!admin()) return;
        // Shift-click rejects either type; for ADD, right-click approves into "context" and any
        // other click into "words"; a non-ADD suggestion is always approved into "words".
        if (click.isShiftClick()) {
            Actions.reject(viewer, s);
        } else if (s.type == Suggestions.Type.ADD) {
            Actions.approve(viewer, s, click.isRightClick() ? "context" : "words");
        } else {
            Actions.approve(viewer, s, "words");
        }
        redraw();
    }
}
