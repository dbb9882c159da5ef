/*
 * STAND-IN, not part of the plug-in: local services for trying the plug-in on this machine, where
 * the real AI providers and Discord cannot be reached. One HTTP server on 127.0.0.1 answers each
 * provider type's chat and model-list calls the way ai.ProviderClient sends and reads them, one
 * base path per type (/openai, /gemini, /anthropic, /ollama, /moderation, /custom). The verdict is
 * worked out from the message received: flagged, with the word's category and the word as term,
 * when it holds a word from the list given on the command line, clean otherwise. GET or POST
 * /fail?n=3&status=500 makes the next n provider answers fail with that status. An HTTPS server
 * (when the keystore exists) takes the Discord webhook POST on any path and prints its body.
 *
 * Start: java -cp "stubs/target/server-stand-in-1.0.jar:stubs/target/lib/*" stubs.LocalServices
 *        [-Dport=8089] [-Dhttps.port=8443] [-Dkeystore=stubs/services.p12] [-Dstorepass=changeit]
 *        word[:category] ...        (category defaults to insults)
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Stand-in AI providers and Discord webhook receiver. */
public final class LocalServices
{
    /** Flag words, lowercased, to their category. */
    static final Map<String, String> WORDS = new LinkedHashMap<>();
    /** How many provider answers are still to fail, and with which status. */
    static final AtomicInteger FAIL_LEFT = new AtomicInteger();
    static volatile int failStatus = 500;

    private LocalServices() {}

    public static void main(String[] args) throws Exception
    {
        for (String arg : args)
        {
            int colon = arg.indexOf(':');
            WORDS.put((colon < 0 ? arg : arg.substring(0, colon)).toLowerCase(Locale.ROOT),
                    colon < 0 ? "insults" : arg.substring(colon + 1));
        }
        int port = Integer.getInteger("port", 8089);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

        // ---- every endpoint is registered here -------------------------------------------------
        // Providers: each url in ai.yml is http://127.0.0.1:8089/<type path>.
        provider(server, "/openai/chat/completions", verdict -> chatCompletion(verdict));
        models(server, "/openai/models", "{\"object\":\"list\",\"data\":[{\"id\":\"stand-in-chat\",\"object\":\"model\"}]}");
        server.createContext("/gemini/models", exchange -> {
            // One context: GET lists the models, POST .../models/<model>:generateContent answers.
            if (exchange.getRequestMethod().equals("GET"))
                reply(exchange, 200, "{\"models\":[{\"name\":\"models/stand-in-gemini\","
                        + "\"supportedGenerationMethods\":[\"generateContent\"]}]}");
            else
                answer(exchange, verdict -> geminiAnswer(verdict));
        });
        provider(server, "/anthropic/messages", verdict -> anthropicAnswer(verdict));
        models(server, "/anthropic/models", "{\"data\":[{\"type\":\"model\",\"id\":\"stand-in-claude\"}]}");
        provider(server, "/ollama/api/chat", verdict -> ollamaAnswer(verdict));
        models(server, "/ollama/api/tags", "{\"models\":[{\"name\":\"stand-in-llama\"}]}");
        provider(server, "/moderation/moderations", verdict -> moderationAnswer(verdict));
        // custom: body template of the provider's choice, answer_path "answer".
        provider(server, "/custom", verdict -> {
            JsonObject out = new JsonObject();
            out.addProperty("answer", verdict.toString());
            return out;
        });
        // Errors on demand: /fail?n=3&status=500 (status defaults to 500, n to 1).
        server.createContext("/fail", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            failStatus = Integer.parseInt(query.getOrDefault("status", "500"));
            FAIL_LEFT.set(Integer.parseInt(query.getOrDefault("n", "1")));
            System.out.println("[services] next " + FAIL_LEFT.get() + " provider answers fail with " + failStatus);
            reply(exchange, 200, "{\"fail\":" + FAIL_LEFT.get() + ",\"status\":" + failStatus + "}");
        });
        // Update stores for the plug-in's updater (stand-in): version from -Dupdate.version.
        UpdateStores.register(server);
        // ---- end of endpoints ------------------------------------------------------------------

