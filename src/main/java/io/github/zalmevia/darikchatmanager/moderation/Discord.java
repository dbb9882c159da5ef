/*
 * Posts a text alert to a webhook as a JSON body through Tasks.async, passing Http.post a
 * five-second timeout, and does nothing when no webhook is set.
 */
package io.github.zalmevia.darikchatmanager.moderation;

import io.github.zalmevia.darikchatmanager.ai.Http;
import io.github.zalmevia.darikchatmanager.util.Json;
import io.github.zalmevia.darikchatmanager.util.Tasks;

import java.util.Map;

/**
 * Optional webhook alerts. Fire-and-forget on the async scheduler; any failure is
 * silently dropped.
 */
public final class Discord {

    private Discord() {
    }

    public static void send(final String webhook, final String text) {
        if (webhook == null || webhook.isEmpty()) return;
        // Text over 1900 characters is cut to 1900 plus an ellipsis, keeping it under Discord's
        // 2000-character message limit.
        final String body = text.length() > 1900 ? text.substring(0, 1900) + "…" : text;
        // An empty allowed_mentions parse list stops the post from pinging users, roles or
        // everyone.
        final String json = "{\"username\":\"Darik ChatManager\",\"content\":\""
                + Json.escape(body) + "\",\"allowed_mentions\":{\"parse\":[]}}";
        Tasks.async(() -> {
            try {
                Http.post(webhook, Map.of(), json, 5_000L);
            } catch (final Exception ignored) {
            }
        });
    }
}
