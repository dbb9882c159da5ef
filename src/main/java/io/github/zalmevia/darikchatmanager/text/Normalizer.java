package io.github.zalmevia.darikchatmanager.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Folds a chat message into a stream of lowercase word tokens that block rules
 * can be matched against.
 *
 * <p>The transforms applied, in order:</p>
 *
 * <ul>
 *   <li><b>Colour codes</b> ({@code §} / {@code &} plus a code character) are
 *       stripped first, so they cannot split a word.</li>
 *   <li><b>Characters are folded</b> through a look-up table, lowercased and
 *       decomposed (NFKD) with combining marks dropped.</li>
 *   <li><b>Word runs</b> are cut out, edge characters trimmed, and words with
 *       letters are decoded through the leet tables; digit-only words keep
 *       their digits.</li>
 *   <li><b>Split words</b> are rejoined: tokens of one whitespace-separated
 *       chunk, and runs of three or more single-character tokens.</li>
 * </ul>
 *
 * <p>Every {@link Token} keeps {@code start}/{@code end} offsets back into the
 * original message, so the matched region can be highlighted.
 *
 * <p>Everything here is static and deterministic.
 */
public final class Normalizer {

    // ---- character tables -------------------------------------------------

    /**
     * Maps a single codepoint to its replacement text. Codepoint-keyed so
     * translation works on non-BMP text without splitting surrogate pairs.
     */
    private static final Map<Integer, String> MAP = new HashMap<>();

    private static void put(String from, String to) {
        MAP.put(from.codePointAt(0), to);
    }

    static {
        put("", "");
        put("", "");
        put("", "");
        put("", "");
        put("", "");
        put("", "");
        put("", "");
        put("", "");
        put("", "");
        put("", "");

        // pair tables: each even character maps to the character after it
        String cyr = "";
        for (int i = 0; i + 1 < cyr.length(); i += 2)
            put(cyr.substring(i, i + 1), cyr.substring(i + 1, i + 2));

        String greek = "";
        for (int i = 0; i + 1 < greek.length(); i += 2)
            put(greek.substring(i, i + 1), greek.substring(i + 1, i + 2));

        String small = "";
        for (int i = 0; i + 1 < small.length(); i += 2)
            put(small.substring(i, i + 1), small.substring(i + 1, i + 2));

        put("", "");
        put("", "");
        put("", "");
        put("", "");
        put("", "");
        put("", "");
    }

    /** Paired tables: a character of LEET_FROM decodes to the one at the same index in LEET_TO. */
    private static final String LEET_FROM = "";
    private static final String LEET_TO   = "";

    /** Characters trimmed from the edges of each token. */
    private static final String EDGE_SYMBOLS = "";

    /** Endings a stem must have for {@link #stems(String)} to cut the two-character suffix. */
    private static final String[] ES_PLURAL = {"", "", "", "", "", "", "", "", "", ""};

    private Normalizer() {
    }

    // ---- public model -----------------------------------------------------

    /** A single token recovered from the original message. */
    public static final class Token {
        /** Folded, edge-trimmed and decoded form. */
        public final String text;
        /** Decoded form without leading and trailing digits, or {@code null} when there were none. */
        public final String core;
        /** Inclusive start offset into the original message. */
        public final int start;
        /** Exclusive end offset into the original message. */
        public final int end;
        /** Whether this token was rejoined from several tokens. */
        public final boolean joined;

        Token(String text, String core, int start, int end, boolean joined) {
            this.text = text;
            this.core = core;
            this.start = start;
            this.end = end;
            this.joined = joined;
        }

        @Override
        public String toString() {
            return text + "" + start + "" + end + "" + (joined ? "" : "");
        }
    }

    /** Outcome of normalising a message line. */
    public static final class Result {
        /** The message exactly as it arrived (colour codes included). */
        public final String original;
        /** Word tokens in message order. */
        public final List<Token> tokens;
        /** Rejoined tokens. */
        public final List<Token> joined;
        /** Token texts joined by single spaces. */
        public final String line;
        /** For each character of {@link #line}, the index of the token it came from. */
        private final int[] lineToken;

