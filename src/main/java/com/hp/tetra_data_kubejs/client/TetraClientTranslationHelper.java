/*
 * Looks up script-registered translation text for the client's current language, falling back to
 * zh_cn entries, and formats it with the caller's arguments. Language detection defaults to zh_cn
 * when the client isn't available.
 */
package com.hp.tetra_data_kubejs.client;

import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;

import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

public final class TetraClientTranslationHelper {
    private TetraClientTranslationHelper() {
    }

    public static boolean hasCustomTranslation(String key) {
        return resolveRaw(key) != null;
    }

    /**
     * Returns null when no script entry exists so callers can use their own text; a bad pattern
     * returns "Format error: " plus the raw text instead of throwing. Example: raw "%s hits" with
     * args {3} gives "3 hits".
     */
    public static String translate(String key, Object[] args) {
        var raw = resolveRaw(key);
        if (raw == null) {
            return null;
        }

        try {
            return String.format(Locale.ROOT, raw, args == null ? new Object[0] : args);
        } catch (IllegalFormatException exception) {
            return "Format error: " + raw;
        }
    }

    public static Map<String, String> exportTranslation(String key) {
        var current = I18n.m_118938_(key);
        // A blank result, or the key itself coming back, counts as no translation and gives an
        // empty map.
        if (current == null || current.isBlank() || key.equals(current)) {
            return Map.of();
        }

        return Map.of(currentLanguage(), current);
    }

    private static String resolveRaw(String key) {
        var lang = currentLanguage();
        var current = TetraScriptRegistry.findTranslation(lang, key);
        if (current != null) {
            return current;
        }

        // When the language is already zh_cn, this second lookup would only repeat the first, so
        // it is skipped.
        if (!"zh_cn".equals(lang)) {
            return TetraScriptRegistry.findTranslation("zh_cn", key);
        }

        return null;
    }

    private static String currentLanguage() {
        var minecraft = Minecraft.m_91087_();
        if (minecraft != null && minecraft.m_91102_() != null && minecraft.m_91102_().m_264236_() != null) {
            return minecraft.m_91102_().m_264236_();
        }

        return "zh_cn";
    }
}
