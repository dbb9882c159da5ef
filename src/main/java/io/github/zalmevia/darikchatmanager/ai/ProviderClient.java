/*
 * Sends one chat message to an AI backend for a verdict, and lists the models the backend offers,
 * through a nested subclass per API type that create picks from the configured type string. Each
 * subclass builds its own request body from the shared system and user texts, posts it through
 * Http, checks the status, parses the JSON and mostly hands the answer text to VerdictParser; the
 * Moderation client maps category scores itself, and refusals or safety blocks become flagged
 * results directly. The base class supplies headers with the key filled in and merges configured
 * extra fields into each body just before it is sent. The ProviderState passed in carries the
 * JSON-mode flag: once a provider rejects JSON output, the Chat Completions and Gemini clients
 * record that there, and later requests from the clients that read the flag leave JSON mode off.
 */
package io.github.zalmevia.darikchatmanager.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.zalmevia.darikchatmanager.config.AISettings;
import io.github.zalmevia.darikchatmanager.util.Json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One AI backend. The concrete subclasses are nested in this file, one per API type.
 *
 * <p>They differ in where the key goes, where the text to judge goes, and what an answer
 * looks like.
 */
public abstract class ProviderClient {

    /**
     * This provider's settings: base URL, key, model, headers, extra body fields and, depending on
     * the client, a score threshold, a body template or an answer path.
     */
    protected final AISettings.Provider config;
    /**
     * Within these clients only the JSON-mode flag of this state is read or set.
     */
    protected final ProviderState state;
    /** Whether JSON-output mode is wanted for this provider. Whether the provider rejected it is tracked in {@link ProviderState}. */
    protected final boolean jsonMode;

    protected ProviderClient(AISettings.Provider config, ProviderState state, boolean jsonMode) {
        this.config = config;
        this.state = state;
        this.jsonMode = jsonMode;
    }

    /** Pick the client for a provider's API type. */
    public static ProviderClient create(AISettings.Provider config, ProviderState state, boolean jsonMode) {
        // The type string must match exactly, so any other value, including a typo or different
        // letter case, gets the Chat Completions client.
        return switch (config.type) {
            case "gemini" -> new Gemini(config, state, jsonMode);
            case "anthropic" -> new Anthropic(config, state, jsonMode);
            case "ollama" -> new Ollama(config, state, jsonMode);
            case "openai_moderation" -> new Moderation(config, state, jsonMode);
            case "custom" -> new Custom(config, state, jsonMode);
            default -> new OpenAI(config, state, jsonMode);
        };
    }

    /** Judge one message. {@code system} and {@code user} are the shared texts; a client may mix them into its own shape. */
    public abstract AIResult check(String system, String user, AIRequest request,
                                   Collection<String> knownCategories, long timeoutMillis)
            throws ProviderException;

    /** The models this provider offers. */
    public abstract List<String> models(long timeoutMillis) throws ProviderException;

    /** Headers for a request, with the key already substituted into any {@code {key}} placeholders. */
    protected Map<String, String> headers() {
        // A fresh map is built on each call, so subclasses can add to it without touching config,
        // and insertion order keeps the configured header order; a value "Bearer {key}" with key
        // abc becomes "Bearer abc".
        Map<String, String> out = new LinkedHashMap<>();
        for (var e : config.headers.entrySet()) {
            out.put(e.getKey(), e.getValue().replace("{key}", config.key));
        }
        return out;
    }

    /** Merge the user's extra fields into the body last. */
    protected JsonObject withExtra(JsonObject body) {
        // The extra value is turned into text and parsed anew, and it must be a JSON object or
        // getAsJsonObject throws; it is applied after every built field is in place.
        if (config.extra != null) {
            Json.merge(body, Json.parse(config.extra.toString()).getAsJsonObject());
        }
        return body;
    }

    protected static JsonObject message(String role, String content) {
        JsonObject out = new JsonObject();
        out.addProperty("role", role);
        out.addProperty("content", content);
        return out;
    }

    /**
     * Any failure to parse becomes a PARSE ProviderException carrying a shortened copy of the
     * body, so callers only have one exception type to handle.
     */
    protected static JsonElement parse(Http.Response response) throws ProviderException {
        try {
            return Json.parse(response.body);
        } catch (Exception e) {
            throw new ProviderException(ProviderException.Kind.PARSE,
                    "not JSON: " + Http.shortBody(response.body));
        }
    }

