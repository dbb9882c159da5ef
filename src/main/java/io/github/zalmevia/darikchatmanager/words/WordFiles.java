/*
 * Manages the words folder: it installs and refreshes the bundled lists, reads them into one
 * WordIndex, and edits custom.yml in place. saveDefaults runs each shipped list through
 * ShippedLists.refresh and logs what changed. load reads the active lists plus custom and allowed,
 * turning each top-level key into a category whose entries go to the index and whose faults go to
 * the caller's problem list. appendToCustom and removeFromCustom work on raw lines with findKey,
 * blockEnd, quote and unquote. Both are synchronized on the class, so their read-modify-write
 * cycles do not interleave.
 */
package io.github.zalmevia.darikchatmanager.words;

import io.github.zalmevia.darikchatmanager.config.ConfigProblem;
import io.github.zalmevia.darikchatmanager.config.YamlFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Copies the shipped word lists to disk and overlays them into one index.
 *
 * <p>Each top-level key of a list is a category. A category that is not known
 * is reported as a problem but still loaded. {@code custom.yml} and
 * {@code allowed.yml} are always loaded, whether or not they are in the
 * active lists.
 */
public final class WordFiles {

    public static final String FOLDER = "words/";
    public static final String CUSTOM = "custom";
    public static final String ALLOWED = "allowed";

    /** The lists the plugin ships. */
    public static final String[] SHIPPED = {
        "en", "es", "pt", "fr", "de", "it", "cheats", "scams", CUSTOM, ALLOWED
    };

    private WordFiles() {}

    /**
     * Writes or updates the shipped lists on disk, and creates
     * {@code custom.yml} if it is missing.
     */
    public static void saveDefaults(Collection<String> categories) {
        // A LinkedHashSet keeps the caller's order and drops duplicates; allowed is added to the
        // refresh set, and custom is removed even when it is passed in.
        Set<String> shipped = new LinkedHashSet<>(categories);
        shipped.add(ALLOWED);
        shipped.remove(CUSTOM);
        // custom.yml holds the server's own words, so it is never refreshed;
        // it is only created when missing.
        java.io.File folder = YamlFiles.file(FOLDER);
        java.util.List<String> replaced = new java.util.ArrayList<>();
        java.util.List<String> kept = new java.util.ArrayList<>();
        for (String category : shipped) {
            byte[] bundled = YamlFiles.resource(FOLDER + category + ".yml");
            // Names with no bundled resource are skipped, so a category with no list in the jar
            // writes nothing.
            if (bundled == null) {
                continue;
            }
            try {
                // CREATED and UNCHANGED are not reported; only replacements are logged, split by
                // whether a backup was taken.
                switch (ShippedLists.refresh(folder, category + ".yml", bundled)) {
                    case UPDATED -> replaced.add(category + ".yml");
                    case UPDATED_WITH_BACKUP -> kept.add(category + ".yml");
                    case CREATED, UNCHANGED -> {
                    }
                }
            } catch (IOException ex) {
                // A failure on one list is only warned about, and the loop goes on with the rest.
                YamlFiles.warn("Could not update words/" + category + ".yml: " + ex.getMessage());
            }
        }
        if (!replaced.isEmpty()) {
            YamlFiles.log("Updated the word lists to this version: " + String.join(", ", replaced) + ".");
        }
        if (!kept.isEmpty()) {
            YamlFiles.warn("Updated the word lists to this version: " + String.join(", ", kept)
                + ". They had been changed, so the old copies are in words/backup/. Put your own words in"
                + " words/custom.yml: updates never replace it.");
        }

        YamlFiles.saveDefault(FOLDER + "custom.yml");
    }

    // ---- build --------------------------------------------------------------------------

