package io.github.zalmevia.darikchatmanager.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Detects advertising: invite links, IP addresses and domains, also when their dots are disguised. */
public final class Advertising {
    private static final String TLD =
            "com|net|org|gg|io|me|co|tv|xyz|club|pro|fun|games|game|top|site|online|store|shop|link|cc|ly|to|es|cl|mx|ar|"
                    + "br|pe|uy|ve|ec|bo|py|cr|gt|hn|ni|pa|do|sv|uk|de|fr|it|pt|eu|ru|pl|nl|be|ch|at|se|no|dk|fi|cz|"
                    + "ca|au|nz|us|in|info|biz|app|dev|host|network|world|land|space|live|net\\.br|com\\.br|com\\.ar|"
                    + "com\\.mx|co\\.uk|mc|ws|su|lol|wtf|one|icu|tk|ml|ga|cf|gq";
    private static final Set<String> WORDY = Set.of("it", "es", "de", "no", "me", "to", "in", "us", "at", "be", "do",
            "se", "co", "pe", "pa", "ni", "uy", "ve", "su", "eu", "ca", "au", "io", "mc", "gg",
            "ly", "tv", "lol", "wtf", "one", "fun", "top", "pro", "live", "land", "space", "world",
            "game", "games", "shop", "store", "link", "host", "network", "club", "site", "online",
            "app", "dev", "info");

    private static final char STRONG = '\u0001'; // (.), [.], (dot), · or a plain dot
    private static final char WORD = '\u0002';   // the word "dot", "punto" or "ponto" between words
    private static final char WEAK = '\u0003';   // a dot followed by a space, or a comma

    private static final Pattern SLASH = Pattern.compile("\\s*/\\s*");
    private static final Pattern BRACKET_DOT = Pattern.compile(
            "(?i)\\s*(\\(\\s*(dot|punto|ponto|point)\\s*\\)|\\[\\s*(dot|punto|ponto|point)\\s*]"
                    + "|\\{\\s*(dot|punto|ponto|point)\\s*}|\\(\\.\\)|\\[\\.]|\\{\\.})\\s*");
    private static final Pattern WORD_DOT = Pattern.compile("(?i)(?<=\\S)\\s+(dot|punto|ponto)\\s+(?=\\S)");
    private static final Pattern MIDDLE_DOT = Pattern.compile("\\s*\u00b7\\s*");
    private static final Pattern SPACE_THEN_DOT = Pattern.compile("\\s+\\.(?!\\.)\\s*");
    private static final Pattern DOT_THEN_SPACE = Pattern.compile("(?<=[^\\s.])\\.(?!\\.)\\s+");
    private static final Pattern COMMA = Pattern.compile("\\s*,\\s*");

    private static final Pattern IP = Pattern.compile(
            "(?<![\\d.])(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(?::\\d{1,5})?(?![\\d.])");
    private static final Pattern DOMAIN = Pattern.compile("(?i)(?<![a-z0-9.\\-])"
            + "((?:[a-z0-9](?:[a-z0-9\\-]{0,61}[a-z0-9])?\\.)+(?:" + TLD + "))(?![a-z0-9])(?::\\d{1,5})?(/\\S*)?");
    private static final Pattern DISCORD = Pattern.compile(
            "(?i)(discord(?:app)?\\.(?:gg|com/invite|io|me|li)|dsc\\.gg|discord\\.gg)\\s*/\\s*[a-z0-9\\-]+");

    private Advertising() {}

    /** @return the invites, addresses and domains found that are not allowed. */
    public static List<String> find(String message, List<String> allowed) {
        List<String> found = new ArrayList<>();
        String marked = mark(message);
        String text = marked.replace(STRONG, '.').replace(WORD, '.').replace(WEAK, '.');

        Matcher discord = DISCORD.matcher(text);
        while (discord.find()) {
            found.add(discord.group().toLowerCase(java.util.Locale.ROOT));
        }

        Matcher ip = IP.matcher(text);
        while (ip.find()) {
            boolean valid = marked.substring(ip.start(), ip.end()).indexOf(WEAK) < 0;
            for (int i = 1; i <= 4; i++) {
                if (Integer.parseInt(ip.group(i)) > 255) valid = false;
            }
            if (valid && !ip.group().startsWith("0.") && !ip.group().startsWith("127.")) found.add(ip.group());
        }

        Matcher domain = DOMAIN.matcher(text);
        while (domain.find()) {
            String host = host(marked.substring(domain.start(1), domain.end(1)));
            if (host == null) continue;
            if (host.startsWith("www.") && host.indexOf('.', 4) >= 0) host = host.substring(4);
            String lower = host;
            if (isAllowed(host, allowed)
                    || found.stream().anyMatch(f -> f.contains(lower))) {
                continue;
            }
            String name = host.substring(0, host.lastIndexOf('.'));
            // A very short name can be an abbreviation followed by a period.
            if (name.length() <= 2 && !host.endsWith(".gg")) continue;
            found.add(host);
        }
        return found;
    }

    /** Rewrites the spellings used to hide a URL (dot), (punto), [.], "dot", " , " and "·". */
    static String mark(String message) {
        String text = SLASH.matcher(message).replaceAll("/");
        text = BRACKET_DOT.matcher(text).replaceAll(String.valueOf(STRONG));
        text = WORD_DOT.matcher(text).replaceAll(String.valueOf(WORD));
        text = MIDDLE_DOT.matcher(text).replaceAll(String.valueOf(STRONG));
        text = SPACE_THEN_DOT.matcher(text).replaceAll(String.valueOf(STRONG));
        text = DOT_THEN_SPACE.matcher(text).replaceAll(String.valueOf(WEAK));
        text = COMMA.matcher(text).replaceAll(String.valueOf(WEAK));
        // Any remaining plain dot counts as a strong separator.
        return text.replace('.', STRONG);
    }

    /** Cuts the host after the last weak or word separator; returns null when it is probably ordinary text. */
    static String host(String marked) {
        String lower = marked.toLowerCase(java.util.Locale.ROOT);
        int last = Math.max(lower.lastIndexOf(WEAK), lower.lastIndexOf(WORD));
        if (last < 0) return plain(lower);
        String tail = lower.substring(last + 1);
        if (tail.indexOf(STRONG) >= 0) return plain(tail);
        String plain = plain(lower);
        String ending = plain.substring(plain.lastIndexOf('.') + 1);
        if (lower.indexOf(WEAK) >= 0) return WORDY.contains(ending) || ending.equals("com") ? null : plain;
        return WORDY.contains(ending) && plain.chars().filter(c -> c == '.').count() < 2 ? null : plain;
    }

    private static String plain(String marked) {
        return marked.replace(STRONG, '.').replace(WORD, '.').replace(WEAK, '.');
    }

    static boolean isAllowed(String host, List<String> allowed) {
        for (String domain : allowed) {
            if (host.equals(domain) || host.endsWith("." + domain)) return true;
        }
        return false;
    }
}
