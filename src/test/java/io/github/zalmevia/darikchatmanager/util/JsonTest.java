/*
 * Json.path/string over keys and indexes, and the deep merge used for extra_json.
 */
package io.github.zalmevia.darikchatmanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class JsonTest
{
    @Test
    void pathReadsKeysAndIndexesAndGivesNullWhenAbsent()
    {
        var data = Json.parse("{\"choices\":[{\"message\":{\"content\":\"ok\",\"refusal\":null}}],\"n\":3}");
        // A number in the path indexes into an array: choices.0 is the first element.
        assertEquals("ok", Json.string(data, "choices.0.message.content"));
        // A number is given back as its text.
        assertEquals("3", Json.string(data, "n"));
        // An index past the end of the array gives null.
        assertNull(Json.path(data, "choices.1.message"));
        // A key that is not a number cannot index an array, so the result is null.
        assertNull(Json.path(data, "choices.x"));
        // A JSON null is given as Java null, not as a JSON null object.
        assertNull(Json.path(data, "choices.0.message.refusal"));
        // Not a primitive.
        assertNull(Json.string(data, "choices.0.message"));
    }

    @Test
    void mergeIsDeepAndReplacesOtherValues()
    {
        JsonObject body = Json.parse("{\"model\":\"a\",\"options\":{\"t\":1,\"k\":2},\"list\":[1]}").getAsJsonObject();
        // Nested objects merge key by key, so k stays, while arrays and plain values are replaced
        // whole. New keys are added after the old ones.
        Json.merge(body, Json.parse("{\"options\":{\"t\":0},\"list\":[2],\"extra\":true}").getAsJsonObject());
        assertEquals("{\"model\":\"a\",\"options\":{\"t\":0,\"k\":2},\"list\":[2],\"extra\":true}", body.toString());
    }
}
