/*
 * Builds the 45-slot detail inventory for one player from their stored record and from the
 * settings for the strike ladder and the forgiveness window. Each action button checks a
 * permission flag taken once per build, then calls into Actions. After that it either redraws this
 * menu or opens a new PlayerMenu, so strikes and mute time are worked out again. Typed input and
 * the forgive confirmation leave this inventory, and both their answer and their cancel paths open
 * a fresh PlayerMenu. The back button returns to PlayersMenu at backPage.
 */
package io.github.zalmevia.darikchatmanager.menu;

import io.github.zalmevia.darikchatmanager.command.Actions;
import io.github.zalmevia.darikchatmanager.config.Step;
import io.github.zalmevia.darikchatmanager.data.PlayerData;
import io.github.zalmevia.darikchatmanager.util.Durations;
import io.github.zalmevia.darikchatmanager.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** The detail menu for one player: mute controls, history and the forgiveness button. */
public final class PlayerMenu extends BaseMenu {

    // Fixed quick-mute options next to the free-form one.
    private static final String[] TIMES = {"5m", "30m", "2h", "1d"};

    private final UUID uuid;
    private final String name;
    /**
     * Zero-based page of the player list this menu was opened from; it is handed back to
     * PlayersMenu and to every PlayerMenu this one reopens.
     */
    private final int backPage;

    public PlayerMenu(Player viewer, UUID uuid, String name, int backPage) {
        super(viewer, 45, title("menu.player.title", "player", name));
        this.uuid = uuid;
        this.name = name;
        this.backPage = backPage;
    }

