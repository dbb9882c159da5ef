/*
 * Turns config.yml into one object of public fields that the rest of the plugin reads. load reads
 * the file and puts the bundled defaults underneath it. parse then reads the sections in a fixed
 * order. It lower-cases keys, clamps numbers into range and adds a ConfigProblem to the caller's
 * list for each value it cannot use. The nested Reader handles choices, actions and durations, and
 * it writes to the same list. parse returns settings only when ConfigProblem.hasErrors finds no
 * error in that list.
 */
package io.github.zalmevia.darikchatmanager.config;

import io.github.zalmevia.darikchatmanager.updater.DarikUpdater;
import io.github.zalmevia.darikchatmanager.util.Durations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The options read from {@code config.yml}. A value Darik cannot use is
 * reported as a {@link ConfigProblem}.
 */
public final class Settings {

    /**
     * The name is used to read the file, to find lines for problem reports and as the default file
     * for Reader.
     */
    public static final String FILE = "config.yml";

    /**
     * parse fills this by upper-casing one of the accepted censor_style strings, so each constant
     * must match its string upper-cased or valueOf would throw.
     */
    public enum CensorStyle {
        STARS, FIRST_LETTER, SYMBOLS, TEXT
    }

    // ----- General ----------------------------------------------------------

    public String language = "en";

    /** Detection mode: {@code false} = normal, {@code true} = watch mode. */
    public boolean watch;

    public boolean checkChat = true;
    public boolean checkCommands = true;
    public boolean checkSigns = true;
    public boolean checkBooks = true;
    public boolean checkAnvil = true;

    /** The word lists to read, lower case and without {@code .yml}. */
    public List<String> wordLists = new ArrayList<>();

    /** Every category in {@code config.yml}, in file order. Keys lower case. */
    public Map<String, Category> categories = new LinkedHashMap<>();

    // ----- Censoring --------------------------------------------------------

    public CensorStyle censorStyle = CensorStyle.STARS;
    public String censorText = "***";

    // ----- Spam -------------------------------------------------------------

    public boolean spamEnabled = true;
    /**
     * The config gives this in seconds and may use a fraction; parse multiplies by 1000, so 1.5
     * becomes 1500.
     */
    public long cooldownMillis = 1500;
    public boolean blockRepeats = true;
    public int maxRepeatedLetters = 3;
    public int maxCapsPercent = 70;
    public boolean spamStrike;

    // ----- Advertising ------------------------------------------------------

    public boolean adsEnabled = true;
    public Action adsAction = Action.BLOCK;
    public boolean adsStrike = true;
    public List<String> adsAllowed = new ArrayList<>();

    // ----- Punishments ------------------------------------------------------

    public List<Step> ladder = new ArrayList<>();
    /**
     * Starts with the same value that parse uses as its fallback for punishments.forget_after.
     */
    public long forgetAfterMillis = Durations.parse("3d");
    public boolean strikeWithoutAi = true;

    // ----- Notifications ----------------------------------------------------

    public boolean notifyStaff = true;
    public boolean notifyConsole = true;
    public String discordWebhook = "";

    // ----- Commands ---------------------------------------------------------

    public Map<String, Integer> commands = new LinkedHashMap<>();
    public int logDays = 30;
    public String muteCommand = "";
    public String unmuteCommand = "";

    // ----- Advanced ---------------------------------------------------------

    public int fuzzyMinLength = 6;
    public boolean metrics = true;
    public boolean removeInvisible = true;
    public boolean autoUpdate = true;
    /**
     * parse replaces this list only when updates.sources is a non-empty list.
     */
    public List<String> updateSources = new ArrayList<>(List.of("modrinth", "hangar", "spigot"));
    public int minLetters = 2;

    /** Reads the options, or {@code null} if the file could not be read or has errors. */
    public static Settings load(List<ConfigProblem> problems) {
        // On a null result the reader has already recorded why, so this method only passes the
        // null on.
        YamlConfiguration yaml = YamlFiles.read(FILE, problems);
        if (yaml == null) {
            return null;
        }
        // Lookups made without their own fallback, such as word_lists, the categories section and
        // the ladder, can then resolve from the bundled file.
        yaml.setDefaults(YamlFiles.defaults(FILE));
        return parse(yaml, problems);
    }

