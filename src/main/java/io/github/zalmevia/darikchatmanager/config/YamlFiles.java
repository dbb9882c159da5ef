/*
 * The plugin's files under its data folder and their bundled copies in the jar. saveDefault copies
 * a bundled file out when the file is absent. read parses a file; a file that cannot be read or is
 * not valid YAML becomes a bad_yaml error with the parser's line, and the bundled defaults stand in
 * for it. findLine looks through the raw lines for where a key or list item is written, so problems
 * can name a line.
 */
package io.github.zalmevia.darikchatmanager.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.error.MarkedYAMLException;

/** Reads, creates and locates the YAML files of the plugin. */
public final class YamlFiles
{
    private static Plugin plugin;

    private YamlFiles() {}

    public static void init(Plugin owner)
    {
        plugin = owner;
    }

    // ---- files --------------------------------------------------------------

    /** A path relative to the data folder, e.g. {@code words/custom.yml}. */
    public static File file(String relative)
    {
        return new File(plugin.getDataFolder(), relative);
    }

    /** The bundled copy from the jar, or null when there is none. */
    public static byte[] resource(String relative)
    {
        try (InputStream in = plugin.getResource(relative)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException ex) {
            return null;
        }
    }

    /** Writes the bundled copy to disk if the file is not there yet. */
    public static void saveDefault(String relative)
    {
        File target = file(relative);
        byte[] bundled = resource(relative);
        if (target.exists() || bundled == null) return;
        try {
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), bundled);
        } catch (IOException ex) {
            warn("Could not create " + relative + ": " + ex.getMessage());
        }
    }

    // ---- reading ------------------------------------------------------------

    /**
     * The file as parsed. When it cannot be read or is broken, a bad_yaml error naming the line is
     * added and the bundled defaults are returned instead, so the result is never null.
     */
    public static YamlConfiguration read(String relative, List<ConfigProblem> problems)
    {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(file(relative).toPath(), StandardCharsets.UTF_8));
            return yaml;
        } catch (InvalidConfigurationException | IOException ex) {
            int line = -1;
            String reason = String.valueOf(ex.getMessage()).split("\n")[0];
            // snakeyaml marks where it gave up; its lines count from 0.
            if (ex.getCause() instanceof MarkedYAMLException marked && marked.getProblemMark() != null) {
                line = marked.getProblemMark().getLine() + 1;
                reason = marked.getProblem();
            }
            problems.add(new ConfigProblem(relative, true, line, "bad_yaml", reason));
        }
        return defaults(relative);
    }

    /** A fresh copy of the bundled file; empty when the jar has none. */
    public static YamlConfiguration defaults(String relative)
    {
        YamlConfiguration yaml = new YamlConfiguration();
        byte[] bundled = resource(relative);
        if (bundled != null) {
            try {
                yaml.loadFromString(new String(bundled, StandardCharsets.UTF_8));
            } catch (InvalidConfigurationException ex) {
                warn("The bundled " + relative + " is broken: " + ex.getMessage());
            }
        }
        return yaml;
    }

    /** A list value as a new, changeable list of strings; empty when it is not a list. */
    public static List<String> stringList(Object value)
    {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object item : list) {
                if (item != null) out.add(String.valueOf(item));
            }
        }
        return out;
    }

    /**
     * The 1-based line where a key is written, or -1. {@code path} is a dotted path, a bare key
     * found at any depth, or "-" for a list item equal to {@code value}. With a value, the first
     * match whose inline value or list item equals it (ignoring case) is preferred, and its item
     * line is given; otherwise the first match.
     */
    public static int findLine(String relative, String path, Object value)
    {
        List<String> lines;
        try {
            lines = Files.readAllLines(file(relative).toPath(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return -1;
        }
        String wanted = value == null ? null : String.valueOf(value).trim();
        if (path.equals("-")) return item(lines, 0, lines.size(), wanted);

        String[] parts = path.split("\\.");
        int first = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (!YamlEditor.isPath(lines, i, parts)) continue;
            if (wanted == null) return i + 1;
            if (first < 0) first = i + 1;
            String inline = YamlEditor.value(lines.get(i));
            if (inline.equalsIgnoreCase(wanted)) return i + 1;
            // An inline list: key: [a, b]
            if (inline.startsWith("[") && inline.endsWith("]")) {
                for (String entry : inline.substring(1, inline.length() - 1).split(",")) {
                    if (YamlEditor.scalar(entry).equalsIgnoreCase(wanted)) return i + 1;
                }
            }
            int item = item(lines, i + 1, YamlEditor.blockEnd(lines, i), wanted);
            if (item > 0) return item;
        }
        return first;
    }

    /** The 1-based line of the first "- value" item in from..to-1, or -1. */
    private static int item(List<String> lines, int from, int to, String wanted)
    {
        for (int i = from; i < to; i++) {
            String trimmed = lines.get(i).trim();
            if (trimmed.startsWith("- ") && YamlEditor.scalar(trimmed.substring(2)).equalsIgnoreCase(wanted)) {
                return i + 1;
            }
        }
        return -1;
    }

    // ---- console ------------------------------------------------------------

    public static void log(String text)
    {
        plugin.getLogger().info(text);
    }

    public static void warn(String text)
    {
        plugin.getLogger().warning(text);
    }
}