    /**
     * Reads every active list, plus {@code custom} and {@code allowed}.
     *
     * <p>A missing list, an unknown category and an entry the index rejects
     * are added to {@code problems}.
     */
    public static WordIndex load(List<String> active, Collection<String> known, int flagWordsMinLength, List<ConfigProblem> problems) {
        WordIndex index = new WordIndex(flagWordsMinLength);

        // Copied so the caller's list is not changed; custom and allowed go after the active
        // lists, so with active [en, es] the read order is en, es, custom, allowed.
        List<String> lists = new ArrayList<>(active);
        if (!lists.contains(CUSTOM)) {
            lists.add(CUSTOM);
        }
        if (!lists.contains(ALLOWED)) {
            lists.add(ALLOWED);
        }

        for (String list : lists) {
            String relative = FOLDER + list + ".yml";
            if (!YamlFiles.file(relative).exists()) {
                // -1 stands for no line number in the problem.
                problems.add(new ConfigProblem(relative, false, -1, "missing_list", list));
                continue;
            }
            YamlConfiguration file = YamlFiles.read(relative, problems);
            if (file == null) {
                // A null result skips the whole file.
                continue;
            }
            for (String category : file.getKeys(false)) {
                String slug = category.toLowerCase(Locale.ROOT);

                // An allowed key is honoured in any list, not only allowed.yml, and is not checked
                // against the known categories.
                if (slug.equals(ALLOWED)) {
                    for (String word : file.getStringList(category)) {
                        index.allow(word);
                    }
                    continue;
                }
                // An unknown category is only reported; its entries are still loaded below.
                if (!known.contains(slug)) {
                    problems.add(new ConfigProblem(relative, false,
                        YamlFiles.findLine(relative, category, null), "unknown_category", category));
                }

                // Two shapes are accepted: a bare list, whose items all go on the words tier, or a
                // section with words and context lists, where a missing list reads as empty.
                if (file.isList(category)) {
                    addAll(index, slug, WordEntry.Tier.WORDS, file.getStringList(category), list, relative, problems);
                    continue;
                }
                ConfigurationSection node = file.getConfigurationSection(category);
                // Any other value, such as a plain string, is ignored without a problem.
                if (node == null) {
                    continue;
                }
                addAll(index, slug, WordEntry.Tier.WORDS, node.getStringList("words"), list, relative, problems);
                addAll(index, slug, WordEntry.Tier.CONTEXT, node.getStringList("context"), list, relative, problems);
            }
        }
        return index;
    }

    private static void addAll(WordIndex index, String category, WordEntry.Tier tier, List<String> entries,
                                String file, String relative, List<ConfigProblem> problems) {
        for (String entry : entries) {
            // A false return marks a rejected entry; findLine is asked for the item's line so the
            // problem can point at it.
            if (!index.add(category, tier, entry, file)) {
                problems.add(new ConfigProblem(relative, false,
                    YamlFiles.findLine(relative, "-", entry), "bad_entry", entry));
            }
        }
    }

    // ---- learning -----------------------------------------------------------------------

    /**
     * Writes a word into {@code custom.yml} by editing its lines.
     *
     * <p>The file is not rewritten from the parsed YAML, so its comments and
     * layout survive. The word goes in as one more list item, or into an
     * inline {@code [..]} list if the key is written that way.
     *
     * @param category dotted path, {@code category} or {@code category.words}
     */
    public static synchronized void appendToCustom(String category, String word) throws IOException {
        File file = YamlFiles.file(FOLDER + "custom.yml");
        List<String> lines = file.exists()
            ? new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
            : new ArrayList<>();

        // Only the first two dotted parts are used; for "spam.words.extra" the third is ignored.
        String[] path = category.split("\\.");
        String item = quote(word);

        // Example: adding "free gold" to "spam.words" when no spam key exists appends "spam:", "
        // words:" and "    - free gold" after one blank line.
        int top = findKey(lines, path[0], 0, 0, lines.size());
        if (top < 0) {
            // The blank separator is skipped for an empty or missing file and when the file
            // already ends in a blank line.
            if (!lines.isEmpty() && !lines.get(lines.size() - 1).trim().isEmpty()) {
                lines.add("");
            }
            if (path.length == 1) {
                lines.add(path[0] + ":");
                lines.add("  - " + item);
            } else {
                lines.add(path[0] + ":");
                lines.add("  " + path[1] + ":");
                lines.add("    - " + item);
            }
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
            return;
        }

        int into = top;
        int indent = 2;
        if (path.length == 2) {
            // The nested key is only searched for inside the top key's block, at two spaces, so a
            // "words:" under another category is not taken.
            int blockEnd = blockEnd(lines, top, 0);
            int inner = findKey(lines, path[1], 2, top + 1, blockEnd);
            if (inner < 0) {
                // A missing nested key is inserted at the end of its parent block, before any
                // blank or comment lines that follow it.
                lines.add(blockEnd, "  " + path[1] + ":");
                lines.add(blockEnd + 1, "    - " + item);
                Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
                return;
            }
            into = inner;
            indent = 4;
        }

        String line = lines.get(into);
        String key = line.substring(0, line.indexOf(':') + 1);
        String value = line.substring(line.indexOf(':') + 1).trim();

        // Inline lists are rewritten in place: "  context: [a, b]" becomes "  context: [a, b,
        // item]", and "[]" becomes "[item]".
        if (value.startsWith("[")) {
            String inside = value.substring(1, value.lastIndexOf(']') < 0 ? value.length() : value.lastIndexOf(']')).trim();
            lines.set(into, key + " [" + (inside.isEmpty() ? item : inside + ", " + item) + "]");
        } else {
            int end = blockEnd(lines, into, indent - 2);
            lines.add(end, " ".repeat(indent) + "- " + item);
        }

        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    /**
     * Removes every occurrence of a word from {@code custom.yml}, ignoring case.
     *
     * <p>Block items ({@code - word}) lose their line; inline lists
     * ({@code key: [a, b]}) are rewritten without the word. Comment lines are
     * left alone.
     *
     * @return how many occurrences were removed
     */
    public static synchronized int removeFromCustom(String word) throws IOException {
        File file = YamlFiles.file(FOLDER + "custom.yml");
        if (!file.exists()) {
            return 0;
        }
        List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        int removed = 0;

        // Walking from the end means lines.remove(i) only shifts lines already visited.
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            String trimmed = line.trim();
            if (trimmed.startsWith("#")) {
                continue;
            }

            // Block item: - word
            if (trimmed.startsWith("- ")) {
                // Only items written as "- " followed by the value match; the comparison ignores
                // case and quotes.
                if (unquote(trimmed.substring(2)).equalsIgnoreCase(word)) {
                    lines.remove(i);
                    removed++;
                }
                continue;
            }

            // Inline list: key: [a, b]
            int open = line.indexOf('[');
            int close = line.lastIndexOf(']');
            // A line counts as an inline list only when a colon ends the text before the first
            // bracket and a closing bracket follows it.
            if (open > 0 && close > open && line.substring(0, open).trim().endsWith(":")) {
                List<String> kept = new ArrayList<>();
                boolean hit = false;
                for (String entry : line.substring(open + 1, close).split(",")) {
                    if (entry.trim().isEmpty()) {
                        continue;
                    }
                    if (unquote(entry.trim()).equalsIgnoreCase(word)) {
                        hit = true;
                        removed++;
                    } else {
                        kept.add(entry.trim());
                    }
                }
                // Example: "  spam: [Foo, 'bar', baz]" with word "BAR" becomes "  spam: [Foo,
                // baz]" and counts one removal; the text before '[' and after ']' is kept.
                if (hit) {
                    lines.set(i, line.substring(0, open) + "[" + String.join(", ", kept) + "]"
                        + line.substring(close + 1));
                }
            }
        }

        // The file is rewritten only when something was removed.
        if (removed > 0) {
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        }
        return removed;
    }