    /** The options as the bundled defaults give them. */
    public static Settings defaults() {
        // Any problems land in a throwaway list, so the caller never sees them; a null comes back
        // if the bundled file itself has errors.
        return parse(YamlFiles.defaults(FILE), new ArrayList<>());
    }

    /**
     * Turns one already-loaded {@code config.yml} into settings.
     * Returns {@code null} when any error has been recorded.
     */
    static Settings parse(YamlConfiguration yaml, List<ConfigProblem> problems) {
        Settings settings = new Settings();
        Reader reader = new Reader(yaml, problems);

        // Only en or es is accepted; any other value records a problem and yields en.
        settings.language = reader.choice("language", "en", "en", "es");
        settings.watch = "watch".equals(reader.choice("mode", "normal", "normal", "watch"));

        settings.checkChat = yaml.getBoolean("check.chat", true);
        settings.checkCommands = yaml.getBoolean("check.commands", true);
        settings.checkSigns = yaml.getBoolean("check.signs", true);
        settings.checkBooks = yaml.getBoolean("check.books", true);
        settings.checkAnvil = yaml.getBoolean("check.anvil", true);

        // Every occurrence of .yml is removed after lower-casing, so "Swears.YML" becomes
        // "swears".
        settings.wordLists = YamlFiles.stringList(yaml.get("word_lists"));
        for (int i = 0; i < settings.wordLists.size(); i++) {
            settings.wordLists.set(i, settings.wordLists.get(i).toLowerCase(Locale.ROOT).replace(".yml", ""));
        }

        // Keys are lower-cased, so two categories that differ only in case collapse into one
        // entry; the later values win, but the entry keeps the position of the first.
        ConfigurationSection categories = yaml.getConfigurationSection("categories");
        if (categories != null) {
            for (String name : categories.getKeys(false)) {
                String path = "categories." + name;
                // The main action may not be nothing, while the action used without AI may be.
                Action action = reader.action(path + ".action", Action.CENSOR, false);
                Action offline = reader.action(path + ".without_ai", Action.NOTIFY, true);
                settings.categories.put(name.toLowerCase(Locale.ROOT), new Category(name.toLowerCase(Locale.ROOT),
                        yaml.getBoolean(path + ".enabled", true),
                        action,
                        yaml.getBoolean(path + ".strike", false),
                        offline,
                        yaml.getBoolean(path + ".ask_ai", true)));
            }
        }
        // An empty or absent section still lets parsing continue; a problem is recorded to say so.
        if (settings.categories.isEmpty()) {
            problems.add(new ConfigProblem(FILE, false,
                YamlFiles.findLine(FILE, "categories", null), "no_categories"));
        }

        String style = reader.choice("censor_style", "stars", "stars", "first_letter", "symbols", "text");
        // choice returns only one of the listed options or the fallback, so valueOf gets a known
        // name, for example first_letter becomes FIRST_LETTER.
        settings.censorStyle = CensorStyle.valueOf(style.toUpperCase(Locale.ROOT));
        settings.censorText = yaml.getString("censor_text", "***");

        settings.spamEnabled = yaml.getBoolean("spam.enabled", true);
        // The value is rounded to whole milliseconds and negative values become 0, so 0.25 gives
        // 250 and -2 gives 0.
        settings.cooldownMillis = Math.max(0, Math.round(yaml.getDouble("spam.cooldown", 1.5) * 1000.0));
        settings.blockRepeats = yaml.getBoolean("spam.block_repeats", true);
        settings.maxRepeatedLetters = Math.max(0, yaml.getInt("spam.max_repeated_letters", 3));
        // Clamped to the range 0 to 100, so 150 is stored as 100 and -5 as 0.
        settings.maxCapsPercent = Math.max(0, Math.min(100, yaml.getInt("spam.max_caps_percent", 70)));
        settings.spamStrike = yaml.getBoolean("spam.strike", false);

        settings.adsEnabled = yaml.getBoolean("advertising.enabled", true);
        settings.adsAction = reader.action("advertising.action", Action.BLOCK, false);
        settings.adsStrike = yaml.getBoolean("advertising.strike", true);
        for (String domain : YamlFiles.stringList(yaml.get("advertising.allowed"))) {
            settings.adsAllowed.add(domain.toLowerCase(Locale.ROOT)
                .replaceFirst("^https?://", "").replaceFirst("^www\\.", ""));
        }

        // The ladder is read raw because its items may be plain strings or maps. A map item
        // becomes a commands step only when its commands list is non-empty. Strings go through
        // Step.parse. Any item that fails is reported and skipped, so the valid steps keep their
        // order.
        Object ladder = yaml.get("punishments.ladder");
        if (ladder instanceof List<?> steps) {
            for (Object item : steps) {
                Step step = null;
                if (item instanceof Map || item instanceof ConfigurationSection) {
                    Object commands = item instanceof Map<?, ?> map
                        ? map.get("commands") : ((ConfigurationSection) item).get("commands");
                    List<String> list = YamlFiles.stringList(commands);
                    if (!list.isEmpty()) {
                        step = new Step(Step.Type.COMMANDS, 0, list);
                    }
                } else if (item != null) {
                    step = Step.parse(item.toString());
                }
                if (step == null) {
                    problems.add(new ConfigProblem(FILE, true,
                        YamlFiles.findLine(FILE, "ladder", item), "bad_step", String.valueOf(item)));
                    continue;
                }
                settings.ladder.add(step);
            }
        }
        // Reader.duration accepts 0 and records a problem for an unreadable value, then uses 3d.
        settings.forgetAfterMillis = reader.duration("punishments.forget_after", "3d");

        settings.notifyStaff = yaml.getBoolean("notifications.staff", true);
        settings.notifyConsole = yaml.getBoolean("notifications.console", true);
        settings.discordWebhook = yaml.getString("notifications.discord_webhook", "").trim();
        if (!settings.discordWebhook.isEmpty() && !settings.discordWebhook.startsWith("https://")) {
            problems.add(new ConfigProblem(FILE, false,
                YamlFiles.findLine(FILE, "discord_webhook", null), "bad_webhook"));
            settings.discordWebhook = "";
        }

        ConfigurationSection commands = yaml.getConfigurationSection("commands");
        if (commands != null) {
            for (String name : commands.getKeys(false)) {
                // A value that is not an integer reads as 0, and negative values become 0.
                settings.commands.put(name.toLowerCase(Locale.ROOT), Math.max(0, commands.getInt(name, 0)));
            }
        }
        settings.logDays = Math.max(0, yaml.getInt("advanced.log_days", 30));
        settings.muteCommand = yaml.getString("advanced.mute_command", "").trim();
        settings.unmuteCommand = yaml.getString("advanced.unmute_command", "").trim();

        // Zero stays zero, values from 1 to 4 are raised to 5 and larger values are kept: 3
        // becomes 5, 8 stays 8.
        settings.fuzzyMinLength = Math.max(0, yaml.getInt("advanced.fuzzy_min_length", 6));
        if (settings.fuzzyMinLength > 0 && settings.fuzzyMinLength < 5) {
            settings.fuzzyMinLength = 5;
        }
        settings.metrics = yaml.getBoolean("advanced.metrics", true);
        settings.removeInvisible = yaml.getBoolean("advanced.remove_invisible_characters", true);
        settings.minLetters = Math.max(0, yaml.getInt("advanced.min_letters", 2));
        settings.strikeWithoutAi = yaml.getBoolean("punishments.strike_without_ai", true);

        settings.autoUpdate = yaml.getBoolean("updates.auto_update", true);
        // Entries are kept as written, without trimming or lower-casing. Each one that
        // DarikUpdater.Source.parse rejects is reported and left out, so a list of only unknown
        // names leaves an empty list.
        List<String> sources = yaml.getStringList("updates.sources");
        if (!sources.isEmpty()) {
            settings.updateSources = new ArrayList<>();
            for (String source : sources) {
                if (DarikUpdater.Source.parse(source) == null) {
                    problems.add(new ConfigProblem(FILE, false,
                        YamlFiles.findLine(FILE, "sources", null), "bad_choice",
                        "updates.sources", source, "modrinth, hangar, spigot"));
                    continue;
                }
                settings.updateSources.add(source);
            }
        }

        // The whole shared list is checked, so errors recorded before this call also make the
        // result null.
        return ConfigProblem.hasErrors(problems) ? null : settings;
    }

