package com.hp.tetra_data_kubejs.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TetraColorUtil {
    /**
     * Minecraft's sixteen dye colours by dye name, with their texture colours, in dye order.
     */
    private static final Map<String, String> PRESETS = new LinkedHashMap<>();

    static {
        PRESETS.put("white", "f9fffe");
        PRESETS.put("orange", "f9801d");
        PRESETS.put("magenta", "c74ebd");
        PRESETS.put("light_blue", "3ab3da");
        PRESETS.put("yellow", "fed83d");
        PRESETS.put("lime", "80c71f");
        PRESETS.put("pink", "f38baa");
        PRESETS.put("gray", "474f52");
        PRESETS.put("light_gray", "9d9d97");
        PRESETS.put("cyan", "169c9c");
        PRESETS.put("purple", "8932b8");
        PRESETS.put("blue", "3c44aa");
        PRESETS.put("brown", "835432");
        PRESETS.put("green", "5e7c16");
        PRESETS.put("red", "b02e26");
        PRESETS.put("black", "1d1d21");
    }

    private TetraColorUtil() {
    }

    /**
     * A preset name in any case gives its hex, a leading '#' is dropped from a hex value, and any
     * other value is returned trimmed as given.
     */
    public static String resolve(String value) {
        // A null value throws here, before any lookup.
        String trimmed = value.trim();
        // Lower-cased with Locale.ROOT, so "RED" or " Red " both give b02e26 whatever the default
        // locale is.
        String preset = PRESETS.get(trimmed.toLowerCase(Locale.ROOT));
        if (preset != null) {
            return preset;
        }
        // Only one leading '#' is dropped and the rest is passed on unchecked, so "#zz" comes back
        // as "zz".
        return trimmed.startsWith("#") ? trimmed.substring(1) : trimmed;
    }

    public static List<String> presetNames() {
        // An unmodifiable copy in dye order, so callers cannot change the table.
        return List.copyOf(PRESETS.keySet());
    }
}
