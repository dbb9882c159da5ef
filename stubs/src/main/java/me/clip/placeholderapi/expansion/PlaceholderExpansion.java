/* Stand-in for PlaceholderAPI: not the real plug-in, only what DarikChatManager calls. */
package me.clip.placeholderapi.expansion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.OfflinePlayer;

/**
 * Stand-in for PlaceholderAPI's expansion base: register() records the expansion so the console
 * host can resolve %identifier_params% through it.
 */
public abstract class PlaceholderExpansion
{
    private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();
    public boolean persist() { return false; }
    public String onRequest(OfflinePlayer player, String params) { return null; }

    public boolean register() {
        REGISTERED.put(getIdentifier().toLowerCase(), this);
        return true;
    }

    /** Replaces each %identifier_params% that a registered expansion answers. */
    public static String apply(OfflinePlayer player, String text) {
        var m = java.util.regex.Pattern.compile("%([a-zA-Z0-9]+)_([^%]+)%").matcher(text);
        var out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = REGISTERED.get(m.group(1).toLowerCase());
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(out).toString();
    }
}
