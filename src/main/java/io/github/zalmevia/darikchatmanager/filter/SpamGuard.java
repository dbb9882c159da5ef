/*
 * Tracks what each player last said, to stop chat spam. check only reads: it compares a message
 * with the player's last delivered one of the same kind (chat or command) for slow mode, the
 * cooldown and repeats. sent records a delivered message, and previous hands the latest lines to
 * the AI as context. The static helpers clean a message: invisible characters out, long runs of
 * one letter cut, and shouting lower-cased. Checks come from the async chat thread, so the
 * per-player records are kept in a concurrent map and read under their own lock.
 */
package io.github.zalmevia.darikchatmanager.filter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Cooldown, repeat and slow-mode checks, plus the flood, caps and invisible-character fixes. */
public final class SpamGuard
{
    /** The most lines kept per player; ai.yml allows at most 10 previous messages. */
    private static final int HISTORY = 10;
    /** Messages with fewer letters than this are never lower-cased, so "OK" or "I" stay. */
    private static final int CAPS_MIN_LETTERS = 5;

    private final Map<UUID, Track> tracks = new ConcurrentHashMap<>();

    /**
     * Why a message was stopped. key follows "player." in the messages files:
     * player.chat_slow, player.spam_cooldown or player.spam_repeat.
     */
    public static final class Hit
    {
        public final String key;
        /** How long until the player may talk again; 0 for a repeat. */
        public final long waitMillis;

        private Hit(String key, long waitMillis)
        {
            this.key = key;
            this.waitMillis = waitMillis;
        }
    }

    /** One player's last chat line and last command text, with when they went out. */
    private static final class Track
    {
        long chatAt;
        long commandAt;
        String chat;
        String command;
        final Deque<String> history = new ArrayDeque<>();
    }

    // ---- tracking ----------------------------------------------------------

    /**
     * Null when the message may go. Slow mode is checked first, then the cooldown, then repeats;
     * a zero time or false turns that rule off. Nothing is recorded here: only sent does that.
     */
    public Hit check(UUID uuid, String message, boolean isChat, long cooldownMillis, boolean blockRepeats,
            long slowMillis)
    {
        Track track = tracks.get(uuid);
        if (track == null) return null;
        long now = System.currentTimeMillis();
        synchronized (track) {
            long last = isChat ? track.chatAt : track.commandAt;
            long since = now - last;
            if (isChat && slowMillis > 0 && since < slowMillis) {
                return new Hit("chat_slow", slowMillis - since);
            }
            if (cooldownMillis > 0 && since < cooldownMillis) {
                return new Hit("spam_cooldown", cooldownMillis - since);
            }
            // A repeat is the same text as the last one of its kind, ignoring case and the
            // spaces around it.
            String previous = isChat ? track.chat : track.command;
            if (blockRepeats && previous != null && previous.equalsIgnoreCase(message.trim())) {
                return new Hit("spam_repeat", 0);
            }
        }
        return null;
    }

    /** Records a delivered message, so the next check compares against it. */
    public void sent(UUID uuid, String message, boolean isChat)
    {
        Track track = tracks.computeIfAbsent(uuid, id -> new Track());
        long now = System.currentTimeMillis();
        String text = message.trim();
        synchronized (track) {
            if (isChat) {
                track.chatAt = now;
                track.chat = text;
            } else {
                track.commandAt = now;
                track.command = text;
            }
            track.history.addLast(text);
            if (track.history.size() > HISTORY) track.history.removeFirst();
        }
    }

    /** Up to count of the player's latest delivered lines, oldest first; empty when none. */
    public List<String> previous(UUID uuid, int count)
    {
        Track track = tracks.get(uuid);
        if (track == null || count <= 0) return new ArrayList<>();
        synchronized (track) {
            List<String> all = new ArrayList<>(track.history);
            return new ArrayList<>(all.subList(Math.max(0, all.size() - count), all.size()));
        }
    }

    /** Drops a player who left. */
    public void forget(UUID uuid)
    {
        tracks.remove(uuid);
    }

    // ---- message fixes -----------------------------------------------------

    /**
     * Removes characters that show nothing: format characters such as zero-width spaces and joiners,
     * control characters, and the blank filler letters used to pad names and words.
     */
    public static String stripInvisible(String text)
    {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int type = Character.getType(ch);
            if (type == Character.FORMAT || type == Character.CONTROL) continue;
            if (ch == '\u034F' || ch == '\u115F' || ch == '\u1160' || ch == '\u3164' || ch == '\uFFA0') continue;
            out.append(ch);
        }
        return out.toString();
    }

    /**
     * Cuts every run of one letter longer than max down to max: with 3, "heeeeey" becomes "heeey".
     * Only letters are cut, so numbers such as 10000 stay whole; max 0 or less changes nothing.
     */
    public static String fixFlood(String text, int max)
    {
        if (max <= 0) return text;
        StringBuilder out = new StringBuilder(text.length());
        int run = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            run = i > 0 && text.charAt(i - 1) == ch ? run + 1 : 1;
            if (run > max && Character.isLetter(ch)) continue;
            out.append(ch);
        }
        return out.toString();
    }

    /**
     * Lower-cases the whole message when more than percent of its letters are capitals, e.g. with
     * 70, "STOP THAT" (100%) becomes "stop that" and "Hello There" (20%) stays.
     */
    public static String fixCaps(String text, int percent)
    {
        int letters = 0;
        int upper = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!Character.isLetter(ch)) continue;
            letters++;
            if (Character.isUpperCase(ch)) upper++;
        }
        if (letters < CAPS_MIN_LETTERS || upper * 100 <= percent * letters) return text;
        return text.toLowerCase(Locale.ROOT);
    }
}
