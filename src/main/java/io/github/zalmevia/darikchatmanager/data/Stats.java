/*
 * Counts named events both for all time and for the current calendar day, and moves them to and
 * from the stats YAML. Every add and every today() read first calls roll, which empties the day
 * map when the local date has changed, so yesterday's numbers never show up as today's. The dirty
 * flag tells DataStore whether a save is due.
 */
package io.github.zalmevia.darikchatmanager.data;

import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Counters, kept as lifetime totals and for the current day. */
public final class Stats {

    public static final String CHECKED = "checked";
    public static final String SUSPICIOUS = "suspicious";
    public static final String AI_CHECKS = "ai_checks";
    public static final String AI_FLAGGED = "ai_flagged";
    public static final String AI_CLEAN = "ai_clean";
    public static final String AI_UNAVAILABLE = "ai_unavailable";
    public static final String CENSORED = "censored";
    public static final String BLOCKED = "blocked";
    public static final String NOTIFIED = "notified";
    public static final String STRIKES = "strikes";
    public static final String MUTES = "mutes";
    public static final String SPAM = "spam";
    public static final String ADS = "advertising";

    /**
     * keys may contain dots, e.g. category.spam, and YAML stores those as nested sections.
     */
    private final Map<String, AtomicLong> total = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> today = new ConcurrentHashMap<>();
    private volatile LocalDate day = LocalDate.now();
    private final AtomicBoolean dirty = new AtomicBoolean();

    public void add(String key) {
        add(key, 1);
    }

    public void add(String key, long amount) {
        roll();
        // roll runs first so an increment made just after midnight lands in the fresh day map.
        total.computeIfAbsent(key, k -> new AtomicLong()).addAndGet(amount);
        today.computeIfAbsent(key, k -> new AtomicLong()).addAndGet(amount);
        dirty.set(true);
    }

    /** bumps the per-category counter */
    public void category(String category) {
        add("category." + category);
    }

    public long total(String key) {
        AtomicLong value = total.get(key);
        return value == null ? 0 : value.get();
    }

    public long today(String key) {
        roll();
        AtomicLong value = today.get(key);
        return value == null ? 0 : value.get();
    }

    /** every category that ever fired, with its lifetime count, sorted by name */
    public Map<String, Long> categoriesTotal() {
        Map<String, Long> out = new TreeMap<>();
        for (Map.Entry<String, AtomicLong> entry : total.entrySet()) {
            if (entry.getKey().startsWith("category.")) {
                out.put(entry.getKey().substring("category.".length()), entry.getValue().get());
            }
        }
        return out;
    }

    /**
     * checked again under the lock so two threads crossing midnight clear the map only once; day
     * is volatile, so the unlocked check sees the newest date.
     */
    private void roll() {
        LocalDate now = LocalDate.now();
        if (!now.equals(day)) {
            synchronized (this) {
                if (!now.equals(day)) {
                    today.clear();
                    day = now;
                }
            }
        }
    }

    boolean dirty() {
        // reads and clears in one step, so a second call with no adds in between returns false.
        return dirty.getAndSet(false);
    }

    // ---- persistence ---------------------------------------------------------------------

    void load(YamlConfiguration yaml) {
        ConfigurationSection t = yaml.getConfigurationSection("total");
        if (t != null) {
            // deep keys, with sections skipped, rebuild the dotted names, e.g. total: category:
            // spam: 4 comes back as category.spam = 4.
            for (String key : t.getKeys(true)) {
                if (!t.isConfigurationSection(key)) {
                    total.put(key, new AtomicLong(t.getLong(key)));
                }
            }
        }
        try {
            // a missing day parses as an empty string and throws, and a day other than today is
            // ignored; both leave today's counts empty.
            LocalDate saved = LocalDate.parse(yaml.getString("today.day", ""));
            if (saved.equals(LocalDate.now())) {
                ConfigurationSection d = yaml.getConfigurationSection("today.counts");
                if (d != null) {
                    for (String key : d.getKeys(true)) {
                        if (!d.isConfigurationSection(key)) {
                            today.put(key, new AtomicLong(d.getLong(key)));
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    void save(YamlConfiguration yaml) {
        for (Map.Entry<String, AtomicLong> entry : total.entrySet()) {
            yaml.set("total." + entry.getKey(), entry.getValue().get());
        }
        // the day is written with the counts so load restores them only while the date still
        // matches.
        yaml.set("today.day", day.toString());
        for (Map.Entry<String, AtomicLong> entry : today.entrySet()) {
            yaml.set("today.counts." + entry.getKey(), entry.getValue().get());
        }
    }
}
