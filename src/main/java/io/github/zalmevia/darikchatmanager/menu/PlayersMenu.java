/*
 * Builds a paged 54-slot list, with player heads in the first 45 slots and navigation in the
 * bottom row. It gathers online players first, then stored records that are muted or have strikes
 * inside the forgiveness window, keeps one entry per UUID, sorts them and shows the slice for the
 * current page. Clicking a head opens PlayerMenu with this page index, so going back lands on the
 * same page. The compass asks for a name in chat and opens that player or reports them unknown.
 */
package io.github.zalmevia.darikchatmanager.menu;

import io.github.zalmevia.darikchatmanager.command.Actions;
import io.github.zalmevia.darikchatmanager.data.PlayerData;
import io.github.zalmevia.darikchatmanager.util.Durations;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** The list of online players and of players with active strikes or a mute, muted and most-struck first. */
final class PlayersMenu extends BaseMenu {

    private static final int PER_PAGE = 45;
    private final int page;

    PlayersMenu(Player viewer, int page) {
        super(viewer, 54, title("menu.players.title"));
        // Only the lower bound is clamped here; the upper bound needs the list size and is applied
        // in build.
        this.page = Math.max(0, page);
    }

    @Override
    protected void build() {
        fill();
        nav(m.raw("menu.main.title"), () -> new MainMenu(viewer),
                m.list("menu.players.help"), false);

        long forgetMs = plugin.settings().forgetAfterMillis;

        // Everyone online, plus everyone muted or with active strikes.
        Map<UUID, PlayerData> shown = new LinkedHashMap<>();
        // Online players are added first so their records are fetched with their current name;
        // putIfAbsent below leaves these entries in place.
        for (Player p : Bukkit.getOnlinePlayers()) {
            shown.put(p.getUniqueId(), plugin.data().get(p.getUniqueId(), p.getName()));
        }
        for (PlayerData d : plugin.data().all()) {
            if (d.muted() || d.strikes(forgetMs) > 0) {
                shown.putIfAbsent(d.uuid, d);
            }
        }

        List<PlayerData> list = new ArrayList<>(shown.values());
        // Sort order: muted first, because false sorts before true; then more strikes first, by
        // negating the count; then online before offline; then more offenses; then name,
        // case-insensitive, with a null name as "".
        list.sort(Comparator.comparing((PlayerData d) -> !d.muted())
                .thenComparing(d -> -d.strikes(forgetMs))
                .thenComparing(d -> Bukkit.getPlayer(d.uuid) == null)
                .thenComparing(d -> -d.offenses)
                .thenComparing(d -> d.name == null ? "" : d.name.toLowerCase()));

        // Ceiling division with a minimum of one page: 0 players gives 1 page, 45 gives 1 and 46
        // gives (46+44)/45 = 2.
        int pages = Math.max(1, (list.size() + PER_PAGE - 1) / PER_PAGE);
        // A stored page past the end, for example after the list shrinks, falls back to the last
        // page.
        int current = Math.min(page, pages - 1);

        for (int i = 0; i < PER_PAGE; i++) {
            int index = current * PER_PAGE + i;
            // Slots past the end of the list are given null instead of a head.
            if (index >= list.size()) {
                set(i, null);
                continue;
            }
            PlayerData d = list.get(index);
            boolean on = Bukkit.getPlayer(d.uuid) != null;

            List<String> lore = new ArrayList<>(m.list("menu.players.item_lore",
                    "online", m.raw(on ? "menu.players.online" : "menu.players.offline"),
                    "strikes", d.strikes(forgetMs),
                    "offenses", d.offenses,
                    "muted", d.muted()
                            ? m.raw("menu.players.muted_for", "time", Durations.describe(d.muteLeft()))
                            : m.yesNo(false)));
            lore.add("");
            lore.add(m.get("menu.click_open"));

            set(i, Items.head(d.uuid,
                    (d.muted() ? "§c§l" : d.strikes(forgetMs) > 0 ? "§6§l" : "§a§l") + d.name, lore),
                    () -> new PlayerMenu(viewer, d.uuid, d.name, current).open());
        }

        if (list.isEmpty()) {
            set(22, Items.make("PAPER", m.get("menu.players.empty"), m.list("menu.players.empty_lore")));
        }

        // The label uses the zero-based index, which equals the one-based number of the previous
        // page: on index 2 (page 3) it reads 2.
        if (current > 0) {
            set(48, Items.make("ARROW", m.get("menu.previous", "page", current), List.of()),
                    () -> new PlayersMenu(viewer, current - 1).open());
        }
        set(49, Items.make("COMPASS", m.get("menu.players.search"),
                m.list("menu.players.search_lore", "page", current + 1, "pages", pages, "count", list.size())),
                () -> ChatInput.ask(viewer, m.raw("menu.players.search_question"), m.raw("menu.players.search_example"),
                        name -> {
                            // A null result is taken to mean the name could not be resolved, and
                            // the viewer stays on the list page they came from.
                            Actions.Target t = Actions.target(name);
                            if (t == null) {
                                m.send(viewer, "unknown_player", "player", name);
                                new PlayersMenu(viewer, current).open();
                            } else {
                                new PlayerMenu(viewer, t.uuid, t.name, current).open();
                            }
                        },
                        () -> new PlayersMenu(viewer, current).open()));
        // current + 2 is the one-based number of the next page.
        if (current + 1 < pages) {
            set(50, Items.make("ARROW", m.get("menu.next", "page", current + 2), List.of()),
                    () -> new PlayersMenu(viewer, current + 1).open());
        }
    }
}
