/*
 * The wrapping and shortening rules of Text.
 */
package io.github.zalmevia.darikchatmanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class TextTest
{
    @Test
    void wrapBreaksAtSpacesAndCutsLongWords()
    {
        assertEquals(List.of("one two", "three"), Text.wrap("one two three", 8));
        // With a width of 5, abcdefghijkl is cut into abcde, fghij and kl, and kl then shares a
        // line with cd because kl cd is exactly 5.
        assertEquals(List.of("ab", "abcde", "fghij", "kl cd"), Text.wrap("ab abcdefghijkl cd", 5));
    }

    @Test
    void shortenKeepsShortTextAndCutsLongTextToTheLimit()
    {
        assertEquals("short", Text.shorten("short", 5));
        // The limit of 6 includes the three dots, so only three letters stay.
        assertEquals("abc...", Text.shorten("abcdefghij", 6));
    }
}