    /** The category called {@code name}, or {@code null} when there is none. */
    public Category category(String name) {
        // Keys are stored in lower case, so this lookup ignores case.
        return name == null ? null : this.categories.get(name.toLowerCase(Locale.ROOT));
    }

    /** Whether the category exists and is turned on. */
    public boolean isEnabled(String name) {
        Category category = this.category(name);
        return category != null && category.enabled;
    }

    /** The names of the categories, in file order. */
    public List<String> categoryIds() {
        // The copy is a snapshot; categories added later do not show in a list returned earlier.
        return Collections.unmodifiableList(new ArrayList<>(this.categories.keySet()));
    }

    /** Reads values and records every value Darik cannot use. */
    static final class Reader {
        private final YamlConfiguration yaml;
        private final List<ConfigProblem> problems;
        /**
         * The file name goes into each problem report and line search, so the same reader can
         * serve files other than config.yml.
         */
        private final String file;

        Reader(YamlConfiguration yaml, List<ConfigProblem> problems) {
            this(yaml, problems, FILE);
        }

        Reader(YamlConfiguration yaml, List<ConfigProblem> problems, String file) {
            this.yaml = yaml;
            this.problems = problems;
            this.file = file;
        }

        /** A choice from a short list, trimmed and in lower case. */
        String choice(String path, String fallback, String... options) {
            // Input is trimmed and lower-cased before the comparison, so " Watch " is accepted as
            // watch. On a miss the problem records the cleaned value, and the fallback is returned
            // unchecked.
            String value = this.yaml.getString(path, fallback).trim().toLowerCase(Locale.ROOT);
            for (String option : options) {
                if (option.equals(value)) {
                    return value;
                }
            }
            this.problems.add(new ConfigProblem(this.file, true,
                YamlFiles.findLine(this.file, path, value), "bad_choice",
                path, value, String.join(", ", options)));
            return fallback;
        }

