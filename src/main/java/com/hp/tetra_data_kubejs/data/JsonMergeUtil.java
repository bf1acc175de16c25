/*
 * Deep-merges two JSON trees without mutating either input. Objects merge key by key recursively,
 * and arrays form a union that keeps base order and appends new elements. For any other pairing,
 * the addition replaces the base.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

public final class JsonMergeUtil {

    private JsonMergeUtil() {
    }

    public static JsonElement merge(JsonElement base, JsonElement addition) {
        if (addition == null || addition.isJsonNull()) {
            return base == null ? JsonNull.INSTANCE : base.deepCopy();
        }
        if (base == null || base.isJsonNull()) {
            return addition.deepCopy();
        }
        if (base.isJsonObject() && addition.isJsonObject()) {
            JsonObject result = base.deepCopy().getAsJsonObject();
            JsonObject other = addition.getAsJsonObject();
            for (String key : other.keySet()) {
                // An absent key yields null here, so the addition value is taken as is. An
                // addition value of JSON null keeps the base value.
                result.add(key, merge(result.get(key), other.get(key)));
            }
            return result;
        }

        if (base.isJsonArray() && addition.isJsonArray()) {
            JsonArray result = base.deepCopy().getAsJsonArray();
            JsonArray other = addition.getAsJsonArray();
            for (JsonElement element : other) {
                JsonElement copy = element.deepCopy();
                // Equality is deep, so [1,2] merged with [2,3] yields [1,2,3]. Duplicates already
                // in base stay, and repeats inside the addition are added once.
                if (!contains(result, copy)) {
                    result.add(copy);
                }
            }
            return result;
        }

        return addition.deepCopy();
    }

    private static boolean contains(JsonArray array, JsonElement candidate) {
        for (JsonElement element : array) {
            if (element.equals(candidate)) {
                return true;
            }
        }
        return false;
    }
}
