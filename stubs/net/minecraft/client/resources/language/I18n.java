// Stand-in for Minecraft's I18n: translations from the client's loaded language files.
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.Map;

public final class I18n {
    private static final Map<String, String> LANGUAGE = new HashMap<>();

    private I18n() {
    }

    /** get */
    public static String m_118938_(String key, Object... args) {
        // Nothing fills this map, so the key always comes back.
        String pattern = LANGUAGE.get(key);
        return pattern == null ? key : String.format(pattern, args);
    }
}
