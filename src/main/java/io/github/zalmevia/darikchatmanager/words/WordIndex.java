/*
 * Builds an in-memory index of list entries and matches normalized messages against it. add parses
 * each raw line into exactly one kind (regex, raw, prefix, suffix, contains, word or phrase),
 * files it in the map or list for that kind, and appends it to all; allow records protected single
 * tokens. find runs the split and joined tokens through the exact, wildcard, squashed and
 * typo-mask lookups, then checks phrases over the split tokens, then runs regex and raw entries
 * over the whole line. Every hit passes through the private add helper, which keeps one match per
 * category, spelling and start offset. find sees only the entries and allowed words added before
 * it runs.
 */
package io.github.zalmevia.darikchatmanager.words;

import io.github.zalmevia.darikchatmanager.text.Normalizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The match engine. One instance indexes a single snapshot of every loaded list.
 *
 * <p>Matching layers, fastest first:
 * <ol>
 *   <li><b>exact</b> — token (and forms) looked up in a hash map.</li>
 *   <li><b>prefix / suffix</b> — word-wildcard entries.</li>
 *   <li><b>substring</b> — the contains-wildcard escape hatch.</li>
 *   <li><b>squashed</b> — repeated-letter collapse, for "fuuuck".</li>
 *   <li><b>masked</b> — one-wildcard-per-position masks for 1-character typos, above a length floor.</li>
 *   <li><b>phrase</b> — token sequences, matched positionally.</li>
 *   <li><b>regex / raw</b> — the run-once fallbacks.</li>
 * </ol>
 */
public final class WordIndex {

    /**
     * Keyed by a single word, or by a joined phrase of six or more characters; one key may hold
     * several entries, for example the same word from different categories.
     */
    private final Map<String, List<WordEntry>> exact = new HashMap<String, List<WordEntry>>();
    /**
     * Keyed by Normalizer.squash of a word or joined phrase, so a message token squashed the same
     * way lands in the same bucket.
     */
    private final Map<String, List<WordEntry>> squashed = new HashMap<String, List<WordEntry>>();
    /**
     * Each eligible word adds one key per character position: "scam" adds "?cam", "s?am", "sc?m"
     * and "sca?".
     */
    private final Map<String, List<WordEntry>> masked = new HashMap<String, List<WordEntry>>();
    /**
     * Keyed by the first word only; find checks the remaining words position by position.
     */
    private final Map<String, List<WordEntry>> phrases = new HashMap<String, List<WordEntry>>();
    /**
     * The three wildcard lists are scanned in full for every form of every token, so lookup cost
     * grows with their length.
     */
    private final List<WordEntry> prefixes = new ArrayList<WordEntry>();
    private final List<WordEntry> suffixes = new ArrayList<WordEntry>();
    private final List<WordEntry> contains = new ArrayList<WordEntry>();
    private final List<WordEntry> regexes = new ArrayList<WordEntry>();
    private final List<WordEntry> raws = new ArrayList<WordEntry>();
    private final Set<String> allowed = new HashSet<String>();
    /**
     * Every entry in insertion order; size, entries and search read from it.
     */
    private final List<WordEntry> all = new ArrayList<WordEntry>();
    private final int fuzzyMinLength;

    public WordIndex(int fuzzyMinLength) {
        // Zero or a negative value turns typo masks off, because no word or token can reach
        // Integer.MAX_VALUE in length.
        this.fuzzyMinLength = fuzzyMinLength <= 0 ? Integer.MAX_VALUE : fuzzyMinLength;
    }

