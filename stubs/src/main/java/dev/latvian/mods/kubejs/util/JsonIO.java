// Stand-in for KubeJS's JsonIO: turns what scripts pass into Gson JSON, and JSON into compact text.
package dev.latvian.mods.kubejs.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public final class JsonIO {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private JsonIO() {
    }

    public static JsonElement of(Object value) {
        if (value instanceof Wrapper wrapper) {
            value = wrapper.unwrap();
        }
        if (value == null || value instanceof Undefined) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof JsonElement json) {
            return json;
        }
        if (value instanceof CharSequence text) {
            return new JsonPrimitive(text.toString());
        }
        if (value instanceof Boolean bool) {
            return new JsonPrimitive(bool);
        }
        if (value instanceof Number number) {
            // Scripts hand every number over as a double; whole numbers stay whole in the JSON
            double asDouble = number.doubleValue();
            return asDouble == Math.rint(asDouble) && Math.abs(asDouble) < 1e15 ? new JsonPrimitive((long) asDouble) : new JsonPrimitive(number);
        }
        if (value instanceof Map<?, ?> map) {
            JsonObject object = new JsonObject();
            map.forEach((key, entry) -> object.add(String.valueOf(key), of(entry)));
            return object;
        }
        if (value instanceof Iterable<?> iterable) {
            JsonArray array = new JsonArray();
            iterable.forEach(entry -> array.add(of(entry)));
            return array;
        }
        if (value instanceof Object[] values) {
            JsonArray array = new JsonArray();
            for (Object entry : values) {
                array.add(of(entry));
            }
            return array;
        }
        return JsonNull.INSTANCE;
    }

    public static String toString(JsonElement json) {
        return GSON.toJson(json);
    }
}
