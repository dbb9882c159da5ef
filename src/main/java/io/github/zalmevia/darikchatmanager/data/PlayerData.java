/*
 * Holds one player's moderation record: expiring strikes, an offense count, a mute deadline, an
 * alert switch and a capped list of recent caught messages. Mutating methods and the persistence
 * helpers lock on the instance, so DataStore copies strikes under that same lock when saving.
 * Single fields are volatile so they can be read without the lock.
 */
package io.github.zalmevia.darikchatmanager.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Everything we know about one player. */
public final class PlayerData {

    /**
     * history keeps at most this many entries, newest first.
     */
    public static final int HISTORY = 15;

    /** One caught message. */
    public static final class Entry {
        public final long time;
        public final String category;
        public final String action;
        public final String message;

        public Entry(long time, String category, String action, String message) {
            this.time = time;
            this.category = category;
            this.action = action;
            this.message = message;
        }

        /** time|category|action|message - the message goes last so it can keep any separator */
        String serialize() {
            // newlines become spaces so each entry stays one YAML list line. parse splits with a
            // limit of 4, which leaves any | inside the message intact, e.g. 5|spam|block|a|b
            // gives the message a|b.
            return time + "|" + category + "|" + action + "|" + message.replace("\n", " ");
        }

        static Entry parse(String line) {
            String[] parts = line.split("\\|", 4);
            // lines with fewer than four fields, or with a non-numeric time, give null, and
            // loadHistory drops them.
            if (parts.length < 4) {
                return null;
            }
            try {
                return new Entry(Long.parseLong(parts[0]), parts[1], parts[2], parts[3]);
            } catch (NumberFormatException ex) {
                return null;
            }
        }
    }

    public final UUID uuid;
    public volatile String name;
    /** timestamps of recent strikes */
    public final List<Long> strikes = new ArrayList<>();
    public volatile int offenses;
    /** 0 = not muted, Long.MAX_VALUE = muted forever */
    public volatile long mutedUntil;
    public volatile String muteReason = "";
    public volatile boolean alertsOff;
    public final List<Entry> history = new ArrayList<>();

    public PlayerData(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /** number of strikes that have not expired yet */
    public synchronized int strikes(long period) {
        forget(period);
        return strikes.size();
    }

    /** clears all strikes once the newest one is older than the period */
    public synchronized void forget(long period) {
        // a period of zero or less turns expiry off. Strikes are appended in time order, so the
        // last one is the newest. With period 60000 and the newest strike 61000 ms old, all are
        // cleared; if the newest is 59000 ms old, every strike is kept, however old the others
        // are.
        if (period <= 0 || strikes.isEmpty()) {
            return;
        }
        long newest = strikes.get(strikes.size() - 1);
        if (System.currentTimeMillis() - newest > period) {
            strikes.clear();
        }
    }

    /** adds a strike and returns the total */
    public synchronized int addStrike(long period) {
        forget(period);
        strikes.add(System.currentTimeMillis());
        return strikes.size();
    }

    public synchronized void clearStrikes() {
        strikes.clear();
    }

    public boolean muted() {
        // read once so the zero check and the comparison see the same value.
        long until = mutedUntil;
        return until != 0 && (until == Long.MAX_VALUE || until > System.currentTimeMillis());
    }

    public long muteLeft() {
        long until = mutedUntil;
        if (until == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        // an expired mute and no mute (0) both give 0 here.
        return Math.max(0, until - System.currentTimeMillis());
    }

    public synchronized void record(String category, String action, String message) {
        offenses++;
        // inserted at the front so the list stays newest first; the trim then drops the oldest
        // from the tail.
        history.add(0, new Entry(System.currentTimeMillis(), category, action, message));
        while (history.size() > HISTORY) {
            history.remove(history.size() - 1);
        }
    }

    public synchronized List<Entry> history() {
        return new ArrayList<>(history);
    }

    /** true if this record carries information worth writing to disk */
    public synchronized boolean worthSaving() {
        // an expired mute alone doesn't count, so a record holding nothing else is left out of the
        // next save.
        return !strikes.isEmpty() || muted() || !history.isEmpty() || alertsOff || offenses > 0;
    }

    // ---- persistence ---------------------------------------------------------------------

    synchronized List<String> historyLines() {
        List<String> out = new ArrayList<>();
        for (Entry entry : history) {
            out.add(entry.serialize());
        }
        return out;
    }

    synchronized void loadHistory(List<String> lines) {
        history.clear();
        for (String line : lines) {
            Entry entry = Entry.parse(line);
            if (entry != null) {
                history.add(entry);
            }
        }
    }
}
