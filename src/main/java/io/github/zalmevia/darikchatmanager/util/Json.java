/*
 * gson helpers for the AI providers. path walks a dotted path where each part is an object key or
 * an array index ("choices.0.message.content") and gives null for anything missing, JSON null
 * included. string reads a primitive at such a path. escape prepares text for a JSON string in a
 * body template, and merge lays extra_json over a request body.
 */
package io.github.zalmevia.darikchatmanager.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/** Reading and building JSON. */
public final class Json
{
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Json() {}

    /** Parses JSON text; throws on text that is not JSON. */
    public static JsonElement parse(String text)
    {
        return JsonParser.parseString(text);
    }

    /** The element at a dotted path of keys and indexes, or null. */
    public static JsonElement path(JsonElement root, String path)
    {
        JsonElement at = root;
        for (String part : path.split("\\.")) {
            if (at == null) return null;
            if (at.isJsonObject()) {
                at = at.getAsJsonObject().get(part);
            } else if (at.isJsonArray() && part.matches("\\d+")) {
                int index = Integer.parseInt(part);
                at = index < at.getAsJsonArray().size() ? at.getAsJsonArray().get(index) : null;
            } else {
                return null;
            }
        }
        return at == null || at.isJsonNull() ? null : at;
    }

    /** The text of the primitive at the path, or null when absent or not a primitive. */
    public static String string(JsonElement root, String path)
    {
        JsonElement at = path(root, path);
        return at != null && at.isJsonPrimitive() ? at.getAsString() : null;
    }

    /** The text escaped for use inside a JSON string, without the quotes. */
    public static String escape(String text)
    {
        if (text == null) return "";
        String quoted = GSON.toJson(text);
        return quoted.substring(1, quoted.length() - 1);
    }

    /** Copies extra into target: objects are merged key by key, other values replace. */
    public static void merge(JsonObject target, JsonObject extra)
    {
        for (Map.Entry<String, JsonElement> entry : extra.entrySet()) {
            JsonElement old = target.get(entry.getKey());
            if (old != null && old.isJsonObject() && entry.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), entry.getValue().getAsJsonObject());
            } else {
                target.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
    }
}