        /** Reads an action; {@code nothing} is rejected unless it is allowed. */
        Action action(String path, Action fallback, boolean allowNothing) {
            // The fallback's id is the default string, so a missing key yields the fallback action
            // through Action.parse.
            String value = this.yaml.getString(path, fallback.id());
            Action action = Action.parse(value);
            // A rejected value is reported with the list of allowed words, which includes nothing
            // only when nothing is allowed.
            if (action == null || (!allowNothing && action == Action.NOTHING)) {
                this.problems.add(new ConfigProblem(this.file, true,
                    YamlFiles.findLine(this.file, path, value), "bad_choice",
                    path, String.valueOf(value),
                    allowNothing ? "nothing, notify, censor, block" : "notify, censor, block"));
                return fallback;
            }
            return action;
        }

        /** Reads a duration; {@code 0} is zero, an unreadable value falls back to the default. */
        long duration(String path, String fallback) {
            // Reading through get and String.valueOf lets a bare number such as 0 in the YAML be
            // handled like text.
            String value = String.valueOf(this.yaml.get(path, fallback)).trim();
            // A plain 0 returns zero before Durations.parse runs, because a negative parse result
            // is treated as unreadable.
            if (value.equals("0")) {
                return 0;
            }
            long millis = Durations.parse(value);
            if (millis < 0) {
                this.problems.add(new ConfigProblem(this.file, true,
                    YamlFiles.findLine(this.file, path, value), "bad_duration", path, value));
                // The fallback is parsed without a check, so callers must pass a readable
                // duration.
                return Durations.parse(fallback);
            }
            return millis;
        }
    }
}