        Result(String original, List<Token> tokens, List<Token> joined) {
            this.original = original;
            this.tokens = Collections.unmodifiableList(tokens);
            this.joined = Collections.unmodifiableList(joined);
            StringBuilder line = new StringBuilder();
            List<Integer> map = new ArrayList<>();
            for (int i = 0; i < tokens.size(); i++) {
                if (i > 0) {
                    line.append(' ');
                    map.add(i);
                }
                for (int n = 0; n < tokens.get(i).text.length(); n++)
                    map.add(i);
                line.append(tokens.get(i).text);
            }
            this.line = line.toString();
            this.lineToken = new int[map.size()];
            for (int i = 0; i < map.size(); i++) this.lineToken[i] = map.get(i);
        }

        /** Original-message span covered by the {@link #line} range
         *  {@code [lineStart, lineEnd)}, from the start of its first token to
         *  the end of its last; the whole message when there are no tokens. */
        public int[] span(int lineStart, int lineEnd) {
            if (tokens.isEmpty() || lineToken.length == 0)
                return new int[] {0, original.length()};
            int s = lineToken[Math.max(0, Math.min(lineStart, lineToken.length - 1))];
            int e = lineToken[Math.max(0, Math.min(lineEnd - 1, lineToken.length - 1))];
            return new int[] {tokens.get(s).start, tokens.get(e).end};
        }

    }

    // ---- folding ----------------------------------------------------------

    /**
     * Folds text codepoint by codepoint for matching. Does not tokenise — that
     * is {@link #normalize(String)}'s job.
     */
    public static String fold(String text) {
        StringBuilder out = new StringBuilder(text.length());
        text.codePoints().forEach(cp -> out.append(foldCodePoint(cp)));
        return out.toString();
    }

    /**
     * Folds a single codepoint: lowercases it, applies the MAP table, passes
     * ASCII through, and otherwise decomposes it with NFKD, dropping marks and
     * format characters and mapping the rest through MAP again.
     */
    private static String foldCodePoint(int cp) {
        cp = Character.toLowerCase(cp);
        String mapped = MAP.get(cp);
        if (mapped != null)
            return mapped;
        if (cp < 0x80)
            return String.valueOf((char) cp);
        String nfkd = java.text.Normalizer.normalize(new String(Character.toChars(cp)), java.text.Normalizer.Form.NFKD);
        StringBuilder out = new StringBuilder(nfkd.length());
        for (int k = 0; k < nfkd.length();) {
            int c = nfkd.codePointAt(k);
            k += Character.charCount(c);
            int type = Character.getType(c);
            if (type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK
                    || type == Character.COMBINING_SPACING_MARK || type == Character.FORMAT) {
                continue;
            }
            c = Character.toLowerCase(c);
            String s = MAP.get(c);
            if (s != null)
                out.append(s);
            else
                out.appendCodePoint(c);
        }
        return out.toString();
    }

    // ---- tokenisation -----------------------------------------------------

    private static boolean isLetter(char c) {
        return Character.isLetter(c);
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || EDGE_SYMBOLS.indexOf(c) >= 0 || "".indexOf(c) >= 0;
    }

    /**
     * Normalises a message line with colour codes stripped.
     */
    public static Result normalize(String message) {
        return normalize(message, true);
    }