    /**
     * Index one raw line from a list.
     *
     * @return true when the line produced an entry
     */
    public boolean add(String category, WordEntry.Tier tier, String raw, String source) {
        if (raw == null) return false;
        String line = raw.trim();
        if (line.isEmpty()) return false;

        // ---- regex escape hatch ----------------------------------------------------------
        if (line.regionMatches(true, 0, "re:", 0, 3)) {
            try {
                Pattern pattern = Pattern.compile(line.substring(3).trim(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                WordEntry entry = new WordEntry(category, tier, WordEntry.Kind.REGEX, line, line, new String[0], pattern, source);
                regexes.add(entry);
                all.add(entry);
                return true;
            } catch (Exception ignored) {
                return false; // invalid pattern: skip, never crash the load
            }
        }

        // ---- length wildcards ------------------------------------------------------------
        boolean startStar = line.startsWith("*");
        // The length check makes a lone "*" count only as a leading star; its body is then empty,
        // so it produces no tokens and add returns false.
        boolean endStar = line.endsWith("*") && line.length() > 1;
        // Stars are stripped before normalizing: "*scam*" leaves the body "scam" with both flags
        // set.
        String body = line.substring(startStar ? 1 : 0, endStar ? line.length() - 1 : line.length()).trim();

        Normalizer.Result result = Normalizer.normalize(body, false);
        if (result.tokens.isEmpty()) {
            // numeric/symbol-only entry: no words to diff against, match the raw text
            String rawKey = body.trim();
            if (rawKey.isEmpty()) return false;
            WordEntry entry = new WordEntry(category, tier, WordEntry.Kind.RAW, line, rawKey, new String[0], null, source);
            raws.add(entry);
            all.add(entry);
            return true;
        }
        String[] words = new String[result.tokens.size()];
        for (int i = 0; i < words.length; i++) {
            words[i] = result.tokens.get(i).text;
        }
        // Tokens are joined without a separator, so "two faced" becomes "twofaced".
        String single = String.join("", words);

        // ---- wildcard entries ------------------------------------------------------------
        if (startStar || endStar) {
            // Both stars give CONTAINS, a leading star alone gives SUFFIX (the token must end with
            // the key), and a trailing star alone gives PREFIX.
            WordEntry.Kind kind = startStar && endStar ? WordEntry.Kind.CONTAINS
                    : startStar ? WordEntry.Kind.SUFFIX : WordEntry.Kind.PREFIX;
            // A multi-word wildcard is keyed by its joined text, so "*two faced" matches tokens
            // ending in "twofaced".
            String key = words.length == 1 ? words[0] : single;
            WordEntry entry = new WordEntry(category, tier, kind, line, key, words, null, source);
            (kind == WordEntry.Kind.CONTAINS ? contains : kind == WordEntry.Kind.SUFFIX ? suffixes : prefixes).add(entry);
            all.add(entry);
            return true;
        }

        // ---- single word -----------------------------------------------------------------
        if (words.length == 1) {
            if (words[0].length() < 2) return false; // single letters false-positive everywhere
            WordEntry entry = new WordEntry(category, tier, WordEntry.Kind.WORD, line, words[0], words, null, source);
            put(exact, words[0], entry);

            // "fuuuuck" matches "fuck".
            if (Normalizer.squash(words[0]).length() >= 3) {
                put(squashed, Normalizer.squash(words[0]), entry);
            }

            // Typo masks only for words that reach the fuzzy length floor and contain letters.
            if (words[0].length() >= fuzzyMinLength && Normalizer.hasLetters(words[0])) {
                for (String mask : masks(words[0])) {
                    put(masked, mask, entry);
                }
            }
            all.add(entry);
            return true;
        }

        // ---- phrase ----------------------------------------------------------------------
        WordEntry entry = new WordEntry(category, tier, WordEntry.Kind.PHRASE, line, single, words, null, source);
        // Only the first word is a key; a phrase sharing its first word with others lands in the
        // same bucket.
        put(phrases, words[0], entry);
        // A joined phrase also surfaces as one token ("twofaced").
        if (single.length() >= 6) {
            put(exact, single, entry);
            // Unlike single words, the squashed key of a joined phrase has no minimum length
            // beyond the six-character gate above.
            put(squashed, Normalizer.squash(single), entry);
        }
        all.add(entry);
        return true;
    }

    /**
     * Add a protected word. Tokens spelled like it are skipped by the matching layers
     * of {@link #find}.
     */
    public void allow(String word) {
        Normalizer.Result result = Normalizer.normalize(word, false);
        // Input that normalizes to zero or several tokens is ignored, so a multi-word phrase
        // cannot be protected.
        if (result.tokens.size() == 1) {
            allowed.add(result.tokens.get(0).text);
        }
    }

    private static void put(Map<String, List<WordEntry>> map, String key, WordEntry entry) {
        List<WordEntry> bucket = map.get(key);
        if (bucket == null) {
            // Buckets start with capacity one, since most keys hold a single entry.
            bucket = new ArrayList<WordEntry>(1);
            map.put(key, bucket);
        }
        bucket.add(entry);
    }

    /** Typo masks for one word: one mask per position, with that character replaced by '?'. */
    private static List<String> masks(String word) {
        List<String> out = new ArrayList<String>(word.length());
        // One array is reused: each position is overwritten with '?', copied into a new string,
        // then restored before the next position.
        char[] chars = word.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char keep = chars[i];
            chars[i] = '?';
            out.add(new String(chars));
            chars[i] = keep;
        }
        return out;
    }

    public int size() {
        return all.size();
    }

    public int allowedSize() {
        return allowed.size();
    }

    public List<WordEntry> entries() {
        // A read-only view of the live list; later add calls show through it.
        return Collections.unmodifiableList(all);
    }

    public boolean isAllowed(String word) {
        return allowed.contains(word);
    }

    // ---------------------------------------------------------------------------------------
    // Search — the "why was this flagged" tool
    // ---------------------------------------------------------------------------------------

    /** Every indexed entry whose written spelling contains the needle. */
    public List<WordEntry> search(String needle, int limit) {
        // The folded, trimmed needle is tested against each folded written line; an empty needle
        // matches every entry up to the limit.
        String key = Normalizer.fold(needle).trim();
        List<WordEntry> out = new ArrayList<WordEntry>();
        for (WordEntry entry : all) {
            if (Normalizer.fold(entry.written).contains(key)) {
                out.add(entry);
                // The limit is checked only after an add, so a limit of zero or less still returns
                // the first hit.
                if (out.size() >= limit) break;
            }
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // Matching
    // ---------------------------------------------------------------------------------------

    /**
     * Match one normalized message against every active layer.
     *
     * @param enabled category membership test; return false to skip
     */
    public List<Match> find(Normalizer.Result message, Predicate<String> enabled) {
        // Insertion order is kept, so results come out in layer order and, within a layer, token
        // order.
        Map<String, Match> found = new LinkedHashMap<String, Match>();

        List<Normalizer.Token> tokens = message.tokens;
        // Run token-level layers over the split tokens AND the joined ones, so both
        // "scam your" and "scamyour" are seen.
        List<Normalizer.Token> pool = new ArrayList<Normalizer.Token>(tokens.size() + message.joined.size());
        pool.addAll(tokens);
        // Joined tokens follow the split ones, so a split token's hit at a shared start is
        // recorded first.
        pool.addAll(message.joined);

        for (Normalizer.Token token : pool) {
            // The check uses the token text as written, before any normalization forms are built.
            if (allowed.contains(token.text)) {
                continue; // protected word: no layer may touch it
            }
            List<String> forms = Normalizer.forms(token.text);
            // Forms of the token's core are tried as well.
            if (token.core != null) {
                for (String form : Normalizer.forms(token.core)) {
                    if (!forms.contains(form)) forms.add(form);
                }
            }

            boolean hit = false;

            // Layer 1 — exact, against every normalization form.
            for (String form : forms) {
                List<WordEntry> bucket = exact.get(form);
                if (bucket == null) continue;
                for (WordEntry entry : bucket) {
                    if (!enabled.test(entry.category)) continue;
                    add(found, new Match(entry, token.start, token.end, entry.tier,
                            entry.kind == WordEntry.Kind.PHRASE ? Match.How.PHRASE : Match.How.EXACT, original(message, token)));
                    hit = true;
                }
            }

            // Layer 2 — prefix / suffix / contains.
            for (String form : forms) {
                for (WordEntry entry : prefixes) {
                    if (form.startsWith(entry.key) && enabled.test(entry.category)) {
                        add(found, new Match(entry, token.start, token.end, entry.tier, Match.How.PREFIX, original(message, token)));
                        hit = true;
                    }
                }
                for (WordEntry entry : suffixes) {
                    if (form.endsWith(entry.key) && enabled.test(entry.category)) {
                        add(found, new Match(entry, token.start, token.end, entry.tier, Match.How.SUFFIX, original(message, token)));
                        hit = true;
                    }
                }
                for (WordEntry entry : contains) {
                    if (form.contains(entry.key) && enabled.test(entry.category)) {
                        add(found, new Match(entry, token.start, token.end, entry.tier, Match.How.CONTAINS, original(message, token)));
                        hit = true;
                    }
                }
            }
            // Exact or wildcard hits end the token's turn, so the squashed and typo layers never
            // add a second guess for it.
            if (hit) continue; // one flag per token is enough for the forgiving layers

            // The forgiving layers below guess. A token whose form is a protected word is
            // never theirs to second-guess.
            boolean wordInForms = false;
            for (String form : forms) {
                if (allowed.contains(form)) { wordInForms = true; break; }
            }
            if (wordInForms) {
                continue;
            }

            // Tokens without letters are left to the layers above.
            if (!Normalizer.hasLetters(token.text)) {
                continue;
            }

            // Layer 3 — repeated-letter collapse ("fuuuuck" -> "fuck").
            for (String form : forms) {
                if (form.length() < 3) continue;  // short non-words are not worth matching
                // Forms are squashed the same way as the indexed keys, so "fuuuuck" and "fuck"
                // share one squashed key.
                List<WordEntry> bucket = squashed.get(Normalizer.squash(form));
                if (bucket == null) continue;
                for (WordEntry entry : bucket) {
                    if (!enabled.test(entry.category)) continue;
                    add(found, new Match(entry, token.start, token.end, entry.tier, Match.How.REPEATED_LETTERS, original(message, token)));
                    hit = true;
                }
            }
            if (hit) continue;

            // Layer 4 — single-character typo masks. Costs one map probe per character, so it
            // is gated to long tokens only.
            if (token.text.length() < fuzzyMinLength) continue;
            for (String form : forms) {
                if (form.length() < fuzzyMinLength) continue;
                for (String probe : masks(form)) {
                    List<WordEntry> bucket = masked.get(probe);
                    if (bucket == null) continue;
                    for (WordEntry entry : bucket) {
                        if (!enabled.test(entry.category)) continue;
                        // Typo hits are always downgraded to CONTEXT, whatever tier the entry has,
                        // and they do not set hit.
                        add(found, new Match(entry, token.start, token.end, WordEntry.Tier.CONTEXT, Match.How.TYPO, original(message, token)));
                    }
                }
            }
        }

        // Layer 5 — phrases, matched positionally over runs of ordinary tokens.
        for (int i = 0; i < tokens.size(); i++) {
            List<String> firstForms = Normalizer.forms(tokens.get(i).text);
            for (String first : firstForms) {
                List<WordEntry> bucket = phrases.get(first);
                if (bucket == null) continue;
                for (WordEntry entry : bucket) {
                    if (!enabled.test(entry.category)) continue;
                    // A phrase longer than the remaining tokens is skipped before any index past
                    // the end is read.
                    if (i + entry.words.length > tokens.size()) continue;
                    boolean ok = true;
                    // Checking starts at k = 1 because the first word already matched through the
                    // bucket key; the loop stops at the first mismatch.
                    for (int k = 1; k < entry.words.length && ok; k++) {
                        List<String> alt = Normalizer.forms(tokens.get(i + k).text);
                        ok = alt.contains(entry.words[k]);
                    }
                    if (!ok) continue;
                    Normalizer.Token first0 = tokens.get(i);
                    Normalizer.Token last = tokens.get(i + entry.words.length - 1);
                    // The reported span runs from the first token's start to the last token's end,
                    // gaps included.
                    add(found, new Match(entry, first0.start, last.end, entry.tier, Match.How.PHRASE,
                            message.original.substring(first0.start, last.end)));
                }
            }
        }

        // Layer 6 — regex and raw, run once against the whole line.
        for (WordEntry entry : regexes) {
            if (!enabled.test(entry.category)) continue;
            Matcher matcher = entry.regex.matcher(message.line);
            while (matcher.find()) {
                // Line offsets are converted to original-text offsets through message.span; an
                // empty match is widened to one character, so the span is never empty.
                int[] span = message.span(matcher.start(), Math.max(matcher.start() + 1, matcher.end()));
                add(found, new Match(entry, span[0], span[1], entry.tier, Match.How.REGEX,
                        message.original.substring(span[0], span[1])));
            }
        }
        for (WordEntry entry : raws) {
            if (!enabled.test(entry.category)) continue;
            int from = 0;
            int index;
            // The search is case-sensitive and advances past each hit, so matches never overlap:
            // key "11" in "1111" hits at 0 and 2.
            while ((index = message.original.indexOf(entry.key, from)) >= 0) {
                // The matched text is the key itself, since an exact substring hit is identical to
                // it.
                add(found, new Match(entry, index, index + entry.key.length(), entry.tier, Match.How.RAW, entry.key));
                from = index + entry.key.length();
            }
        }

        return new ArrayList<Match>(found.values());
    }

    /** One flag per (entry, position): the first hit is kept, unless a WORDS hit replaces a CONTEXT one. */
    private static void add(Map<String, Match> found, Match match) {
        // The end offset is not in the key, so two hits of one entry at the same start, such as
        // from a split and a joined token, merge into one.
        String key = match.entry.category + '|' + match.entry.written + '|' + match.start;
        Match prior = found.get(key);
        // WORDS beats CONTEXT when both reach the same spot.
        if (prior == null || (prior.tier == WordEntry.Tier.CONTEXT && match.tier == WordEntry.Tier.WORDS)) {
            found.put(key, match);
        }
    }

    private static String original(Normalizer.Result message, Normalizer.Token token) {
        return message.original.substring(token.start, token.end);
    }

    public Collection<String> allowedWords() {
        // A read-only view backed by the live set, so words added later through allow appear in
        // it.
        return Collections.unmodifiableSet(allowed);
    }
}
