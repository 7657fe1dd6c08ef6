/*
 * Tests how translations from startup and server scripts reach the client, both as generated lang
 * asset JSON and through TetraClientTranslationHelper. Before each test, both scripts are written
 * and the game is started; the server script redefines tetra.example.hint. The client test creates
 * a Minecraft instance, and removeClient clears the static field afterwards so that later tests
 * see no client.
 */
package com.hp.tetra_data_kubejs.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.hp.tetra_data_kubejs.TestGame;
import com.hp.tetra_data_kubejs.client.TetraClientTranslationHelper;

import dev.latvian.mods.kubejs.KubeJSPlugins;
import dev.latvian.mods.kubejs.generator.AssetJsonGenerator;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.LanguageManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The scripts' translations as client lang assets and through the client translation helper. */
class ScriptTranslationsTest {
    @BeforeEach
    void startWithTranslatingScripts() {
        TestGame.reset();
        // Calls without a language code are expected to land under zh_cn.
        TestGame.write("kubejs/startup_scripts/lang.js", """
                hp_TetraDataEvents.register(event => {
                  event.lang('en_us', 'tetra.example.hint', 'Startup hint')
                  event.lang('en_us', 'tetra.example.kept', 'Kept from startup')
                  event.lang('tetra.example.zh_only', '仅中文')
                })
                """);
        TestGame.write("kubejs/server_scripts/lang.js", """
                hp_TetraDataEvents.queue(event => {
                  event.lang('en_us', 'tetra.example.hint', '%s made by %s')
                  event.lang('tetra.example.count', '%d 个')
                })
                """);
        TestGame.start();
    }

    @AfterEach
    void removeClient() throws ReflectiveOperationException {
        // Minecraft.instance is a private static field; setting it to null by reflection undoes
        // the client created in the test.
        Field instance = Minecraft.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    void generateAssetJsonsGivesOneLangJsonPerLanguageWithServerOverStartup() {
        AssetJsonGenerator generator = new AssetJsonGenerator();

        KubeJSPlugins.forEachPlugin(plugin -> plugin.generateAssetJsons(generator));

        // One lang asset per language, with en_us before zh_cn.
        assertEquals(List.of(TestGame.tetra("lang/en_us"), TestGame.tetra("lang/zh_cn")), List.copyOf(generator.getGenerated().keySet()));
        // hint takes the server value while kept, set only at startup, survives, so server entries
        // are laid over startup entries key by key.
        assertEquals(JsonParser.parseString("{\"tetra.example.hint\": \"%s made by %s\", \"tetra.example.kept\": \"Kept from startup\"}"),
                generator.getGenerated().get(TestGame.tetra("lang/en_us")));
        assertEquals(JsonParser.parseString("{\"tetra.example.zh_only\": \"仅中文\", \"tetra.example.count\": \"%d 个\"}"),
                generator.getGenerated().get(TestGame.tetra("lang/zh_cn")));
    }

    @Test
    void translateUsesCurrentLanguageThenZhCnAndReportsPatternsThatDoNotFit() {
        // A client with language en_us gives the helper a current language to look in first.
        new Minecraft(new LanguageManager("en_us"));

        assertEquals("Sword made by Alex", TetraClientTranslationHelper.translate("tetra.example.hint", new Object[] {"Sword", "Alex"}));
        // Absent from en_us, so the zh_cn entry is used.
        assertEquals("3 个", TetraClientTranslationHelper.translate("tetra.example.count", new Object[] {3}));
        assertEquals("仅中文", TetraClientTranslationHelper.translate("tetra.example.zh_only", null));
        assertTrue(TetraClientTranslationHelper.hasCustomTranslation("tetra.example.count"));
        // Too few arguments, or an argument of the wrong type for %d, yields "Format error: "
        // followed by the raw pattern instead of an exception.
        assertEquals("Format error: %s made by %s", TetraClientTranslationHelper.translate("tetra.example.hint", new Object[] {"Sword"}));
        assertEquals("Format error: %d 个", TetraClientTranslationHelper.translate("tetra.example.count", new Object[] {"three"}));
        // A key that no script defined gives null.
        assertNull(TetraClientTranslationHelper.translate("item.minecraft.stick", null));
    }
}
