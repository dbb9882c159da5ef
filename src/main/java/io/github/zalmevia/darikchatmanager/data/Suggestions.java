/*
 * Tallies how often candidate words are seen, separately for blocking (ADD) and allowing (ALLOW),
 * and lists the ones seen at least SHOW_AFTER times for someone to act on. Entries are keyed by
 * type and lowercased word. Rejected ones stay in the map so later sightings are ignored rather
 * than counted again. Public methods lock on the instance, and a dirty flag tells DataStore to
 * rewrite the file.
 */
package io.github.zalmevia.darikchatmanager.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Words the plugin keeps noticing that it probably should know about.
 *
 * Every sighting of a word is counted. When one word shows up often enough it is listed for the
 * owner to add (or allow) themselves.
 */
public final class Suggestions {

    /** how many times a word has to appear before we bother mentioning it */
    public static final int SHOW_AFTER = 3;

    public enum Type {
        /** suggested for blocking */
        ADD,
        /** suggested for allowing */
        ALLOW
    }

    public static final class Suggestion {
        public final Type type;
        public final String word;
        /** the category it would go under */
        public volatile String category;
        public volatile int count;
        public volatile String example;
        public volatile boolean rejected;

        Suggestion(Type type, String word, String category, String example) {
            this.type = type;
            this.word = word;
            this.category = category;
            this.example = example;
        }

        public String id() {
            return key(type, word);
        }
    }

    private final Map<String, Suggestion> items = new LinkedHashMap<>();
    private final AtomicBoolean dirty = new AtomicBoolean();

    static String key(Type type, String word) {
        // e.g. ADD and Swear give add:swear, so case never splits a word, and the same word can
        // appear once under each type.
        return type.name().toLowerCase(Locale.ROOT) + ":" + word.toLowerCase(Locale.ROOT);
    }

    /** counts one more sighting of a word */
    public synchronized void count(Type type, String word, String category, String example) {
        // words are trimmed and lowercased before the length check, so " a " is dropped as one
        // character.
        String w = word.trim().toLowerCase(Locale.ROOT);
        if (w.length() < 2 || w.length() > 40) {
            return;
        }
        // a new entry starts at count 0 and is bumped to 1 below. The latest example always
        // replaces the old one, but a null category keeps the previous one.
        Suggestion suggestion = items.computeIfAbsent(key(type, w), k -> new Suggestion(type, w, category, example));
        if (suggestion.rejected) {
            return;
        }
        suggestion.count++;
        suggestion.example = example;
        if (category != null) {
            suggestion.category = category;
        }
        dirty.set(true);

        // keeps the list from growing without bound
        if (items.size() > 500) {
            // the non-rejected entry with the lowest count goes. On a tie, min keeps the earliest
            // in insertion order, so an older single sighting is removed before the one just
            // added.
            items.values().stream().filter(s -> !s.rejected)
                    .min(Comparator.comparingInt(s -> s.count))
                    .ifPresent(s -> items.remove(s.id()));
        }
    }

    public synchronized List<Suggestion> pending() {
        List<Suggestion> out = new ArrayList<>();
        for (Suggestion suggestion : items.values()) {
            if (!suggestion.rejected && suggestion.count >= SHOW_AFTER) {
                out.add(suggestion);
            }
        }
        // the negated count puts the highest first, and ties keep map insertion order because
        // List.sort is stable.
        out.sort(Comparator.comparingInt(s -> -s.count));
        return out;
    }

    public synchronized Suggestion get(String id) {
        return items.get(id);
    }

    public synchronized void remove(String id) {
        items.remove(id);
        dirty.set(true);
    }

    /**
     * kept rather than removed so count can't bring the word back; remove forgets the word
     * entirely and lets it be counted again from zero.
     */
    public synchronized void reject(String id) {
        Suggestion suggestion = items.get(id);
        if (suggestion != null) {
            suggestion.rejected = true;
            dirty.set(true);
        }
    }

    boolean dirty() {
        return dirty.getAndSet(false);
    }

    // ---- persistence ---------------------------------------------------------------------

    synchronized void load(YamlConfiguration yaml) {
        for (String key : yaml.getKeys(false)) {
            ConfigurationSection s = yaml.getConfigurationSection(key);
            if (s == null) {
                continue;
            }
            try {
                // an unknown type makes valueOf throw and that entry is skipped; words load as
                // stored, and entries with an empty word are dropped.
                Type type = Type.valueOf(s.getString("type", "ADD").toUpperCase(Locale.ROOT));
                Suggestion suggestion = new Suggestion(type, s.getString("word", ""), s.getString("category"), s.getString("example", ""));
                suggestion.count = s.getInt("count", 0);
                suggestion.rejected = s.getBoolean("rejected", false);
                if (!suggestion.word.isEmpty()) {
                    items.put(suggestion.id(), suggestion);
                }
            } catch (Exception ignored) {
            }
        }
    }

    synchronized void save(YamlConfiguration yaml) {
        int i = 0;
        for (Suggestion s : items.values()) {
            // keys are positional (s0, s1, ...) rather than the word, so a word containing a dot
            // can't turn into nested YAML; load ignores the key names.
            String key = "s" + (i++);
            yaml.set(key + ".type", s.type.name());
            yaml.set(key + ".word", s.word);
            yaml.set(key + ".category", s.category);
            yaml.set(key + ".count", s.count);
            yaml.set(key + ".example", s.example);
            if (s.rejected) {
                yaml.set(key + ".rejected", true);
            }
        }
    }
}
