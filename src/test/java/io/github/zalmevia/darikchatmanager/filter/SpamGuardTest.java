/*
 * The spam rules: cooldown, repeats and slow mode from check and sent, and the static fixes for
 * floods, caps and invisible characters.
 */
package io.github.zalmevia.darikchatmanager.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SpamGuardTest
{
    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * guard.
     */
    private final SpamGuard guard = new SpamGuard();
    private final UUID player = UUID.randomUUID();

    @Test
    void cooldownBlocksAFastSecondMessageOfTheSameKind()
    {
        // check only reads the history; the message is recorded only by sent on the next line.
        assertNull(guard.check(player, "hello", true, 60_000, false, 0));
        guard.sent(player, "hello", true);

        // The text differs from hello, yet the cooldown hits: it counts time since the last chat
        // line, whatever its text.
        SpamGuard.Hit hit = guard.check(player, "other", true, 60_000, false, 0);
        assertEquals("spam_cooldown", hit.key);
        assertTrue(hit.waitMillis > 0 && hit.waitMillis <= 60_000);
        // Commands keep their own time, and a zero cooldown is off.
        assertNull(guard.check(player, "other", false, 60_000, false, 0));
        assertNull(guard.check(player, "other", true, 0, false, 0));
    }

    @Test
    void repeatIsBlockedIgnoringCaseUntilForgotten()
    {
        guard.sent(player, "Hello there", true);
        // The sent line matches after trimming and ignoring case, so the repeat rule hits.
        assertEquals("spam_repeat", guard.check(player, " hello THERE ", true, 0, true, 0).key);
        // A different text is not a repeat.
        assertNull(guard.check(player, "hello again", true, 0, true, 0));
        // With the fifth argument false, the repeat check is off for the same text.
        assertNull(guard.check(player, "hello there", true, 0, false, 0));

        // forget drops the player's history, so the same line passes again.
        guard.forget(player);
        assertNull(guard.check(player, "hello there", true, 0, true, 0));
    }

    @Test
    void slowModeAppliesToChatOnlyAndComesFirst()
    {
        guard.sent(player, "hi", true);
        guard.sent(player, "hi", false);
        // Both slow mode (5000) and the cooldown (1000) apply to chat, and slow mode is reported.
        // A wait above 1000 shows the wait comes from the 5000 limit.
        SpamGuard.Hit hit = guard.check(player, "hi", true, 1_000, true, 5_000);
        assertEquals("chat_slow", hit.key);
        assertTrue(hit.waitMillis > 1_000);
        // For a command, slow mode is skipped, so the repeat of the command hi is what is caught.
        assertEquals("spam_repeat", guard.check(player, "hi", false, 0, true, 5_000).key);
    }

    @Test
    void previousGivesTheLatestLinesOldestFirst()
    {
        // Even i are chat lines and odd i are commands, so previous mixes both kinds in the order
        // they were sent.
        for (int i = 1; i <= 12; i++) guard.sent(player, "line " + i, i % 2 == 0);
        assertEquals(List.of("line 11", "line 12"), guard.previous(player, 2));
        // Asking for 50 gives 10, so only the latest 10 lines of the 12 are kept.
        assertEquals(10, guard.previous(player, 50).size());
        // A player with no history gives an empty list, not null.
        assertTrue(guard.previous(UUID.randomUUID(), 2).isEmpty());
    }

    @Test
    void fixFloodCutsLongRunsOfLettersOnly()
    {
        // A run of 8 letters is cut to the limit of 3.
        assertEquals("aaa", SpamGuard.fixFlood("aaaaaaaa", 3));
        // Only letter runs are cut: 10000 and !!!! stay as they are.
        assertEquals("heeey 10000!!!!", SpamGuard.fixFlood("heeeeeeey 10000!!!!", 3));
        // A limit of 0 turns the fix off.
        assertEquals("aaaaaa", SpamGuard.fixFlood("aaaaaa", 0));
    }

    @Test
    void fixCapsLowersOnlyShoutingAboveThePercent()
    {
        // All the letters are capitals, which is above 70 percent, so the whole text is lowered.
        assertEquals("stop that now", SpamGuard.fixCaps("STOP THAT NOW", 70));
        // Two capitals in ten letters is under the percent, so the text is left as it is.
        assertEquals("Hello There", SpamGuard.fixCaps("Hello There", 70));
        // Short words keep their capitals.
        assertEquals("OK", SpamGuard.fixCaps("OK", 70));
    }

    @Test
    void stripInvisibleRemovesZeroWidthAndFillerCharacters()
    {
        // A zero width space, a zero width joiner, a byte order mark, a Hangul filler and a soft
        // hyphen are all removed, so badword is whole again and the normal space stays.
        assertEquals("badword ok", SpamGuard.stripInvisible("b\u200Ba\u200Dd\uFEFFw\u3164ord\u00AD ok"));
    }
}