        server.start();
        System.out.println("[services] providers on http://127.0.0.1:" + port + " - flag words " + WORDS);
        startWebhook();
    }

    /** The Discord webhook receiver, when a keystore is there to serve HTTPS with. */
    private static void startWebhook() throws Exception
    {
        File keystore = new File(System.getProperty("keystore", "stubs/services.p12"));
        if (!keystore.isFile())
        {
            System.out.println("[services] no " + keystore + ": webhook receiver not started (see README keytool command)");
            return;
        }
        char[] pass = System.getProperty("storepass", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore))
        {
            store.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        int port = Integer.getInteger("https.port", 8443);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            System.out.println("[webhook] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " " + body(exchange));
            // Discord answers a webhook post without ?wait=true with 204 No Content.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        System.out.println("[services] webhook receiver on https://127.0.0.1:" + port + "/webhook");
    }

    // ---- providers -------------------------------------------------------------------------------

    /** A chat endpoint: reads the message out of the request, answers with the shaped verdict. */
    private static void provider(HttpServer server, String path, Function<JsonObject, JsonObject> shape)
    {
        server.createContext(path, exchange -> answer(exchange, shape));
    }

    private static void models(HttpServer server, String path, String json)
    {
        server.createContext(path, exchange -> {
            if (!failing(exchange)) reply(exchange, 200, json);
        });
    }

    private static void answer(HttpExchange exchange, Function<JsonObject, JsonObject> shape) throws IOException
    {
        String body = body(exchange);
        if (failing(exchange)) return;
        String message;
        try
        {
            StringBuilder text = new StringBuilder();
            strings(JsonParser.parseString(body), text);
            message = message(text.toString());
        }
        catch (RuntimeException e)
        {
            reply(exchange, 400, "{\"error\":{\"message\":\"body is not JSON\"}}");
            return;
        }
        JsonObject verdict = verdict(message);
        System.out.println("[services] " + exchange.getRequestURI().getPath() + " \"" + message + "\" -> " + verdict);
        reply(exchange, 200, shape.apply(verdict).toString());
    }

    /** Uses up one of the failures asked for through /fail, answering with its status. */
    private static boolean failing(HttpExchange exchange) throws IOException
    {
        if (FAIL_LEFT.getAndUpdate(n -> Math.max(0, n - 1)) <= 0) return false;
        System.out.println("[services] " + exchange.getRequestURI().getPath() + " -> failing with " + failStatus);
        if (failStatus == 429) exchange.getResponseHeaders().set("Retry-After", "5");
        reply(exchange, failStatus, "{\"error\":{\"message\":\"stand-in failure " + failStatus + "\"}}");
        return true;
    }

    /** The chat line: what stands between the prompt's markers, or all the text without them. */
    static String message(String text)
    {
        int start = text.indexOf("<<<MESSAGE\n");
        int end = text.indexOf("\nMESSAGE>>>", Math.max(start, 0));
        return (start >= 0 && end > start ? text.substring(start + 11, end) : text).trim();
    }

    /** The verdict object the plug-in's prompt asks for. */
    static JsonObject verdict(String message)
    {
        String lower = message.toLowerCase(Locale.ROOT);
        JsonArray categories = new JsonArray();
        JsonArray terms = new JsonArray();
        for (Map.Entry<String, String> word : WORDS.entrySet())
        {
            if (!lower.contains(word.getKey())) continue;
            terms.add(word.getKey());
            if (!categories.contains(new JsonPrimitive(word.getValue()))) categories.add(word.getValue());
        }
        JsonObject out = new JsonObject();
        out.addProperty("flagged", !terms.isEmpty());
        out.add("categories", categories);
        out.addProperty("severity", terms.isEmpty() ? 0 : 2);
        out.add("terms", terms);
        out.addProperty("reason", terms.isEmpty() ? "" : "stand-in list word " + terms.get(0).getAsString());
        return out;
    }

    private static JsonObject chatCompletion(JsonObject verdict)
    {
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", verdict.toString());
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject out = new JsonObject();
        out.addProperty("object", "chat.completion");
        out.add("choices", choices);
        return out;
    }

    private static JsonObject geminiAnswer(JsonObject verdict)
    {
        JsonObject part = new JsonObject();
        part.addProperty("text", verdict.toString());
        JsonArray parts = new JsonArray();
        parts.add(part);
        JsonObject content = new JsonObject();
        content.add("parts", parts);
        content.addProperty("role", "model");
        JsonObject candidate = new JsonObject();
        candidate.add("content", content);
        candidate.addProperty("finishReason", "STOP");
        JsonArray candidates = new JsonArray();
        candidates.add(candidate);
        JsonObject out = new JsonObject();
        out.add("candidates", candidates);
        return out;
    }

    private static JsonObject anthropicAnswer(JsonObject verdict)
    {
        JsonObject block = new JsonObject();
        block.addProperty("type", "text");
        block.addProperty("text", verdict.toString());
        JsonArray content = new JsonArray();
        content.add(block);
        JsonObject out = new JsonObject();
        out.addProperty("type", "message");
        out.add("content", content);
        out.addProperty("stop_reason", "end_turn");
        return out;
    }

    private static JsonObject ollamaAnswer(JsonObject verdict)
    {
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", verdict.toString());
        JsonObject out = new JsonObject();
        out.add("message", message);
        out.addProperty("done", true);
        return out;
    }

    /** Scores in the moderation API's vocabulary: 0.95 for the flagged ones, 0.01 for the rest. */
    private static JsonObject moderationAnswer(JsonObject verdict)
    {
        Map<String, String> theirs = Map.of("insults", "harassment", "threats", "violence", "hate", "hate",
                "sexual", "sexual", "self_harm", "self-harm", "drugs", "illicit");
        JsonObject scores = new JsonObject();
        for (String name : new String[]{"harassment", "violence", "hate", "sexual", "self-harm", "illicit"})
            scores.addProperty(name, 0.01);
        for (JsonElement c : verdict.getAsJsonArray("categories"))
            scores.addProperty(theirs.getOrDefault(c.getAsString(), "harassment"), 0.95);
        JsonObject result = new JsonObject();
        result.addProperty("flagged", verdict.get("flagged").getAsBoolean());
        result.add("category_scores", scores);
        JsonArray results = new JsonArray();
        results.add(result);
        JsonObject out = new JsonObject();
        out.add("results", results);
        return out;
    }

    // ---- plumbing --------------------------------------------------------------------------------

    /** Every string value in the request, one a line, so the message is found whatever the shape. */
    private static void strings(JsonElement element, StringBuilder out)
    {
        if (element.isJsonPrimitive()) out.append(element.getAsString()).append('\n');
        else if (element.isJsonArray()) for (JsonElement e : element.getAsJsonArray()) strings(e, out);
        else if (element.isJsonObject()) for (var e : element.getAsJsonObject().entrySet()) strings(e.getValue(), out);
    }

    private static Map<String, String> query(String raw)
    {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return out;
    }

    private static String body(HttpExchange exchange) throws IOException
    {
        try (InputStream in = exchange.getRequestBody())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException
    {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
