/*
 * Checks VerdictParser on the answers a model gives: a bare verdict, one wrapped in a code fence
 * and text, one naming categories the config does not know, and answers that hold no verdict.
 */
package io.github.zalmevia.darikchatmanager.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class VerdictParserTest
{
    private static final List<String> KNOWN = List.of("insults", "threats");

    @Test
    void readsVerdict() throws ProviderException
    {
        AIResult r = VerdictParser.parse("{\"flagged\": true, \"categories\": [\"Insults\"], \"severity\": 7,"
                + " \"terms\": [\"dummy\", \" \"], \"reason\": \"name-calling\"}", KNOWN);
        assertEquals(AIResult.Status.FLAGGED, r.status);
        assertEquals(Set.of("insults"), r.categories);
        assertEquals(3, r.severity);
        assertEquals(List.of("dummy"), r.terms);
        assertEquals("name-calling", r.reason);
    }

    @Test
    void readsFencedVerdict() throws ProviderException
    {
        AIResult r = VerdictParser.parse("Here is my verdict:\n```json\n{\"flagged\": false, \"categories\": [],"
                + " \"terms\": [], \"reason\": \"\"}\n```", KNOWN);
        assertEquals(AIResult.Status.CLEAN, r.status);
        assertEquals(0, r.severity);
    }

    @Test
    void dropsUnknownCategories() throws ProviderException
    {
        AIResult r = VerdictParser.parse("{\"flagged\": true, \"categories\": [\"spam\", \"threats\"]}", KNOWN);
        assertEquals(Set.of("threats"), r.categories);
        // no severity given: a flag counts as 1
        assertEquals(1, r.severity);
    }

    @Test
    void rejectsEmptyAndGarbage()
    {
        for (String answer : new String[]{null, "  ", "I cannot judge this.", "{flagged: maybe", "{\"reason\": \"x\"}"})
        {
            ProviderException e = assertThrows(ProviderException.class, () -> VerdictParser.parse(answer, KNOWN));
            assertEquals(ProviderException.Kind.PARSE, e.kind);
        }
    }
}
