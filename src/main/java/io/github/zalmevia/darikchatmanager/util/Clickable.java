/*
 * Sends chat lines that may carry hover text and click actions, and falls back to plain text when
 * it cannot. AVAILABLE is fixed once when the class loads. Each send first routes the console,
 * other non-player senders and servers without the Bungee chat classes to sendMessage. Otherwise
 * it hands the line to the nested BungeeChat class, and any Throwable from that path also falls
 * back to the same plain text. Part values built by callers are read only by BungeeChat when it
 * builds components.
 */
package io.github.zalmevia.darikchatmanager.util;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Optional hover and click actions inside staff messages.
 *
 * <p>They are only used when the BungeeChat API can be loaded; otherwise, and
 * for anything that is not a player, the plain text is sent instead.
 */
public final class Clickable {

    /**
     * Checked once per class load; both send methods read it before any Bungee type is touched.
     */
    private static final boolean AVAILABLE = Tasks.classExists("net.md_5.bungee.api.chat.ClickEvent");

    private Clickable() {}

    /**
     * Sends a single line with an optional hover and an optional action.
     *
     * <p>Console gets the plain text; without the Bungee API it gets the
     * same text too; with it, {@code click} becomes a suggested or a run
     * command depending on {@code suggest}.
     */
    public static void send(CommandSender to, String text, String hover, String click, boolean suggest) {
        if (!(to instanceof Player) || !AVAILABLE) {
            to.sendMessage(text);
            return;
        }
        // Catching Throwable rather than Exception also covers class-loading errors raised when
        // BungeeChat first touches the API.
        try {
            BungeeChat.send((Player) to, text, hover, click, suggest);
        } catch (Throwable ignored) {
            to.sendMessage(text);
        }
    }

    /** Sends a line made of several parts, each with its own decoration. */
    public static void send(CommandSender to, List<Part> parts) {
        // The plain fallback joins the parts' texts with no separator, so parts "Muted " and "for
        // 2h" read "Muted for 2h"; hover and click are dropped.
        if (!(to instanceof Player) || !AVAILABLE) {
            StringBuilder plain = new StringBuilder();
            for (Part part : parts) {
                plain.append(part.text);
            }
            to.sendMessage(plain.toString());
            return;
        }
        try {
            BungeeChat.send((Player) to, parts);
        } catch (Throwable ignored) {
            StringBuilder plain = new StringBuilder();
            for (Part part : parts) {
                plain.append(part.text);
            }
            to.sendMessage(plain.toString());
        }
    }

    /** One piece of a decorated line. */
    public static final class Part {

        /**
         * Package-private so BungeeChat can read them; hover and click may be null or empty, which
         * leaves that decoration off.
         */
        final String text;
        final String hover;
        final String click;
        final boolean suggest;

        public Part(String text, String hover, String click, boolean suggest) {
            this.text = text;
            this.hover = hover;
            this.click = click;
            this.suggest = suggest;
        }
    }

    /**
     * Everything BungeeChat lives here, so the API is only touched once it is
     * known to be available.
     */
    private static final class BungeeChat {

        static void send(Player player, String text, String hover, String click, boolean suggest) {
            player.spigot().sendMessage(component(text, hover, click, suggest));
        }

        static void send(Player player, List<Part> parts) {
            // An empty root component with every part added as an extra keeps the parts on one
            // line, each with its own hover and click.
            net.md_5.bungee.api.chat.TextComponent line = new net.md_5.bungee.api.chat.TextComponent("");
            for (Part part : parts) {
                line.addExtra(component(part.text, part.hover, part.click, part.suggest));
            }
            player.spigot().sendMessage(line);
        }

        static net.md_5.bungee.api.chat.TextComponent component(String text, String hover, String click, boolean suggest) {
            // fromLegacyText turns section-sign colour codes into styled components, so colours
            // written in messages survive; the hover text is converted the same way.
            net.md_5.bungee.api.chat.BaseComponent[] legacy =
                    net.md_5.bungee.api.chat.TextComponent.fromLegacyText(text);
            net.md_5.bungee.api.chat.TextComponent component = new net.md_5.bungee.api.chat.TextComponent(legacy);
            if (hover != null && !hover.isEmpty()) {
                component.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(
                        net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                        net.md_5.bungee.api.chat.TextComponent.fromLegacyText(hover)));
            }
            if (click != null && !click.isEmpty()) {
                // With suggest the command is placed in the player's chat box to edit; without it,
                // clicking runs the command at once.
                component.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(
                        suggest ? net.md_5.bungee.api.chat.ClickEvent.Action.SUGGEST_COMMAND
                                : net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND,
                        click));
            }
            return component;
        }
    }
}
