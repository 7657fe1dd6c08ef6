// Stand-in for Minecraft's client: only there when a client was created (never on this server).
package net.minecraft.client;

import net.minecraft.client.resources.language.LanguageManager;

public class Minecraft {
    private static Minecraft instance;
    private final LanguageManager languageManager;

    public Minecraft(LanguageManager languageManager) {
        this.languageManager = languageManager;
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** getLanguageManager */
    public LanguageManager m_91102_() {
        return languageManager;
    }
}