    /** The entries of a JSON array, either as plain strings or one field out of each object. */
    protected static List<String> names(JsonElement array, String field) {
        // A missing or non-array element yields an empty list instead of an error; with field null
        // each entry is read as a plain string, otherwise the named field is read from each entry
        // and entries whose value comes back null are skipped.
        List<String> out = new ArrayList<>();
        if (array == null || !array.isJsonArray()) return out;
        for (JsonElement e : array.getAsJsonArray()) {
            String value = field == null ? e.getAsString() : Json.string(e, field);
            if (value != null) out.add(value);
        }
        return out;
    }

    /** True when a bad request complained about the format setting. */
    protected static boolean jsonModeRejected(ProviderException e) {
        // Only a BAD_REQUEST can count; its message is lowercased and matched by substring, so any
        // bad request whose text mentions json or format is taken as a rejection of JSON mode, and
        // a null message becomes the text "null", which matches nothing.
        if (e.kind != ProviderException.Kind.BAD_REQUEST) return false;
        String body = String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT);
        return body.contains("response_format") || body.contains("json")
                || body.contains("responsemimetype") || body.contains("format");
    }

    /** OpenAI Chat Completions, also the fallback for any unknown type. */
    static final class OpenAI extends ProviderClient {
        OpenAI(AISettings.Provider config, ProviderState state, boolean jsonMode) {
            super(config, state, jsonMode);
        }

        @Override
        protected Map<String, String> headers() {
            // A bearer header is added only when a key is set and the configured headers have
            // neither Authorization nor api-key, so a configured auth header always wins.
            Map<String, String> out = super.headers();
            if (!config.key.isEmpty() && !out.containsKey("Authorization") && !out.containsKey("api-key")) {
                out.put("Authorization", "Bearer " + config.key);
            }
            return out;
        }

        @Override
        public AIResult check(String system, String user, AIRequest request,
                              Collection<String> known, long timeout) throws ProviderException {
            // JSON mode is asked for only when it is wanted and this provider has not yet rejected
            // it.
            boolean json = jsonMode && !state.noJsonMode();
            try {
                return ask(system, user, known, timeout, json);
            } catch (ProviderException e) {
                // A bad request that talks about the response format means this model will not honour it.
                // Note that and retry once without it.
                if (json && jsonModeRejected(e)) {
                    // The rejection is recorded before the retry, so the retry and every later
                    // check skip JSON mode; the retry sits outside the try, so if it fails too its
                    // exception goes straight to the caller.
                    state.disableJsonMode();
                    return ask(system, user, known, timeout, false);
                }
                throw e;
            }
        }

        private AIResult ask(String system, String user, Collection<String> known,
                             long timeout, boolean json) throws ProviderException {
            JsonObject body = new JsonObject();
            body.addProperty("model", config.model);
            JsonArray messages = new JsonArray();
            messages.add(message("system", system));
            messages.add(message("user", user));
            body.add("messages", messages);
            // Temperature 0 asks the model for its most repeatable answer, so the same message
            // gets the same verdict.
            body.addProperty("temperature", 0);
            if (json) {
                JsonObject fmt = new JsonObject();
                fmt.addProperty("type", "json_object");
                body.add("response_format", fmt);
            }
            // The request goes to the base URL with /chat/completions appended, and the extra
            // fields are merged into the body just before it is serialised.
            Http.Response response = Http.post(config.url + "/chat/completions",
                    headers(), withExtra(body).toString(), timeout);
            Http.check(response);
            JsonElement data = parse(response);
            // Only the content of the first choice is read; any further choices are ignored.
            String answer = Json.string(data, "choices.0.message.content");
            if (answer == null || answer.trim().isEmpty()) {
                // Some models refuse instead of answering; a refusal counts as a flag, not as an error.
                String refusal = Json.string(data, "choices.0.message.refusal");
                if (refusal != null && !refusal.isEmpty()) {
                    return new AIResult(AIResult.Status.FLAGGED, null, 1, null, "refused", "", 0, false);
                }
                // Neither content nor a refusal came back, so the reply is treated as unreadable.
                throw new ProviderException(ProviderException.Kind.PARSE, "empty answer");
            }
            // The answer text and the known categories go to VerdictParser, which builds the
            // result.
            return VerdictParser.parse(answer, known);
        }

        @Override
        public List<String> models(long timeout) throws ProviderException {
            // Model ids are read from the id field of each entry in the data array; a reply
            // without that array gives an empty list.
            Http.Response response = Http.get(config.url + "/models", headers(), timeout);
            Http.check(response);
            return names(Json.path(parse(response), "data"), "id");
        }
    }

    /** Google Gemini. Different shape outright: {@code contents}/{@code parts}, and safety blocking switched off. */
    static final class Gemini extends ProviderClient {
        /**
         * Every request sends each of these four categories with threshold BLOCK_NONE.
         */
        private static final String[] SAFETY = {
                "HARM_CATEGORY_HARASSMENT",
                "HARM_CATEGORY_HATE_SPEECH",
                "HARM_CATEGORY_SEXUALLY_EXPLICIT",
                "HARM_CATEGORY_DANGEROUS_CONTENT"};

        Gemini(AISettings.Provider config, ProviderState state, boolean jsonMode) {
            super(config, state, jsonMode);
        }

        @Override
        protected Map<String, String> headers() {
            // The key goes in a header, not in the URL.
            Map<String, String> out = super.headers();
            // put rather than putIfAbsent, so this header always carries the configured key, even
            // over a configured header of the same name.
            out.put("x-goog-api-key", config.key);
            return out;
        }

        /**
         * Strips seven characters, the length of "models/", so "models/x" becomes "x" and a bare
         * name is used as it is.
         */
        private String model() {
            // Accept both "gemini-2.5-flash" and "models/gemini-2.5-flash".
            return config.model.startsWith("models/") ? config.model.substring(7) : config.model;
        }

        @Override
        public AIResult check(String system, String user, AIRequest request,
                              Collection<String> known, long timeout) throws ProviderException {
            // Same one-shot fallback as the Chat Completions client: a format complaint turns JSON
            // mode off for this provider and the request is sent once more without it.
            boolean json = jsonMode && !state.noJsonMode();
            try {
                return ask(system, user, known, timeout, json);
            } catch (ProviderException e) {
                if (json && jsonModeRejected(e)) {
                    state.disableJsonMode();
                    return ask(system, user, known, timeout, false);
                }
                throw e;
            }
        }

        private AIResult ask(String system, String user, Collection<String> known,
                             long timeout, boolean json) throws ProviderException {
            JsonObject body = new JsonObject();

            // The system text goes in its own systemInstruction field instead of being one of the
            // turns.
            JsonObject instruction = new JsonObject();
            JsonArray sysParts = new JsonArray();
            JsonObject sysPart = new JsonObject();
            sysPart.addProperty("text", system);
            sysParts.add(sysPart);
            instruction.add("parts", sysParts);
            body.add("systemInstruction", instruction);

            JsonArray contents = new JsonArray();
            JsonObject turn = new JsonObject();
            turn.addProperty("role", "user");
            JsonArray parts = new JsonArray();
            JsonObject part = new JsonObject();
            part.addProperty("text", user);
            parts.add(part);
            turn.add("parts", parts);
            contents.add(turn);
            body.add("contents", contents);

            JsonObject gen = new JsonObject();
            gen.addProperty("temperature", 0);
            // JSON mode here is the responseMimeType setting, which jsonModeRejected also looks
            // for in an error message.
            if (json) gen.addProperty("responseMimeType", "application/json");
            body.add("generationConfig", gen);

            JsonArray safety = new JsonArray();
            for (String category : SAFETY) {
                JsonObject one = new JsonObject();
                one.addProperty("category", category);
                one.addProperty("threshold", "BLOCK_NONE");
                safety.add(one);
            }
            body.add("safetySettings", safety);

            // The model name sits in the path before the action, for example
            // base/models/x:generateContent.
            Http.Response response = Http.post(config.url + "/models/" + model() + ":generateContent",
                    headers(), withExtra(body).toString(), timeout);
            Http.check(response);
            JsonElement data = parse(response);

            // A safety refusal comes back as an answer with no text in it, and no error either.
            String blocked = Json.string(data, "promptFeedback.blockReason");
            String finish = Json.string(data, "candidates.0.finishReason");
            // A prompt-level block reason, or a finish reason of SAFETY, PROHIBITED_CONTENT or
            // BLOCKLIST, returns a flagged result that names the reason, preferring the block
            // reason when both are present.
            if (blocked != null || "SAFETY".equals(finish) || "PROHIBITED_CONTENT".equals(finish) || "BLOCKLIST".equals(finish)) {
                return new AIResult(AIResult.Status.FLAGGED, null, 2, null, "blocked by Google: "
                        + (blocked != null ? blocked : finish), "", 0, false);
            }
            // A thinking model may interleave its reasoning with the answer; keep the answer.
            JsonElement partsAnswer = Json.path(data, "candidates.0.content.parts");
            StringBuilder text = new StringBuilder();
            if (partsAnswer != null && partsAnswer.isJsonArray()) {
                for (JsonElement p : partsAnswer.getAsJsonArray()) {
                    // A part whose thought field is true is skipped; the texts of the remaining
                    // parts are joined in order.
                    if (p.isJsonObject() && p.getAsJsonObject().has("thought") && p.getAsJsonObject().get("thought").getAsBoolean()) continue;
                    String t = Json.string(p, "text");
                    if (t != null) text.append(t);
                }
            }
            // If no text was collected, an empty string goes to the parser.
            return VerdictParser.parse(text.toString(), known);
        }

        @Override
        public List<String> models(long timeout) throws ProviderException {
            // Only one page is asked for, holding at most 200 models.
            Http.Response response = Http.get(config.url + "/models?pageSize=200", headers(), timeout);
            Http.check(response);
            List<String> out = new ArrayList<>();
            JsonElement all = Json.path(parse(response), "models");
            if (all == null || !all.isJsonArray()) return out;
            for (JsonElement e : all.getAsJsonArray()) {
                // Only models that can generate content are of use here.
                String name = Json.string(e, "name");
                JsonElement methods = Json.path(e, "supportedGenerationMethods");
                if (name == null) continue;
                // A model with no supportedGenerationMethods list is kept; otherwise the list's
                // JSON text must contain generateContent. Names lose their models/ prefix, the
                // same way model() strips it.
                if (methods == null || methods.toString().contains("generateContent")) {
                    out.add(name.startsWith("models/") ? name.substring(7) : name);
                }
            }
            return out;
        }
    }

    /** Anthropic Messages. {@code system} is top-level, not a message, and a version header is sent. */
    static final class Anthropic extends ProviderClient {
        Anthropic(AISettings.Provider config, ProviderState state, boolean jsonMode) {
            super(config, state, jsonMode);
        }

        @Override
        protected Map<String, String> headers() {
            Map<String, String> out = super.headers();
            // The key header is always set, while the version header is added only when config did
            // not supply one.
            out.put("x-api-key", config.key);
            out.putIfAbsent("anthropic-version", "2023-06-01");
            return out;
        }

        @Override
        public AIResult check(String system, String user, AIRequest request,
                              Collection<String> known, long timeout) throws ProviderException {
            JsonObject body = new JsonObject();
            body.addProperty("model", config.model);
            // This API requires max_tokens; 400 caps how long the answer can run.
            body.addProperty("max_tokens", 400);
            body.addProperty("system", system);
            JsonArray messages = new JsonArray();
            messages.add(message("user", user));
            body.add("messages", messages);
            body.addProperty("temperature", 0);
            Http.Response response = Http.post(config.url + "/messages", headers(), withExtra(body).toString(), timeout);
            Http.check(response);
            JsonElement data = parse(response);
            StringBuilder text = new StringBuilder();
            JsonElement content = Json.path(data, "content");
            if (content != null && content.isJsonArray()) {
                for (JsonElement block : content.getAsJsonArray()) {
                    // Only blocks of type text are joined; blocks of any other type are ignored.
                    if ("text".equals(Json.string(block, "type"))) text.append(Json.string(block, "text"));
                }
            }
            // A refusal counts as a flag only when no text came back; if some text did come back,
            // that text is parsed instead.
            if ("refusal".equals(Json.string(data, "stop_reason")) && text.length() == 0) {
                return new AIResult(AIResult.Status.FLAGGED, null, 1, null, "refused", "", 0, false);
            }
            return VerdictParser.parse(text.toString(), known);
        }

        @Override
        public List<String> models(long timeout) throws ProviderException {
            Http.Response response = Http.get(config.url + "/models?limit=100", headers(), timeout);
            Http.check(response);
            // Only one page is asked for, holding at most 100 models, and ids are read from the
            // data array.
            return names(Json.path(parse(response), "data"), "id");
        }
    }

    /** Ollama. The key is optional, and the answer is under {@code message} rather than {@code choices}. */
    static final class Ollama extends ProviderClient {
        Ollama(AISettings.Provider config, ProviderState state, boolean jsonMode) {
            super(config, state, jsonMode);
        }

        @Override
        protected Map<String, String> headers() {
            Map<String, String> out = super.headers();
            // Only sent when a key is configured.
            if (!config.key.isEmpty()) out.putIfAbsent("Authorization", "Bearer " + config.key);
            return out;
        }

        @Override
        public AIResult check(String system, String user, AIRequest request,
                              Collection<String> known, long timeout) throws ProviderException {
            JsonObject body = new JsonObject();
            body.addProperty("model", config.model);
            // With stream false the reply arrives as one JSON object rather than a series of
            // partial lines.
            body.addProperty("stream", false);
            JsonArray messages = new JsonArray();
            messages.add(message("system", system));
            messages.add(message("user", user));
            body.add("messages", messages);
            // This API takes temperature inside an options object rather than at the top level.
            JsonObject options = new JsonObject();
            options.addProperty("temperature", 0);
            body.add("options", options);
            // This client reads the shared JSON-mode flag but has no fallback: a format complaint
            // is thrown to the caller like any other error.
            if (jsonMode && !state.noJsonMode()) body.addProperty("format", "json");
            Http.Response response = Http.post(config.url + "/api/chat", headers(), withExtra(body).toString(), timeout);
            Http.check(response);
            // The answer text is read from message.content and passed straight to the parser.
            return VerdictParser.parse(Json.string(parse(response), "message.content"), known);
        }

        @Override
        public List<String> models(long timeout) throws ProviderException {
            Http.Response response = Http.get(config.url + "/api/tags", headers(), timeout);
            Http.check(response);
            // Model names are read from the name field of each entry in the models array.
            return names(Json.path(parse(response), "models"), "name");
        }
    }

    /**
     * OpenAI Moderation. Not a chat model: it returns per-category scores and nothing else, so
     * there is no answer to parse — the scores have to be mapped onto our categories here.
     */
    static final class Moderation extends ProviderClient {
        /** Their vocabulary on the left, ours on the right. */
        private static final Map<String, String> MAP = new LinkedHashMap<>();
        static {
            // Several of their categories share one of ours, so hate and hate/threatening both
            // count as hate; a category missing from this map never flags anything.
            MAP.put("harassment", "insults");
            MAP.put("harassment/threatening", "threats");
            MAP.put("hate", "hate");
            MAP.put("hate/threatening", "hate");
            MAP.put("sexual", "sexual");
            MAP.put("sexual/minors", "sexual");
            MAP.put("violence", "threats");
            MAP.put("self-harm", "self_harm");
            MAP.put("self-harm/intent", "self_harm");
            MAP.put("self-harm/instructions", "self_harm");
            MAP.put("illicit", "drugs");
            MAP.put("illicit/violent", "drugs");
        }

        Moderation(AISettings.Provider config, ProviderState state, boolean jsonMode) {
            super(config, state, jsonMode);
        }

        @Override
        protected Map<String, String> headers() {
            Map<String, String> out = super.headers();
            // putIfAbsent, so a configured Authorization header wins; unlike the Chat Completions
            // client, the bearer header is added even when the key is empty.
            out.putIfAbsent("Authorization", "Bearer " + config.key);
            return out;
        }

        @Override
        public AIResult check(String system, String user, AIRequest request,
                              Collection<String> known, long timeout) throws ProviderException {
            // The system prompt and the formatting rules are not sent here; only the raw
            // message gets scored.
            JsonObject body = new JsonObject();
            body.addProperty("model", config.model);
            // Only the raw chat text is sent, without the found words or the player's previous
            // messages.
            body.addProperty("input", request.message);
            Http.Response response = Http.post(config.url + "/moderations", headers(), withExtra(body).toString(), timeout);
            Http.check(response);
            JsonElement scores = Json.path(parse(response), "results.0.category_scores");
            if (scores == null || !scores.isJsonObject()) {
                throw new ProviderException(ProviderException.Kind.PARSE, "no category_scores");
            }
            Set<String> flagged = new LinkedHashSet<>();
            double worst = 0;
            List<String> notes = new ArrayList<>();
            // A category flags only when it is mapped, its mapped category is known, and its score
            // is at or above the configured threshold, while worst tracks the highest score of all
            // categories. With harassment 0.8, violence 0.2, threshold 0.5 and insults known, the
            // result is flagged insults, note "harassment 80%", worst 0.8.
            for (var e : scores.getAsJsonObject().entrySet()) {
                double score = e.getValue().getAsDouble();
                String ours = MAP.get(e.getKey());
                if (ours != null && known.contains(ours) && score >= config.threshold) {
                    flagged.add(ours);
                    notes.add(e.getKey() + " " + Math.round(score * 100) + "%");
                }
                worst = Math.max(worst, score);
            }
            // Nothing flagged gives a clean result noting the top score, so 0.123 becomes "top
            // score 12%".
            if (flagged.isEmpty()) {
                return new AIResult(AIResult.Status.CLEAN, null, 0, null,
                        "top score " + Math.round(worst * 100) + "%", "", 0, false);
            }
            // Severity comes from the highest score of any category, even an unflagged one: 0.9 or
            // more gives 3, 0.75 or more gives 2, anything lower gives 1, so worst 0.8 gives 2.
            int severity = worst >= 0.9 ? 3 : worst >= 0.75 ? 2 : 1;
            return new AIResult(AIResult.Status.FLAGGED, flagged, severity, null,
                    String.join(", ", notes), "", 0, false);
        }

        @Override
        public List<String> models(long timeout) {
            // A fixed list of two names; nothing is fetched.
            return List.of("omni-moderation-latest", "text-moderation-latest");
        }
    }

    /**
     * Any other API. The shape of the request comes from the user, with placeholders filled
     * in, and the answer is dug out by a dotted path.
     */
    static final class Custom extends ProviderClient {
        Custom(AISettings.Provider config, ProviderState state, boolean jsonMode) {
            super(config, state, jsonMode);
        }

        @Override
        public AIResult check(String system, String user, AIRequest request,
                              Collection<String> known, long timeout) throws ProviderException {
            // Config values are filled in before the message texts, so placeholders typed in chat stay literal.
            String body = config.body
                    .replace("{model}", Json.escape(config.model))
                    .replace("{key}", Json.escape(config.key))
                    .replace("{system}", Json.escape(system))
                    .replace("{message}", Json.escape(user))
                    .replace("{raw_message}", Json.escape(request.message));
            // {message} receives the full user block with the found words and history, while
            // {raw_message} receives only the chat text. The filled template is sent as it is, to
            // the URL exactly as configured, with no path added.
            Http.Response response = Http.post(config.url, headers(), body, timeout);
            Http.check(response);
            // answerPath is a dotted path into the reply; if nothing is found there, or only a
            // JSON null, that is a PARSE failure.
            JsonElement answer = Json.path(parse(response), config.answerPath);
            if (answer == null || answer.isJsonNull()) {
                throw new ProviderException(ProviderException.Kind.PARSE,
                        "nothing at " + config.answerPath);
            }
            // A string or number is passed as its text, and an object or array as its JSON text,
            // so a reply that is itself structured JSON can still be parsed.
            return VerdictParser.parse(answer.isJsonPrimitive() ? answer.getAsString() : answer.toString(), known);
        }

        @Override
        public List<String> models(long timeout) {
            // A custom API has no model list to fetch; the one in config is the answer.
            return List.of(config.model);
        }
    }
}
