// Stand-in for KubeJS's JsonIO: turns what a script passes (Rhino objects, maps, lists, arrays,
// numbers, booleans, strings, null) into Gson JSON, and JSON into text.
package dev.latvian.mods.kubejs.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.util.Map;

import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Checks cases in order, so a wrapped value is unwrapped first and anything unmatched becomes its
 * toString text; a whole number under 1e15 in size becomes a long, so 3.0 is written as 3.
 */
public final class JsonIO {
    private JsonIO() {
    }

    public static JsonElement of(Object value) {
        if (value == null || value instanceof Undefined) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof Wrapper wrapper) {
            return of(wrapper.unwrap());
        }
        if (value instanceof JsonElement json) {
            return json;
        }
        if (value instanceof Boolean bool) {
            return new JsonPrimitive(bool);
        }
        if (value instanceof Number number) {
            // Script numbers arrive as doubles; whole ones are kept as integers.
            double asDouble = number.doubleValue();
            boolean whole = asDouble == Math.rint(asDouble) && !Double.isInfinite(asDouble) && Math.abs(asDouble) < 1e15;
            return new JsonPrimitive(whole ? (Number) (long) asDouble : number);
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
        if (value.getClass().isArray()) {
            JsonArray array = new JsonArray();
            for (int index = 0; index < Array.getLength(value); index++) {
                array.add(of(Array.get(value, index)));
            }
            return array;
        }
        return new JsonPrimitive(value.toString());
    }

    public static String toString(JsonElement json) {
        return json.toString();
    }
}
