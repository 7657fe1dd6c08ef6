/*
 * Tests the startup-scope registry event's builders: how material, improvement, module and
 * schematic calls shape the JSON stored in TetraScriptRegistry, and which names they move into
 * translations. The registry is static, so it is cleared before and after each test. Results are
 * read either through TetraScriptRegistryTest.inject with no data packs, or directly with
 * TetraScriptRegistry.entry and getAllTranslations.
 */
package com.hp.tetra_data_kubejs.kube.event;

import static com.hp.tetra_data_kubejs.data.TetraScriptRegistry.Scope.STARTUP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistryTest;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TetraDataRegistryEventJSTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own event.
     */
    private final TetraDataRegistryEventJS event = new TetraDataRegistryEventJS(STARTUP);

    @BeforeEach
    @AfterEach
    void reset() {
        TetraScriptRegistryTest.clearRegistry();
    }

    private static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    @Test
    void bareCategoryMaterialIsRenamedAfterItsFirstIngredientWithItsTranslations() {
        // A bare category takes its id from the first ingredient: minecraft:iron_ingot becomes
        // iron_ingot, giving materials/metal/iron_ingot. The tag forge:gems/ruby becomes
        // forge_gems_ruby.
        event.material("metal").name("Iron").ingredient("minecraft:iron_ingot", 2).ingredient("minecraft:gold_ingot");
        event.material("gem").itemTag("forge:gems/ruby");

        Map<String, JsonElement> served = TetraScriptRegistryTest.inject(TetraScriptRegistryTest.NO_PACKS);

        assertEquals(Set.of("materials/metal/iron_ingot", "materials/gem/forge_gems_ruby"), served.keySet());
        var iron = served.get("materials/metal/iron_ingot").getAsJsonObject();
        assertEquals("iron_ingot", iron.get("key").getAsString());
        assertEquals("metal", iron.get("category").getAsString());
        // After the second ingredient call, only gold remains in material, and with no count given
        // none is written.
        assertEquals(json("{\"items\":[\"minecraft:gold_ingot\"]}"), iron.get("material"));
        // A name without a language goes to zh_cn, under both the material key and its .prefix
        // key.
        assertEquals(Map.of("zh_cn", Map.of("tetra.material.iron_ingot", "Iron", "tetra.material.iron_ingot.prefix", "Iron")),
                TetraScriptRegistry.getAllTranslations());
    }

    @Test
    void improvementPathAndKeyMoveItsTranslations() {
        // The name and description set before improvementKey end up under the new key, with the
        // tetra: namespace stripped.
        event.improvement().name("Plated").description("Plates").improvementKey("tetra:double/plated");
        // Without improvementKey, the path supplies the key for the translation.
        event.improvement().name("Honed").path("hone/honed");
        // The same path with key hone/keen files Keen under that key and leaves Honed under
        // hone/honed.
        event.improvement().path("hone/honed").improvementKey("hone/keen").name("Keen");

        assertEquals(Map.of("zh_cn", Map.of(
                "tetra.improvement.double/plated.name", "Plated",
                "tetra.improvement.double/plated.description", "Plates",
                "tetra.improvement.hone/honed.name", "Honed",
                "tetra.improvement.hone/keen.name", "Keen")), TetraScriptRegistry.getAllTranslations());
    }

    @Test
    void settersAfterPathOntoAnExistingImprovementReachItsData() {
        // Both builders target path double/plated. The second sets its key and level before its
        // path, yet its later setters still reach the same entry, giving one level entry with
        // level 2 and durability 7.
        event.improvement().path("double/plated").improvementKey("double/plated").level(1);
        event.improvement().improvementKey("double/plated").level(2).path("double/plated").durability(7);

        assertEquals(json("[{\"key\":\"double/plated\",\"level\":2,\"durability\":7}]"),
                TetraScriptRegistry.entry(STARTUP, "improvements", "double/plated").getData());
    }

    @Test
    void moduleVariantNamesAreMovedIntoTranslationsUnderTheVariantKey() {
        // A keyed variant's name moves into zh_cn as tetra.variant.<key>, and a per-language
        // description moves into that language under .description; both are dropped from the data.
        // The keyless variant keeps its name in the data, and a name set before key on addVariant
        // still lands under the key.
        event.module("double/head")
                .variants(List.of(
                        Map.of("key", "double/head/iron", "name", "Iron head", "description", Map.of("en_us", "An iron head")),
                        Map.of("name", "Keyless")))
                .addVariant().name("Gold head").key("double/head/gold");

        assertEquals(json("{\"variants\":[{\"key\":\"double/head/iron\"},{\"name\":\"Keyless\"},{\"key\":\"double/head/gold\"}]}"),
                TetraScriptRegistry.entry(STARTUP, "modules", "double/head").getData());
        assertEquals(Map.of(
                "zh_cn", Map.of("tetra.variant.double/head/iron", "Iron head", "tetra.variant.double/head/gold", "Gold head"),
                "en_us", Map.of("tetra.variant.double/head/iron.description", "An iron head")), TetraScriptRegistry.getAllTranslations());
    }

    @Test
    void schematicRequirementAndOutcomeBuildersGiveTetrasShapes() {
        // The empty child callback adds nothing, so the and holds two requirements, and level(1,
        // 2) becomes min 1 and max 2. done returns to the schematic so a second outcome can
        // follow, and itemTag with ingredientNbt gives a tag plus nbt.
        event.schematic("double/head")
                .requirement(all -> all.and()
                        .addRequirement(child -> child.slot("double/head_left"))
                        .addRequirement(child -> { })
                        .addRequirement(child -> child.not().requirement(inner -> inner.hasImprovement("double/plated").level(1, 2))))
                .addOutcome().materials("metal/iron", "#forge:ingots/iron").item("minecraft:iron_ingot", 2)
                .module("double/head", "double/head/iron").improvement("double/plated", 1).requiredTool("hammer_dig", 1).done()
                .addOutcome().itemTag("forge:gems").ingredientNbt(Map.of("a", 1));

        assertEquals(json("""
                {"requirement": {"type": "tetra:and", "requirements": [
                    {"type": "tetra:slot", "slot": "double/head_left"},
                    {"type": "tetra:not", "requirement": {"type": "tetra:improvement", "improvement": "double/plated",
                        "level": {"min": 1, "max": 2}}}]},
                 "outcomes": [
                    {"materials": ["metal/iron", "#forge:ingots/iron"], "material": {"items": ["minecraft:iron_ingot"], "count": 2},
                     "moduleKey": "double/head", "moduleVariant": "double/head/iron", "improvements": {"double/plated": 1},
                     "requiredTools": {"hammer_dig": 1}},
                    {"material": {"tag": "forge:gems", "nbt": {"a": 1}}}]}
                """), TetraScriptRegistry.entry(STARTUP, "schematics", "double/head").getData());
    }

    @Test
    void wrongShapesAreRefused() {
        var material = event.material("metal/iron");
        // merge with a list instead of a map is refused.
        assertEquals("material() data must be a json object",
                assertThrows(IllegalArgumentException.class, () -> material.merge(List.of(1))).getMessage());

        // Improvement data is an array of levels, so replace, which needs an object entry, throws.
        var improvement = event.improvement().improvementKey("double/plated");
        assertEquals("replace() can only be used on object-based tetra entries",
                assertThrows(IllegalStateException.class, improvement::replace).getMessage());
    }
}