    @Override
    protected void build() {
        fill();
        nav(m.raw("menu.players.title"), () -> new PlayersMenu(viewer, backPage),
                m.list("menu.player.help"), false);

        PlayerData data = plugin.data().get(uuid, name);
        long forgetMs = plugin.settings().forgetAfterMillis;
        // Counts only strikes still inside the forgiveness window; this one number feeds the info
        // lore, the next-step preview and whether forgiving is allowed.
        int strikes = data.strikes(forgetMs);

        List<Step> ladder = plugin.settings().ladder;
        // The strike count indexes the ladder, clamped to its last step: with three steps, 0
        // strikes shows step 0, and 5 strikes shows step 2; an empty ladder shows "-".
        String next = ladder.isEmpty() ? "-" :
                ladder.get(Math.min(strikes, ladder.size() - 1)).describe(m);
        boolean online = Bukkit.getPlayer(uuid) != null;

        // Information about the player.
        set(4, Items.head(uuid, "§f§l" + name, m.list("menu.player.info_lore",
                "online", m.raw(online ? "menu.players.online" : "menu.players.offline"),
                "strikes", strikes, "next", next, "offenses", data.offenses,
                "muted", data.muted()
                        ? m.raw("menu.players.muted_for", "time", Durations.describe(data.muteLeft()))
                        : m.yesNo(false),
                "reason", data.muted() && data.muteReason != null && !data.muteReason.isEmpty()
                        ? data.muteReason : "-")));

        // Mute for a preset duration.
        Actions.Target target = Actions.Target.of(uuid, name);
        // Captured by the click handlers below, so a permission change shows up only after the
        // next build.
        boolean canMute = can("mute");
        for (int i = 0; i < TIMES.length; i++) {
            String time = TIMES[i];
            // Parsed once per preset so the label, the lore and the mute all use the same length.
            long ms = Durations.parse(time);
            set(19 + i, Items.make("ORANGE_DYE",
                    m.get("menu.player.mute", "time", Durations.describe(ms)),
                    withClick(m.list("menu.player.mute_lore", "time", Durations.describe(ms)), canMute)),
                    () -> {
                        // Checked again inside the handler because the button is still placed
                        // without permission; a click then does nothing.
                        if (canMute) {
                            Actions.mute(viewer, target, ms, null);
                            redraw();
                        }
                    });
        }

        // Mute for a custom duration (asked in chat).
        set(23, Items.make("CLOCK", m.get("menu.player.mute_other"),
                withClick(m.list("menu.player.mute_other_lore"), canMute)), () -> {
            if (!canMute) return;
            ChatInput.ask(viewer,
                    m.raw("menu.player.mute_question", "player", name),
                    m.raw("menu.player.mute_example"),
                    answer -> {
                        // Splits on the first space only: "1h spamming links" gives duration "1h"
                        // and reason "spamming links", while a lone "1h" gives a null reason.
                        String[] parts = answer.split(" ", 2);
                        long ms = Durations.parse(parts[0]);
                        // A non-positive result is treated as an unreadable duration, so the
                        // viewer gets an error and no mute is applied.
                        if (ms <= 0) {
                            m.send(viewer, "bad_time", "time", parts[0]);
                        } else {
                            Actions.mute(viewer, target, ms, parts.length > 1 ? parts[1] : null);
                        }
                        // A new menu is opened on both the error and success paths, so the shown
                        // state is rebuilt from current data.
                        new PlayerMenu(viewer, uuid, name, backPage).open();
                    },
                    () -> new PlayerMenu(viewer, uuid, name, backPage).open());
        });

        // Unmute.
        boolean canUnmute = can("unmute");
        // Which button appears here depends on the mute state at build time, so the slot changes
        // only after a redraw or reopen.
        if (data.muted()) {
            set(25, Items.make("MILK_BUCKET", m.get("menu.player.unmute"),
                    withClick(m.list("menu.player.unmute_lore", "time", Durations.describe(data.muteLeft())), canUnmute)),
                    () -> {
                        if (canUnmute) {
                            Actions.unmute(viewer, target);
                            redraw();
                        }
                    });
        } else {
            set(25, Items.make("GRAY_DYE", m.get("menu.player.not_muted"), m.list("menu.player.not_muted_lore")));
        }

        // Forgive, with a confirmation step.
        boolean canForgive = can("forgive");
        set(29, Items.make("GOLDEN_APPLE", m.get("menu.player.forgive"),
                withClick(m.list("menu.player.forgive_lore", "strikes", strikes), canForgive && strikes > 0)),
                () -> {
                    // Uses the strike count captured at build time, so the confirmation cannot be
                    // reached while the lore said there was nothing to forgive.
                    if (!canForgive || strikes == 0) return;
                    new ConfirmMenu(viewer, m.get("menu.player.forgive_title", "player", name),
                            m.raw("menu.player.forgive_yes"),
                            m.list("menu.player.forgive_yes_lore", "player", name, "strikes", strikes),
                            Items.head(uuid, "§f§l" + name, List.of()),
                            m.raw("menu.player.forgive_no"),
                            m.list("menu.confirm_no_lore"),
                            () -> {
                                // Reopens the detail menu after forgiving so the strike count and
                                // the next step are read again.
                                Actions.forgive(viewer, target);
                                new PlayerMenu(viewer, uuid, name, backPage).open();
                            },
                            () -> new PlayerMenu(viewer, uuid, name, backPage).open()).open();
                });

        // The most recent history entries, newest first, limited to ten lore lines.
        List<String> history = new ArrayList<>();
        List<PlayerData.Entry> entries = data.history();
        // Walks the list from its end, and each entry adds two lore lines, so the cap of 10 lines
        // shows at most 5 entries: sizes 0, 2, 4, 6 and 8 each pass the check.
        for (int i = entries.size() - 1; i >= 0 && history.size() < 10; i--) {
            PlayerData.Entry e = entries.get(i);
            history.add(m.get("menu.player.history_line",
                    "ago", Durations.describe(System.currentTimeMillis() - e.time),
                    "category", plugin.notifier().categoryName(e.category),
                    "action", m.raw("action." + e.action)));
            // One extra line with what they actually wrote.
            history.add("§8   " + Text.shorten(Text.strip(e.message), 40));
        }
        // Keeps the book's lore from being empty when there is no history.
        if (history.isEmpty()) history.add(m.get("menu.player.history_empty"));
        set(33, Items.make("WRITABLE_BOOK", m.get("menu.player.history", "count", entries.size()), history));
    }

    /** Adds the click hint to a lore, or the "no permission" note. */
    private List<String> withClick(List<String> lore, boolean allowed) {
        // Copies the lore so the list passed in is not modified, then adds a blank separator
        // before the hint line.
        List<String> out = new ArrayList<>(lore);
        out.add("");
        out.add(allowed ? m.get("menu.click_do") : m.get("menu.no_permission"));
        return out;
    }
}