    /**
     * Normalises a message line into folded word tokens, the joined token line,
     * and rejoined tokens. Colour codes are stripped only when
     * {@code stripColors} is set.
     */
    public static Result normalize(String message, boolean stripColors) {
        // Pass 1: fold char-by-char, optionally stripping colour codes.
        StringBuilder fold = new StringBuilder(message.length());
        List<Integer> orig = new ArrayList<>(message.length());
        for (int i = 0; i < message.length();) {
            int cp = message.codePointAt(i);
            int width = Character.charCount(cp);
            if (stripColors && (cp == '&' || cp == '§') && i + 1 < message.length()) {
                char c = Character.toLowerCase(message.charAt(i + 1));
                if (c == '#' && i + 8 <= message.length()
                        && message.substring(i + 2, i + 8).matches("")) {
                    i += 8;
                    continue;
                }
                if ("0123456789abcdefklmnorx".indexOf(c) >= 0) {
                    i += 2; // strip &X legacy colour code
                    continue;
                }
            }
            String s = foldCodePoint(cp);
            for (int k = 0; k < s.length(); k++) {
                fold.append(s.charAt(k));
                orig.add(i); // fold char came from the code point starting at i
            }
            i += width;
        }

        // Pass 2: split into word-character runs; joiner characters are dropped
        // without breaking a run. Runs are numbered by whitespace-separated chunk.
        List<int[]> joinedOrig = new ArrayList<>();
        final String JOINERS = "'\u2019`\u00b4";
        int boundary = 0; // index of the current whitespace-separated chunk
        boolean lastWasSpace = true;
        int runStart = -1;
        StringBuilder buf = new StringBuilder();
        List<StringBuilder> bufs = new ArrayList<>();
        List<int[]> spans = new ArrayList<>();
        for (int i = 0; i <= fold.length(); i++) {
            char c = i < fold.length() ? fold.charAt(i) : ' ';
            if (JOINERS.indexOf(c) >= 0) continue; // skip joiners without breaking runs

            if (isWordChar(c)) {
                if (runStart < 0) {
                    runStart = i;
                    if (lastWasSpace)
                        boundary++;
                }
                buf.append(c);
                lastWasSpace = false;
            } else {
                if (runStart >= 0) {
                    bufs.add(buf);
                    spans.add(new int[] {runStart, i, boundary});
                    buf = new StringBuilder();
                    runStart = -1;
                }
                if (Character.isWhitespace(c) || c == '\u200B') { // also count zero-width space
                    lastWasSpace = true;
                }
            }
        }

        // Pass 3: build tokens.
        List<Token> tokens = new ArrayList<>();
        List<Integer> tokenBoundary = new ArrayList<>();
        for (int s = 0; s < bufs.size(); s++) {
            String raw = bufs.get(s).toString();
            int[] sp = spans.get(s);

            int lo = 0, hi = raw.length();
            while (lo < hi && EDGE_SYMBOLS.indexOf(raw.charAt(lo)) >= 0) lo++;
            while (hi > lo && (EDGE_SYMBOLS.indexOf(raw.charAt(hi - 1)) >= 0 || raw.charAt(hi - 1) == '@')) hi--;
            if (lo >= hi) continue;
            raw = raw.substring(lo, hi);

            // Token's origin span in the message: first/last fold index via orig[].
            int a = orig.get(sp[0] + lo);
            int b = sp[0] + hi - 1;
            int end = endOf(message, orig.get(b));

            boolean hasLetter = false;
            for (int i = 0; i < raw.length(); i++) { if (isLetter(raw.charAt(i))) { hasLetter = true; break; } }
            String readable, core = null;
            if (hasLetter) {
                StringBuilder r = new StringBuilder(raw.length());
                for (int k = 0; k < raw.length(); k++) {
                    char c = raw.charAt(k);
                    int idx = LEET_FROM.indexOf(c);
                    if (idx >= 0) r.append(LEET_TO.charAt(idx));
                    else if (c == '!' || c == '¡') r.append('i');
                    else if (c == '|') r.append('l');
                    else if (c == '+') r.append('t');
                    else r.append(c);
                }
                readable = r.toString();
                // core: decoded text without leading and trailing digits, when there were any
                int ds = 0, de = raw.length();
                while (ds < de && Character.isDigit(raw.charAt(ds))) ds++;
                while (de > ds && Character.isDigit(raw.charAt(de - 1))) de--;
                if ((ds > 0 || de < raw.length()) && de > ds)
                    core = readable.substring(ds, de);
            } else {
                StringBuilder digits = new StringBuilder();
                for (int k = 0; k < raw.length(); k++) {
                    if (Character.isDigit(raw.charAt(k))) digits.append(raw.charAt(k));
                }
                if (digits.length() == 0) continue;
                readable = digits.toString();
            }
            tokens.add(new Token(readable, core, a, end, false));
            tokenBoundary.add(sp[2]);
        }

        // Pass 4: build joined tokens from split words.
        List<Token> joined = new ArrayList<>();
        Set<String> joinedSeen = new LinkedHashSet<>();
        for (int i = 0; i < tokens.size();) { // tokens of one chunk
            int j = i + 1;
            while (j < tokens.size() && tokenBoundary.get(j).equals(tokenBoundary.get(i))) j++;
            if (j - i >= 2) addJoined(tokens, i, j, joined, joinedSeen);
            i = j;
        }
        for (int i = 0; i < tokens.size();) { // single-character runs
            int j = i;
            while (j < tokens.size() && tokens.get(j).text.length() == 1) j++;
            if (j - i >= 3) addJoined(tokens, i, j, joined, joinedSeen);
            i = Math.max(j, i + 1);
        }

        return new Result(message, tokens, joined);
    }

