/*
 * Drives TetraScriptRegistry directly, without a server. Entries and translations are added in the
 * startup scope or in server staging. inject writes what the registry resolves into a fresh KubeJS
 * virtual pack, and the helper reads it back by directory/key. The tests cover staging and commit,
 * server entries layered over startup ones, moving an entry or translation to a new key, and
 * language normalisation with a default fallback. They also cover the rewrites inject applies to
 * materials, improvements and modules. Other test classes reuse NO_PACKS, clearRegistry and
 * inject.
 */
package com.hp.tetra_data_kubejs.data;

import static com.hp.tetra_data_kubejs.data.TetraScriptRegistry.Scope.SERVER_STAGING;
import static com.hp.tetra_data_kubejs.data.TetraScriptRegistry.Scope.STARTUP;
import static com.hp.tetra_data_kubejs.data.TetraScriptRegistry.findTranslation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.hp.tetra_data_kubejs.TestGame;

import dev.latvian.mods.kubejs.script.data.VirtualKubeJSDataPack;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class TetraScriptRegistryTest {
    /**
     * A resource manager with no packs, so copy sources and existing files are never found.
     */
    public static final ResourceManager NO_PACKS = new MultiPackResourceManager(PackType.SERVER_DATA, List.of());

    /** Empties the startup, staged and active server data. */
    public static void clearRegistry() {
        TetraScriptRegistry.clearStartup();
        // The active server set is cleared by beginning and at once committing an empty staging,
        // since a commit replaces the active set whole.
        TetraScriptRegistry.beginServerStaging();
        TetraScriptRegistry.commitServerStaging();
    }

    /** Injects the registry's entries into a new runtime pack; what it serves, by "directory/key". */
    public static Map<String, JsonElement> inject(ResourceManager manager) {
        VirtualKubeJSDataPack pack = new VirtualKubeJSDataPack(true);
        TetraScriptRegistry.inject(pack, manager);
        Map<String, JsonElement> served = new TreeMap<>();
        for (String directory : TetraDataUtil.ALL_DIRECTORIES) {
            // Every directory Tetra knows is read back, so entries that inject dropped are simply
            // absent from the map.
            for (ResourceLocation id : pack.list(PackType.SERVER_DATA, "tetra", directory)) {
                // The map key is the resource path without .json, for example tiers/a.
                served.put(id.m_135815_().replaceAll("\\.json$", ""), JsonParser.parseString(pack.read(PackType.SERVER_DATA, id)));
            }
        }
        return served;
    }

    /**
     * Runs before and after each test so the static registry state never reaches another test or
     * test class.
     */
    @BeforeEach
    @AfterEach
    void reset() {
        clearRegistry();
    }

    private static ScriptedTetraEntry put(TetraScriptRegistry.Scope scope, String directory, String key, String json) {
        ScriptedTetraEntry entry = TetraScriptRegistry.entry(scope, directory, key);
        entry.merge(JsonParser.parseString(json));
        return entry;
    }

    private static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    @Test
    void stagedServerDataIsHiddenUntilCommitAndEachCommitReplacesTheActiveSetWhole() {
        put(SERVER_STAGING, "tiers", "a", "{\"v\":1}");
        TetraScriptRegistry.addTranslation(SERVER_STAGING, "en_us", "k.a", "A");
        // Staged data is neither injected nor translated before it is committed.
        assertEquals(Map.of(), inject(NO_PACKS));
        assertNull(findTranslation("en_us", "k.a"));

        TetraScriptRegistry.commitServerStaging();
        assertEquals(Map.of("tiers/a", json("{\"v\":1}")), inject(NO_PACKS));
        assertEquals("A", findTranslation("en_us", "k.a"));

        TetraScriptRegistry.beginServerStaging();
        ScriptedTetraEntry staged = put(SERVER_STAGING, "tiers", "b", "{\"v\":2}");
        assertEquals(Map.of("tiers/a", json("{\"v\":1}")), inject(NO_PACKS));
        TetraScriptRegistry.commitServerStaging();
        // A merge into the staged entry after commit does not reach the active set, as the v 2
        // below shows.
        staged.merge(json("{\"v\":3}"));

        assertEquals(Map.of("tiers/b", json("{\"v\":2}")), inject(NO_PACKS));
        // The second commit held no k.a, so the translation from the first commit is gone.
        assertNull(findTranslation("en_us", "k.a"));
    }

    @Test
    void serverEntryWithReplaceReplacesTheStartupOneWhileOthersMergeOverIt() {
        put(STARTUP, "materials", "metal/a", "{\"durability\":1,\"tier\":2}");
        put(STARTUP, "materials", "metal/b", "{\"durability\":1,\"tier\":2}");
        TetraScriptRegistry.beginServerStaging();
        // replace:true makes metal/a drop the startup tier, and the flag itself stays in the
        // served JSON; metal/b keeps tier 2 under its new durability 5.
        put(SERVER_STAGING, "materials", "metal/a", "{\"durability\":5,\"replace\":true}");
        put(SERVER_STAGING, "materials", "metal/b", "{\"durability\":5}");
        TetraScriptRegistry.commitServerStaging();

        assertEquals(Map.of("materials/metal/a", json("{\"durability\":5,\"replace\":true}"),
                "materials/metal/b", json("{\"durability\":5,\"tier\":2}")), inject(NO_PACKS));
    }

    @Test
    void remappedEntryAbsorbsTheEntryAlreadyUnderItsNewKey() {
        ScriptedTetraEntry moved = put(STARTUP, "tiers", "old", "{\"x\":1,\"y\":1}");
        // The entry already at new also carries a copy source, base.
        put(STARTUP, "tiers", "new", "{\"y\":2,\"z\":2}").setCopyFromKey("base");

        // Traced: old's x 1, y 1 lies over new's y 2, z 2, giving x 1, y 1, z 2. The moved entry
        // takes over base as its copy source, and the key old is left with no data.
        TetraScriptRegistry.remapEntryKey(STARTUP, moved, "old", "tetra:new");

        assertSame(moved, TetraScriptRegistry.entry(STARTUP, "tiers", "new"));
        assertEquals("new", moved.getKey());
        assertEquals(json("{\"x\":1,\"y\":1,\"z\":2}"), moved.getData());
        assertEquals("base", moved.getCopyFromKey());
        assertNull(TetraScriptRegistry.entry(STARTUP, "tiers", "old").getData());
    }

    @Test
    void translationsNormaliseLanguagesLayerServerOverStartupAndRemap() {
        // The language ' EN_US ' is trimmed and lower-cased; a null language stores a default that
        // lookups in any language fall back to.
        TetraScriptRegistry.addTranslation(STARTUP, " EN_US ", "k.a", "startup");
        TetraScriptRegistry.addTranslation(STARTUP, null, "k.b", "default");
        TetraScriptRegistry.addTranslation(STARTUP, "en_us", "k.old", "old");
        TetraScriptRegistry.addTranslation(STARTUP, "de_de", "k.old", "alt");
        TetraScriptRegistry.addTranslation(STARTUP, "en_us", "k.new", "kept");
        assertEquals("startup", findTranslation("en_us", "k.a"));

        // Each language's text moves from k.old to k.new unless k.new already has text there:
        // en_us keeps "kept", while de_de gains "alt".
        TetraScriptRegistry.remapTranslation(STARTUP, "k.old", "k.new");
        TetraScriptRegistry.beginServerStaging();
        TetraScriptRegistry.addTranslation(SERVER_STAGING, "en_us", "k.a", "server");
        TetraScriptRegistry.commitServerStaging();

        // The lookup language is normalised too, and the server text overrides the startup one.
        assertEquals("server", findTranslation("En_Us", "k.a"));
        assertEquals("default", findTranslation(null, "k.b"));
        assertEquals("default", findTranslation("zh_cn", "k.b"));
        assertEquals("kept", findTranslation("en_us", "k.new"));
        assertNull(findTranslation("en_us", "k.old"));
        assertEquals("alt", findTranslation("de_de", "k.new"));
    }

    @Test
    void materialImprovementKeysFollowTheSingleKeyOfTheirImprovementFile() {
        // plated.json holds two elements with the same key, while mixed.json holds two different
        // keys.
        TestGame.write("packs/aliases/data/tetra/improvements/plated.json",
                "[{\"key\":\"double/plated\",\"level\":1},{\"key\":\"double/plated\",\"level\":2}]");
        TestGame.write("packs/aliases/data/tetra/improvements/mixed.json", "[{\"key\":\"a\"},{\"key\":\"b\"}]");
        var manager = new MultiPackResourceManager(PackType.SERVER_DATA,
                List.of(new PathPackResources(TestGame.DIRECTORY.resolve("packs/aliases"))));
        put(STARTUP, "improvements", "shared/honed", "[{\"key\":\"hone/honed\"}]");
        // Traced: tetra:double/plated becomes double/plated with level 5, and plated resolves to
        // the single key of its file, double/plated, which collides and keeps 5. shared/honed maps
        // to hone/honed, the one key of the scripted improvement. mixed has two keys, so it stays
        // as written.
        put(STARTUP, "materials", "metal/a",
                "{\"improvements\":{\"tetra:double/plated\":5,\"plated\":2,\"shared/honed\":1,\"mixed\":3}}");

        assertEquals(json("{\"improvements\":{\"double/plated\":5,\"hone/honed\":1,\"mixed\":3}}"),
                inject(manager).get("materials/metal/a"));
    }

    @Test
    void improvementLevelBasesAndMultiModuleSlotSuffixesAreExpandedBeforeValidation() {
        // The first element has no level and acts as a base. Its key and group are merged into
        // each levelled element, where an element's own group wins, and the base itself is not
        // served.
        put(STARTUP, "improvements", "double/plated",
                "[{\"key\":\"double/plated\",\"group\":\"g\"},{\"level\":1,\"v\":1},{\"level\":2,\"group\":\"h\"}]");
        // For this multi_major_module, slotSuffixes is padded with empty strings up to the slot
        // count: [_a] becomes [_a, "", ""].
        put(STARTUP, "modules", "double/multi",
                "{\"type\":\"tetra:multi_major_module\",\"slots\":[\"a\",\"b\",\"c\"],\"slotSuffixes\":[\"_a\"]}");
        // This basic_module keeps one suffix for two slots, fails validation and is missing from
        // the result.
        put(STARTUP, "modules", "double/basic",
                "{\"type\":\"tetra:basic_module\",\"slots\":[\"a\",\"b\"],\"slotSuffixes\":[\"_a\"]}");

        assertEquals(Map.of(
                "improvements/double/plated", json("[{\"key\":\"double/plated\",\"group\":\"g\",\"level\":1,\"v\":1},"
                        + "{\"key\":\"double/plated\",\"group\":\"h\",\"level\":2}]"),
                "modules/double/multi", json("{\"type\":\"tetra:multi_major_module\",\"slots\":[\"a\",\"b\",\"c\"],"
                        + "\"slotSuffixes\":[\"_a\",\"\",\"\"]}")), inject(NO_PACKS));
    }
}
