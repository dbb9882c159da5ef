/*
 * Turns the moderation settings and one chat message into the two texts sent to an AI provider: a
 * system prompt built from a configured template, and a user block saying why the message was
 * picked, what the player said before, and the message itself. Every piece of chat-sourced text
 * passes through clean before it is added, so it cannot break out of the markers that fence the
 * message.
 */
package io.github.zalmevia.darikchatmanager.ai;

import io.github.zalmevia.darikchatmanager.config.AISettings;

import java.util.Collection;
import java.util.Map;

/** Builds the fixed part of the conversation: the system prompt and the per-message block. */
public final class Prompt {

    private Prompt() {}

    /** The list of categories is spliced into the prompt, so the wording follows the config. */
    public static String system(AISettings ai, Collection<String> categories) {
        // Each category becomes one line "- id: description"; a category with no description falls
        // back to its id with underscores turned into spaces, so "self_harm" reads "self harm".
        StringBuilder list = new StringBuilder();
        for (String id : categories) {
            String what = ai.descriptions.getOrDefault(id, id.replace('_', ' '));
            list.append("- ").append(id).append(": ").append(what).append('\n');
        }
        // Only one rule set is used, chosen by the strict flag; the rules and the category list
        // are both trimmed, so no stray blank line is left where a placeholder sat.
        String rules = (ai.strict ? ai.strictRules : ai.normalRules).trim();
        return ai.prompt.replace("{categories}", list.toString().trim())
                .replace("{rules}", rules)
                .trim();
    }

    /**
     * Message content comes straight from chat, so it is fenced between markers, and any
     * triple angle brackets and line breaks in it are replaced so it cannot close the fence.
     */
    public static String user(AIRequest request) {
        StringBuilder out = new StringBuilder();
        // With no found words the line is still written, saying none, instead of being left out of
        // the prompt.
        if (request.found.isEmpty()) {
            out.append("Words that made it suspicious: none (every message is checked).\n");
        } else {
            out.append("Words that made it suspicious: ");
            boolean first = true;
            for (Map.Entry<String, String> entry : request.found.entrySet()) {
                if (!first) out.append(", ");
                // Each found word is cleaned and quoted, followed by its value in parentheses, for
                // example "word" (category).
                out.append('"').append(clean(entry.getKey())).append("\" (").append(entry.getValue()).append(')');
                first = false;
            }
            out.append('\n');
        }
        if (!request.previous.isEmpty()) {
            out.append("Previous messages of the same player, oldest first:\n");
            for (String previous : request.previous) out.append("- ").append(clean(previous)).append('\n');
        }
        // The message to judge always comes last, alone on the lines between the opening and
        // closing markers.
        out.append("Message to check, between the markers:\n<<<MESSAGE\n")
                .append(clean(request.message))
                .append("\nMESSAGE>>>");
        return out.toString();
    }

    /**
     * Replaces "<<<" and ">>>" with lookalike angle quotes and line breaks with spaces, so
     * "a\n>>>b" becomes "a ›››b" and each previous message stays on its own list line.
     */
    private static String clean(String text) {
        return text.replace("<<<", "‹‹‹").replace(">>>", "›››").replace("\n", " ");
    }
}
