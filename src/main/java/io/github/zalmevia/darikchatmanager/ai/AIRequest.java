/*
 * Holds one message to check, with the word-list hits and the earlier lines, and turns null maps
 * and lists into empty ones.
 */
package io.github.zalmevia.darikchatmanager.ai;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the AI is asked: the message, the words the word lists already found in
 * it, and the previous lines for context (empty when none are given).
 */
public final class AIRequest
{
    public final String message;
    public final Map<String, String> found;
    public final List<String> previous;

    public AIRequest(String message, Map<String, String> found, List<String> previous)
    {
        this.message = message;
        this.found = found != null ? found : Collections.emptyMap();
        this.previous = previous != null ? previous : Collections.emptyList();
    }

    /** Cache key: the message plus the context that changes the question. */
    public String cacheKey()
    {
        // found is not part of the key. A message " Hi " with previous [a, b] gives "hi|a|b", and
        // with no previous lines it gives "hi|".
        return message.trim().toLowerCase() + "|" + String.join("|", previous);
    }
}
