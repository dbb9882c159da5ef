/*
 * Small text helpers for chat and item lore. color turns & codes into section-sign codes, strip
 * removes both kinds so logs and length checks see plain text, shorten cuts with "..." and wrap
 * breaks a text at spaces into lines of a given width, cutting words that are longer than a line.
 */
package io.github.zalmevia.darikchatmanager.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/** Colour codes, shortening and wrapping. */
public final class Text
{
    /** A colour or format code written with & or the section sign. */
    private static final Pattern CODE = Pattern.compile("(?i)[&\u00A7][0-9a-fk-orx]");

    private Text() {}

    /** {@code &a} and the like become colour codes. */
    public static String color(String text)
    {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /** The text without colour or format codes. */
    public static String strip(String text)
    {
        return CODE.matcher(text).replaceAll("");
    }

    /** At most {@code max} characters; a longer text ends in "...". */
    public static String shorten(String text, int max)
    {
        if (text.length() <= max) return text;
        return text.substring(0, Math.max(0, max - 3)) + "...";
    }

    /** Lines of at most {@code width} characters, broken at spaces where possible. */
    public static List<String> wrap(String text, int width)
    {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            // A word longer than a whole line is cut into line-sized pieces.
            while (word.length() > width) {
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                lines.add(word.substring(0, width));
                word = word.substring(width);
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }
}
