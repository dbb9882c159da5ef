/*
 * Keeps the plugin's persistent state in memory and moves it to and from three YAML files under
 * data/: per-player records, counters plus per-provider ai usage, and word suggestions. load fills
 * the maps from whichever files exist. Callers then change records and call changed(), while Stats
 * and Suggestions raise their own dirty flags. saveIfChanged writes all three files only when one
 * of those flags is up. save rebuilds each file from scratch, so anything not held in memory is
 * not in the file either.
 */
package io.github.zalmevia.darikchatmanager.data;

import io.github.zalmevia.darikchatmanager.config.YamlFiles;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class DataStore {

    /**
     * relative paths handed to YamlFiles.file; their folder part matches the "data" folder that
     * save creates.
     */
    private static final String PLAYERS = "data/players.yml";
    private static final String STATS = "data/stats.yml";
    private static final String SUGGESTIONS = "data/suggestions.yml";

    /**
     * concurrent map, so lookups from other threads don't need the store's lock, and save can walk
     * it while it is still being changed.
     */
    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();
    private final Stats stats = new Stats();
    private final Suggestions suggestions = new Suggestions();
    /**
     * raised by changed() and setAiUsage, cleared by saveIfChanged as it tests it.
     */
    private final AtomicBoolean dirty = new AtomicBoolean();
    private final Consumer<String> log;

    // how many ai calls each provider has used on aiUsageDay, saved inside stats.yml.
    private final Map<String, Integer> aiUsage = new LinkedHashMap<>();
    /**
     * the day the counts in aiUsage belong to; set to today by setAiUsage and restored from the
     * file by load.
     */
    private LocalDate aiUsageDay = LocalDate.now();

    public DataStore(Consumer<String> log) {
        this.log = log;
    }

    // ---- players -------------------------------------------------------------------------

    public PlayerData get(UUID uuid, String name) {
        // creates a record the first time a uuid is seen. A new record is not marked changed,
        // since it only becomes worth saving once it holds strikes, offenses, history, a mute or
        // alertsOff.
        PlayerData data = players.computeIfAbsent(uuid, id -> new PlayerData(id, name));
        // renames are saved so findByName finds the new name; a null name never overwrites the
        // stored one.
        if (name != null && !name.equals(data.name)) {
            data.name = name;
            changed();
        }
        return data;
    }

    public PlayerData find(UUID uuid) {
        return players.get(uuid);
    }

    public PlayerData findByName(String name) {
        // linear, case-insensitive scan. If two records share a name, the one met first in the
        // map's unspecified order wins, and null comes back when none match.
        for (PlayerData data : players.values()) {
            if (data.name != null && data.name.equalsIgnoreCase(name)) {
                return data;
            }
        }
        return null;
    }

    public Collection<PlayerData> all() {
        // live view of the map, not a copy.
        return players.values();
    }

    public Stats stats() {
        return stats;
    }

    public Suggestions suggestions() {
        return suggestions;
    }

    public void changed() {
        dirty.set(true);
    }

    // ---- ai usage per provider -----------------------------------------------------------

    public synchronized Map<String, Integer> aiUsage(LocalDate[] day) {
        // the day is handed back through day[0], so callers pass an array with at least one slot;
        // the returned map is a copy the caller may change freely.
        day[0] = aiUsageDay;
        return new LinkedHashMap<>(aiUsage);
    }

    public synchronized void setAiUsage(Map<String, Integer> usage) {
        // replaces the whole table and stamps it with today's date, e.g. {a=3} over {a=2, b=1}
        // leaves only a=3.
        aiUsageDay = LocalDate.now();
        aiUsage.clear();
        aiUsage.putAll(usage);
        dirty.set(true);
    }

    // ---- load ----------------------------------------------------------------------------

    public void load() {
        // entries are merged into what is already in memory. A key that isn't a UUID, or a strike
        // that isn't a number, throws inside the try and drops only that player, with a log line.
        File file = YamlFiles.file(PLAYERS);
        if (file.exists()) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            for (String key : yaml.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    ConfigurationSection s = yaml.getConfigurationSection(key);
                    if (s == null) {
                        continue;
                    }
                    PlayerData data = new PlayerData(uuid, s.getString("name", "?"));
                    // strikes are stored as raw timestamps, not counts, so they expire correctly
                    for (Object t : s.getList("strikes", new ArrayList<>())) {
                        data.strikes.add(Long.parseLong(t.toString()));
                    }
                    data.offenses = s.getInt("offenses", 0);
                    data.mutedUntil = s.getLong("muted_until", 0);
                    data.muteReason = s.getString("mute_reason", "");
                    data.alertsOff = s.getBoolean("alerts_off", false);
                    data.loadHistory(s.getStringList("history"));
                    players.put(uuid, data);
                } catch (Exception ex) {
                    log.accept("Skipped a broken entry in " + PLAYERS + ": " + key);
                }
            }
        }

        File statsFile = YamlFiles.file(STATS);
        if (statsFile.exists()) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(statsFile);
            stats.load(yaml);
            // ai_usage sits in the stats file beside the counters Stats reads; a missing or
            // unparseable day falls back to today.
            ConfigurationSection usage = yaml.getConfigurationSection("ai_usage");
            if (usage != null) {
                try {
                    aiUsageDay = LocalDate.parse(usage.getString("day", LocalDate.now().toString()));
                } catch (Exception ex) {
                    aiUsageDay = LocalDate.now();
                }
                ConfigurationSection counts = usage.getConfigurationSection("used");
                if (counts != null) {
                    for (String provider : counts.getKeys(false)) {
                        aiUsage.put(provider, counts.getInt(provider));
                    }
                }
            }
        }

        File suggestionsFile = YamlFiles.file(SUGGESTIONS);
        if (suggestionsFile.exists()) {
            suggestions.load(YamlConfiguration.loadConfiguration(suggestionsFile));
        }
    }

    // ---- save ----------------------------------------------------------------------------

    public void saveIfChanged() {
        // getAndSet clears the player flag as it tests it. Because || stops early, the stats and
        // suggestions flags are only read, and so only cleared, when the player flag was down.
        if (dirty.getAndSet(false) || stats.dirty() || suggestions.dirty()) {
            save();
        }
    }

    /**
     * synchronized so two saves can't interleave their file writes, and so aiUsage is read under
     * the same lock setAiUsage writes it with. Any exception ends the save with a log line,
     * possibly after some files were already written.
     */
    public synchronized void save() {
        try {
            File folder = YamlFiles.file("data");
            if (!folder.exists() && !folder.mkdirs()) {
                log.accept("Could not create the data folder");
                return;
            }

            // players: only writes the ones that are worth keeping
            YamlConfiguration yaml = new YamlConfiguration();
            for (PlayerData data : players.values()) {
                if (!data.worthSaving()) {
                    continue;
                }
                String key = data.uuid.toString();
                yaml.set(key + ".name", data.name);
                List<Long> strikes;
                // copied under the record's own lock, the one addStrike and forget hold, so the
                // list can't change while it is being copied.
                synchronized (data) {
                    strikes = new ArrayList<>(data.strikes);
                }
                yaml.set(key + ".strikes", strikes);
                yaml.set(key + ".offenses", data.offenses);
                // fields at their defaults are left out, and load reads the same defaults back,
                // e.g. no muted_until means 0, not muted.
                if (data.mutedUntil != 0) {
                    yaml.set(key + ".muted_until", data.mutedUntil);
                    yaml.set(key + ".mute_reason", data.muteReason);
                }
                if (data.alertsOff) {
                    yaml.set(key + ".alerts_off", true);
                }
                yaml.set(key + ".history", data.historyLines());
            }
            yaml.save(YamlFiles.file(PLAYERS));

            // stats + the ai usage
            YamlConfiguration statsYaml = new YamlConfiguration();
            stats.save(statsYaml);
            statsYaml.set("ai_usage.day", aiUsageDay.toString());
            for (Map.Entry<String, Integer> entry : aiUsage.entrySet()) {
                // provider names are lowercased on the way out, so after a reload the keys are
                // lowercase even if setAiUsage got them in another case.
                statsYaml.set("ai_usage.used." + entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
            }
            statsYaml.save(YamlFiles.file(STATS));

            YamlConfiguration suggestionsYaml = new YamlConfiguration();
            suggestions.save(suggestionsYaml);
            suggestionsYaml.save(YamlFiles.file(SUGGESTIONS));
        } catch (Exception ex) {
            log.accept("Could not save the data files: " + ex.getMessage());
        }
    }
}
