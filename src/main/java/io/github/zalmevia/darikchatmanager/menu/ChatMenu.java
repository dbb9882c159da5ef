/*
 * Builds a 36-slot menu for chat lock, slow mode and clearing chat. Every button is gated by
 * dcm.command.chat rather than dcm.admin. Changes go through Actions and are followed by redraw(),
 * not through save(). Clearing first opens a ConfirmMenu, and both of its answers reopen a fresh
 * ChatMenu.
 */
package io.github.zalmevia.darikchatmanager.menu;

import io.github.zalmevia.darikchatmanager.command.Actions;

import java.util.List;

import org.bukkit.entity.Player;

/** Bloquear el chat, modo lento y limpiar mensajes. */
public final class ChatMenu extends BaseMenu {
    /**
     * Slow-mode choices in seconds, shown in slots 13 to 16; 0 means off.
     */
    private static final int[] SLOW = {0, 3, 5, 10};

    public ChatMenu(Player viewer) {
        super(viewer, 36, title("menu.chat.title"));
    }

    @Override
    protected void build() {
        fill();
        // false: no admin-based view-only marker; instead each button shows menu.no_permission
        // when it is not allowed.
        nav(m.raw("menu.main.title"), () -> new MainMenu(viewer), m.list("menu.chat.help"), false);

        // Checked once per build; the click handlers use this captured value.
        boolean allowed = can("chat");
        boolean locked = plugin.chatState().locked();
        set(10, toggle("IRON_DOOR", locked,
                        m.raw("menu.chat.lock"), m.list("menu.chat.lock_lore"),
                        allowed, "menu.no_permission"),
                () -> {
                    if (allowed) {
                        // Sends the opposite of the state read at build time.
                        Actions.lockChat(viewer, !locked);
                        redraw();
                    }
                });

        int slow = plugin.chatState().slowSeconds();
        set(12, Items.make("PAPER", m.get("menu.chat.slow"), m.list("menu.chat.slow_lore")));
        for (int i = 0; i < SLOW.length; i++) {
            int seconds = SLOW[i];
            // 0 shows the words.off text; for example, 5 becomes "5s".
            String label = seconds == 0 ? m.raw("words.off") : seconds + "s";
            set(13 + i, option(slow == seconds, m.raw("menu.chat.slow_option", "time", label),
                            List.of(), allowed, "menu.no_permission"),
                    () -> {
                        // Clicking the option that is already active does nothing.
                        if (allowed && slow != seconds) {
                            Actions.slowChat(viewer, seconds);
                            redraw();
                        }
                    });
        }

        set(22, Items.make("SPONGE", m.get("menu.chat.clear"), m.list("menu.chat.clear_lore")),
                () -> {
                    if (!allowed) return;
                    // Clear only happens on yes; either answer then opens a new ChatMenu.
                    new ConfirmMenu(viewer,
                            m.get("menu.chat.clear_title"),
                            m.raw("menu.chat.clear_yes"), m.list("menu.chat.clear_yes_lore"),
                            Items.make("SPONGE", m.get("menu.chat.clear"), List.of()),
                            m.raw("menu.chat.clear_no"), m.list("menu.confirm_no_lore"),
                            () -> { Actions.clearChat(viewer); new ChatMenu(viewer).open(); },
                            () -> new ChatMenu(viewer).open()).open();
                });
    }
}
