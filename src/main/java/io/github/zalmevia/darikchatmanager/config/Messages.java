/*
 * Loads one language's message file, backed by the bundled copy for missing keys, and turns
 * message keys into text. get, raw and list all pass through fill, which first puts the uncolored
 * prefix in for {prefix} and then applies each name and value pair. get and list color the result,
 * while raw does not. send splits a get result into chat lines, and problem renders a
 * ConfigProblem through the config_problem keys.
 */
package io.github.zalmevia.darikchatmanager.config;

import io.github.zalmevia.darikchatmanager.util.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/** Reads messages_xx.yml and sends messages. */
public final class Messages {

    public static final String[] LANGUAGES = {"en", "es"};

    private final YamlConfiguration yaml;
    private final String language;
    private final String prefix;

    private Messages(YamlConfiguration yaml, String language) {
        this.yaml = yaml;
        this.language = language;
        // Stored uncolored; fill inserts it raw, so a single Text.color pass colors it together
        // with the rest of the message.
        this.prefix = yaml.getString("prefix", "&8[&2Darik ChatManager&8]");
    }

    public static String fileName(String language) {
        return "messages_" + language + ".yml";
    }

    /**
     * Reads the file, creating the language files first if they are missing.
     * Keys the file does not have fall back to the bundled defaults.
     * Returns null when the file cannot be read.
     */
    public static Messages load(String language, List<ConfigProblem> problems) {
        // Every bundled language file is saved, not only the one being loaded.
        for (String lang : LANGUAGES) YamlFiles.saveDefault(fileName(lang));
        String name = fileName(language);
        YamlConfiguration yaml = YamlFiles.read(name, problems);
        if (yaml == null) return null;
        yaml.setDefaults(YamlFiles.defaults(name));
        return new Messages(yaml, language);
    }

    /** Messages out of the bundled defaults. */
    public static Messages fallback(String language) {
        return new Messages(YamlFiles.defaults(fileName(language)), language);
    }

    public String language() {
        return language;
    }

    public String prefix() {
        return Text.color(prefix);
    }

    public boolean has(String key) {
        return yaml.contains(key);
    }

    /** A message, colored. {prefix} and the given pairs are replaced. */
    public String get(String key, Object... pairs) {
        String text = yaml.getString(key);
        // A missing key yields a marker holding the key in brackets instead of null, so the gap
        // shows up where the message would appear.
        if (text == null) return "§c[" + key + "]";
        return Text.color(fill(text, pairs));
    }

    /** A message with placeholders applied but without color; the key itself when missing. */
    public String raw(String key, Object... pairs) {
        String text = yaml.getString(key);
        return text == null ? key : fill(text, pairs);
    }

    /** A list of lines, colored. */
    public List<String> list(String key, Object... pairs) {
        List<String> lines = yaml.getStringList(key);
        if (lines.isEmpty()) {
            String single = yaml.getString(key);
            if (single == null) return Collections.singletonList("§c[" + key + "]");
            // A single string is split on newlines; the -1 limit keeps trailing empty lines.
            lines = List.of(single.split("\n", -1));
        }
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(Text.color(fill(line, pairs)));
        return out;
    }

    /** One message may be several lines; blank ones are skipped. */
    public void send(CommandSender sender, String key, Object... pairs) {
        if (sender == null) return;
        String text = get(key, pairs);
        if (text.isEmpty()) return;
        for (String line : text.split("\n")) {
            // A line is sent only if it is still non-empty after Text.strip and trim.
            if (!Text.strip(line).trim().isEmpty()) sender.sendMessage(line);
        }
    }

    private String fill(String text, Object... pairs) {
        // {prefix} is replaced before the pairs, so a pair value that contains {prefix} is left as
        // it is.
        String out = text.replace("{prefix}", prefix);
        // Pairs are read as name then value, and a trailing unpaired item is ignored; e.g.
        // fill("Hi {player}", "player", "x") gives "Hi x", and String.valueOf lets numbers and
        // null be used as values.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            out = out.replace("{" + pairs[i] + "}", String.valueOf(pairs[i + 1]));
        }
        return out;
    }

    /** Renders a config warning or error. */
    public String problem(ConfigProblem problem) {
        // If config_problem.<key> is missing, raw returns the key text itself; {0}, {1} and so on
        // are then filled from args in order.
        String detail = raw("config_problem." + problem.key);
        for (int i = 0; i < problem.args.length; i++) {
            detail = detail.replace("{" + i + "}", problem.args[i]);
        }
        // The line part is empty when the problem has no positive line number.
        String line = problem.line > 0 ? raw("config_problem.line", "line", problem.line) : "";
        return get(problem.error ? "config_problem.error" : "config_problem.warning",
                "file", problem.file, "line", line, "detail", detail);
    }

    public String yesNo(boolean value) {
        return get(value ? "words.yes" : "words.no");
    }
}