    /** A YAML scalar without its quotes and without a trailing {@code # comment}. */
    private static String unquote(String value) {
        // Example: "spam # old" gives "spam" and "'it''s'" gives "it's"; a comment is not stripped
        // from a value that starts with a quote.
        String v = value.trim();
        int comment = v.indexOf(" #");
        if (comment > 0 && !v.startsWith("'") && !v.startsWith("\"")) {
            v = v.substring(0, comment).trim();
        }
        if (v.length() >= 2 && (v.startsWith("'") && v.endsWith("'") || v.startsWith("\"") && v.endsWith("\""))) {
            v = v.substring(1, v.length() - 1).replace("''", "'");
        }
        return v;
    }

    /**
     * Searches lines from..to-1 for the key followed directly by a colon at the given indent, so
     * "spam" does not match "spammer:"; -1 means not found.
     */
    private static int findKey(List<String> lines, String key, int indent, int from, int to) {
        for (int i = from; i < to; i++) {
            String line = lines.get(i);
            // Below the top level, a line indented further than asked is not the key searched for.
            if (line.startsWith(" ".repeat(indent) + key + ":")
                && (indent == 0 || !line.startsWith(" ".repeat(indent + 1)))) {
                return i;
            }
        }
        return -1;
    }

    /** First line after a block's children, stepping over blank and comment lines. */
    private static int blockEnd(List<String> lines, int key, int indent) {
        // Starts at key + 1, so a key with no children ends right after its own line.
        int last = key + 1;
        for (int i = key + 1; i < lines.size(); i++) {
            String line = lines.get(i);
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            int depth = line.length() - line.stripLeading().length();
            // A line at or above the key's indent ends the block, unless it is a "-" item, which
            // YAML allows at the key's own indent.
            if (depth <= indent && !trimmed.startsWith("-")) {
                return last;
            }
            last = i + 1;
        }
        return last;
    }

    /**
     * Leaves a word unquoted when it is plain letters, digits, spaces, dots and
     * dashes and not a YAML boolean or null; anything else is single-quoted.
     */
    private static String quote(String word) {
        // Example: "free gold" stays bare; "yes" becomes "'yes'" so YAML does not read it as a
        // boolean; "it's" becomes "'it''s'", which unquote turns back into it's.
        if (word.matches("[\\p{L}0-9][\\p{L}0-9 .\\-]*")
            && !word.matches("(?i)yes|no|on|off|true|false|null|y|n")) {
            return word;
        }
        return "'" + word.replace("'", "''") + "'";
    }
}
