/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit;

/** Legacy colour and format codes (§ followed by one character). */
public enum ChatColor
{
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'),
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'), MAGIC('k'), BOLD('l'), STRIKETHROUGH('m'),
    UNDERLINE('n'), ITALIC('o'), RESET('r');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return new String(new char[] {COLOR_CHAR, code}); }

    public static String translateAlternateColorCodes(char alt, String text) {
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == alt && CODES.indexOf(b[i + 1]) > -1) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]", "");
    }

    /** The colour and format codes in force at the end of the text. */
    public static String getLastColors(String text) {
        String result = "";
        for (int i = text.length() - 2; i >= 0; i--) {
            if (text.charAt(i) != COLOR_CHAR) continue;
            char c = Character.toLowerCase(text.charAt(i + 1));
            if (CODES.indexOf(c) < 0) continue;
            result = COLOR_CHAR + "" + c + result;
            if ("0123456789abcdefr".indexOf(c) > -1) break;
        }
        return result;
    }
}
