/*
 * Reads the JSON verdict that the prompt in ai.yml asks the model for:
 * {"flagged": true, "categories": ["insults"], "severity": 2, "terms": ["word"], "reason": "..."}.
 * The object is cut out of the answer from its first '{' to its last '}', so a code fence or text
 * around it does no harm. Categories the config does not know are dropped, and severity is kept
 * to 0..3. An answer that is null, empty or holds no such object is a PARSE ProviderException.
 */
package io.github.zalmevia.darikchatmanager.ai;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Turns a model's answer text into an {@link AIResult}. */
public final class VerdictParser
{
    private VerdictParser() {}

    /**
     * The verdict in {@code text}; only categories in {@code known} are kept. The result carries
     * no provider or time yet, the caller adds them.
     */
    public static AIResult parse(String text, Collection<String> known) throws ProviderException
    {
        if (text == null || text.trim().isEmpty())
        {
            throw new ProviderException(ProviderException.Kind.PARSE, "empty answer");
        }
        JsonObject verdict = object(text);
        // Without a flagged field there is no verdict, whatever else the object holds.
        JsonElement flagged = verdict.get("flagged");
        if (flagged == null || !flagged.isJsonPrimitive())
        {
            throw new ProviderException(ProviderException.Kind.PARSE, "no verdict: " + Http.shortBody(text));
        }
        boolean isFlagged = flagged.getAsBoolean();

        // Ids are compared lowercased and trimmed, so "Insults " counts as insults.
        Set<String> categories = new LinkedHashSet<>();
        for (String id : strings(verdict.get("categories")))
        {
            String c = id.trim().toLowerCase(Locale.ROOT);
            if (known.contains(c)) categories.add(c);
        }
        // A missing or unreadable severity counts as 1 for a flag and 0 for a clean answer.
        int severity = isFlagged ? 1 : 0;
        JsonElement level = verdict.get("severity");
        if (level != null && level.isJsonPrimitive())
        {
            try
            {
                severity = Math.max(0, Math.min(3, (int) Math.round(level.getAsDouble())));
            }
            catch (NumberFormatException ignored)
            {
                // "high" and the like keep the default
            }
        }
        List<String> terms = new ArrayList<>();
        for (String term : strings(verdict.get("terms")))
        {
            if (!term.trim().isEmpty()) terms.add(term.trim());
        }
        JsonElement reason = verdict.get("reason");
        return new AIResult(isFlagged ? AIResult.Status.FLAGGED : AIResult.Status.CLEAN, categories, severity,
                terms, reason != null && reason.isJsonPrimitive() ? reason.getAsString().trim() : "", "", 0, false);
    }

    /** The JSON object between the first '{' and the last '}' of the answer. */
    private static JsonObject object(String text) throws ProviderException
    {
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start >= 0 && end > start)
        {
            try
            {
                JsonElement parsed = JsonParser.parseString(text.substring(start, end + 1));
                if (parsed.isJsonObject()) return parsed.getAsJsonObject();
            }
            catch (RuntimeException ignored)
            {
                // falls through to the same failure as an answer without braces
            }
        }
        throw new ProviderException(ProviderException.Kind.PARSE, "no verdict: " + Http.shortBody(text));
    }

    /** The string entries of a JSON array; a lone string counts as a one-entry list. */
    private static List<String> strings(JsonElement element)
    {
        List<String> out = new ArrayList<>();
        if (element == null || element.isJsonNull()) return out;
        if (element.isJsonPrimitive())
        {
            out.add(element.getAsString());
            return out;
        }
        if (element.isJsonArray())
        {
            for (JsonElement e : element.getAsJsonArray())
            {
                if (e.isJsonPrimitive()) out.add(e.getAsString());
            }
        }
        return out;
    }
}
