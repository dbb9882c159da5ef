/*
 * Captures one line of chat from a player as an answer to a menu prompt. It keeps one pending
 * request per player UUID. ask() stores the callbacks, then on the player's scheduler task closes
 * the inventory and sends the question. handle() takes a chat line: it removes that player's
 * request, and if the request is still within its deadline, schedules either the cancel or the
 * answer callback and reports that the line was consumed. forget() drops a request without running
 * any callback.
 */
package io.github.zalmevia.darikchatmanager.menu;

import io.github.zalmevia.darikchatmanager.DarikChatManager;
import io.github.zalmevia.darikchatmanager.util.Tasks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/**
 * Lee una línea escrita por el jugador en el chat. «cancel» o «cancelar» ejecuta la
 * acción de cancelar en lugar de la respuesta. La espera caduca tras un minuto.
 */
public final class ChatInput {
    /**
     * 60,000 ms, measured from when the prompt is created.
     */
    private static final long TIMEOUT = 60_000L;

    private static final class Pending {
        final Consumer<String> then;
        final Runnable cancel;
        /**
         * The deadline is fixed when the request is made.
         */
        final long until = System.currentTimeMillis() + TIMEOUT;

        Pending(Consumer<String> then, Runnable cancel) {
            this.then = then;
            this.cancel = cancel;
        }
    }

    /**
     * A ConcurrentHashMap, so ask, handle and forget may reach it from different threads.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private ChatInput() {}

    /** Pide un texto por chat; cierra el inventario y hace la pregunta en el hilo del jugador. */
    public static void ask(Player player, String question, String example, Consumer<String> then, Runnable cancel) {
        // A newer prompt replaces an older one without running the older one's cancel callback.
        PENDING.put(player.getUniqueId(), new Pending(then, cancel));
        Tasks.entity(player, () -> {
            player.closeInventory();
            DarikChatManager.get().messages().send(player, "menu.input",
                    "question", question, "example", example);
        });
    }

    /** Devuelve si el mensaje era la respuesta esperada. */
    public static boolean handle(Player player, String message) {
        // The entry is removed before the expiry check, so an expired request is dropped and the
        // line is not treated as an answer.
        Pending pending = PENDING.remove(player.getUniqueId());
        if (pending == null || System.currentTimeMillis() > pending.until) return false;

        // Trimmed and compared ignoring case, so " Cancelar " also counts as cancelling.
        String text = message.trim();
        // Callbacks run later on the player's task, not in the caller's thread.
        Tasks.entity(player, () -> {
            if (text.equalsIgnoreCase("cancel") || text.equalsIgnoreCase("cancelar")) pending.cancel.run();
            else pending.then.accept(text);
        });
        return true;
    }

    public static void forget(UUID uuid) {
        PENDING.remove(uuid);
    }
}
