/*
 * Changes one value of a YAML file by editing its text lines, so comments, blank lines and key order
 * stay as the server owner wrote them. set walks the dotted path one level at a time through the
 * direct children of each block; the value on the found line is replaced and a trailing comment is
 * kept. Missing keys are added at the end of their parent block. The line helpers are shared with
 * YamlFiles.findLine.
 */
package io.github.zalmevia.darikchatmanager.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Writes single values into YAML files in place. */
public final class YamlEditor
{
    /** indent, key as written (bare or quoted), the rest after the colon. */
    private static final Pattern KEY =
            Pattern.compile("^( *)(\"[^\"]*\"|'[^']*'|[^\\s#'\"\\-\\[{][^:#]*?) *:(\\s.*)?$");

    private YamlEditor() {}

    /**
     * Sets {@code path} (dotted) to {@code value}, adding the key when missing. Returns false when
     * the path names a section rather than a single value.
     */
    public static synchronized boolean set(File file, String path, Object value) throws IOException
    {
        List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        String[] parts = path.split("\\.");
        int from = 0;
        int to = lines.size();
        int parentIndent = -2;
        for (int p = 0; p < parts.length; p++) {
            int child = childIndent(lines, from, to);
            int found = -1;
            for (int i = from; i < to && found < 0; i++) {
                Matcher m = KEY.matcher(lines.get(i));
                if (m.matches() && m.group(1).length() == child && parts[p].equals(name(m))) found = i;
            }
            if (found < 0) {
                // Example: setting a.b.c where only a exists adds "  b:" and "    c: value" at the
                // end of a's block.
                int indent = child >= 0 ? child : parentIndent + 2;
                for (int q = p; q < parts.length; q++) {
                    String text = " ".repeat(indent + 2 * (q - p)) + parts[q] + ":";
                    lines.add(to + q - p, q == parts.length - 1 ? text + " " + format(value) : text);
                }
                break;
            }
            if (p == parts.length - 1) {
                if (blockEnd(lines, found) > found + 1) return false;
                Matcher m = KEY.matcher(lines.get(found));
                m.matches();
                String rest = m.group(3) == null ? "" : m.group(3);
                lines.set(found, m.group(1) + m.group(2) + ": " + format(value) + rest.substring(valueEnd(rest)));
                break;
            }
            parentIndent = indent(lines.get(found));
            from = found + 1;
            to = blockEnd(lines, found);
        }
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        return true;
    }

    /** Booleans and numbers as they are, simple words bare, anything else single-quoted. */
    private static String format(Object value)
    {
        if (value instanceof Boolean || value instanceof Number) return String.valueOf(value);
        String text = String.valueOf(value);
        if (text.matches("[\\p{L}_][\\p{L}0-9_.\\-]*") && !text.matches("(?i)yes|no|on|off|true|false|null|y|n")) {
            return text;
        }
        return "'" + text.replace("'", "''") + "'";
    }

    // ---- line helpers ---------------------------------------------------------

    /** Whether line i holds the last key of parts with the others as its parents, nearest first. */
    static boolean isPath(List<String> lines, int i, String[] parts)
    {
        Matcher m = KEY.matcher(lines.get(i));
        if (!m.matches() || !parts[parts.length - 1].equals(name(m))) return false;
        int indent = indent(lines.get(i));
        int at = i;
        for (int p = parts.length - 2; p >= 0; p--) {
            // The parent is the nearest line above with less indent.
            do {
                at--;
            } while (at >= 0 && (blank(lines.get(at)) || indent(lines.get(at)) >= indent));
            if (at < 0) return false;
            Matcher parent = KEY.matcher(lines.get(at));
            if (!parent.matches() || !parts[p].equals(name(parent))) return false;
            indent = indent(lines.get(at));
        }
        return true;
    }

    /** The scalar written after the key's colon, without quotes or comment; "" when none. */
    static String value(String line)
    {
        Matcher m = KEY.matcher(line);
        return m.matches() && m.group(3) != null ? scalar(m.group(3)) : "";
    }

    /** A written scalar without surrounding quotes and trailing comment. */
    static String scalar(String text)
    {
        String v = text.substring(0, valueEnd(text)).trim();
        if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) return v.substring(1, v.length() - 1).replace("''", "'");
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) return v.substring(1, v.length() - 1);
        return v;
    }

    /** Where the value in text ends: at a " #" comment outside quotes, or the end. */
    private static int valueEnd(String text)
    {
        String t = text.stripLeading();
        int lead = text.length() - t.length();
        if (t.startsWith("'") || t.startsWith("\"")) {
            char quote = t.charAt(0);
            for (int i = 1; i < t.length(); i++) {
                char c = t.charAt(i);
                if (quote == '\'' && c == '\'' && i + 1 < t.length() && t.charAt(i + 1) == '\'') i++;
                else if (quote == '"' && c == '\\') i++;
                else if (c == quote) return lead + i + 1;
            }
            return text.length();
        }
        // The added space lets a text that starts with "#" count as a comment too.
        int comment = (" " + text).indexOf(" #");
        return comment < 0 ? text.length() : Math.max(0, comment - 1);
    }

    /** The line after the last line of the key's block, stepping over blank and comment lines. */
    static int blockEnd(List<String> lines, int key)
    {
        int indent = indent(lines.get(key));
        int last = key + 1;
        for (int i = key + 1; i < lines.size(); i++) {
            String line = lines.get(i);
            if (blank(line)) continue;
            // A "-" item may sit at the key's own indent and still belong to it.
            if (indent(line) < indent || indent(line) == indent && !line.trim().startsWith("-")) return last;
            last = i + 1;
        }
        return last;
    }

    /** The indent of the first written line in from..to-1, or -1 when there is none. */
    private static int childIndent(List<String> lines, int from, int to)
    {
        for (int i = from; i < to; i++) {
            if (!blank(lines.get(i))) return indent(lines.get(i));
        }
        return -1;
    }

    private static String name(Matcher m)
    {
        String key = m.group(2);
        return key.startsWith("\"") || key.startsWith("'") ? key.substring(1, key.length() - 1) : key;
    }

    private static int indent(String line)
    {
        return line.length() - line.stripLeading().length();
    }

    private static boolean blank(String line)
    {
        String trimmed = line.trim();
        return trimmed.isEmpty() || trimmed.startsWith("#");
    }
}