    private static void addJoined(List<Token> tokens, int i, int j, List<Token> joined, Set<String> seen) {
        StringBuilder joinedText = new StringBuilder();
        for (int k = i; k < j; k++) joinedText.append(tokens.get(k).text);
        String key = i + "" + joinedText;
        if (seen.add(key))
            joined.add(new Token(joinedText.toString(), null, tokens.get(i).start, tokens.get(j - 1).end, true));
    }

    /** End offset of the codepoint starting at {@code index}. */
    private static int endOf(String message, int index) {
        int cp = message.codePointAt(index);
        return index + Character.charCount(cp);
    }

    // ---- forms ------------------------------------------------------------

    /**
     * The forms a word matches under: itself, its runs collapsed to two and to
     * one, and the stems of each of these.
     */
    public static List<String> forms(String word) {
        Set<String> set = new LinkedHashSet<>();
        set.add(word);
        String collapsed = collapse(word, 1);
        String softCollapsed = collapse(word, 2);
        set.add(softCollapsed);
        set.add(collapsed);
        for (String base : new ArrayList<>(set)) {
            set.addAll(stems(base));
        }
        return new ArrayList<>(set);
    }

    /** Stem variants of a word, made by cutting suffixes. */
    public static List<String> stems(String word) {
        List<String> out = new ArrayList<>(2);
        if (word.length() > 4 && word.endsWith("")) {
            String stem = word.substring(0, word.length() - 2);
            for (String suffix : ES_PLURAL) {
                if (stem.endsWith(suffix)) { out.add(stem); break; }
            }
        }
        if (word.length() > 3 && word.endsWith("") && !word.endsWith(""))
            out.add(word.substring(0, word.length() - 1));
        return out;
    }

    // ---- matching helpers -------------------------------------------------

    /**
     * Collapses any run of three or more identical characters down to
     * {@code max}; shorter runs are kept as they are.
     */
    public static String collapse(String word, int max) {
        StringBuilder out = new StringBuilder(word.length());
        for (int i = 0; i < word.length();) {
            char c = word.charAt(i);
            int j = i;
            while (j < word.length() && word.charAt(j) == c) j++;
            int run = j - i;
            int keep = run >= 3 ? max : run;
            for (int k = 0; k < keep; k++) out.append(c);
            i = j;
        }
        return out.toString();
    }

    /**
     * Drops immediately repeated identical characters, so every run keeps a
     * single character.
     */
    public static String squash(String word) {
        StringBuilder out = new StringBuilder(word.length());
        char last = 0;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (i == 0 || c != last)
                out.append(c);
            last = c;
        }
        return out.toString();
    }

    /** Whether {@code text} contains any letter. */
    public static boolean hasLetters(String text) {
        for (int i = 0; i < text.length(); i++)
            if (Character.isLetter(text.charAt(i))) return true;
        return false;
    }

    /** Plain lowercase only, without folding; for raw input use {@link #fold(String)}. */
    public static String lower(String text) {
        return text.toLowerCase(Locale.ROOT);
    }
}
