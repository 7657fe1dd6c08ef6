package com.hp.tetra_data_kubejs.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public final class JsonMergeUtil {
    private JsonMergeUtil() {
    }

    /**
     * Returns a new element and never base itself: two objects merge key by key, recursively where
     * both values are objects; in every other case a deep copy of the overlay wins.
     */
    public static JsonElement merge(JsonElement base, JsonElement overlay) {
        // Only two objects are merged; an overlay array replaces the base array whole, so tags
        // ["a"] under ["b"] gives ["b"].
        if (!base.isJsonObject() || !overlay.isJsonObject()) {
            return overlay.deepCopy();
        }

        JsonObject result = base.getAsJsonObject().deepCopy();
        for (Map.Entry<String, JsonElement> entry : overlay.getAsJsonObject().entrySet()) {
            JsonElement existing = result.get(entry.getKey());
            // Keys found only in base survive; overlay values are copied, so later edits to
            // overlay never reach the result.
            result.add(entry.getKey(), existing == null ? entry.getValue().deepCopy() : merge(existing, entry.getValue()));
        }
        return result;
    }
}
