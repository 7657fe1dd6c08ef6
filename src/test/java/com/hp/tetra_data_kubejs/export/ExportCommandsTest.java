/*
 * Tests three console commands against a small Tetra data pack written into the test game folder:
 * export_kjs, export_kjs_grouped and reload_completions. Before each test, writePack lays down
 * FILES under PACK. Each test then starts the server, runs its command with TestGame.command, and
 * checks the feedback and the files written under the kubejs and .vscode folders. The plain export
 * is also round-tripped: selected scripts are copied into server_scripts, the pack is deleted, and
 * after apply the served JSON must still hold every original field, which assertHolds checks
 * recursively.
 */
package com.hp.tetra_data_kubejs.export;

import static com.hp.tetra_data_kubejs.TestGame.command;
import static com.hp.tetra_data_kubejs.TestGame.served;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.hp.tetra_data_kubejs.TestGame;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The export and completion commands run from the console over a data pack of Tetra JSON. */
class ExportCommandsTest {
    /**
     * Data-pack root of the tetra namespace; the keys of FILES are relative to it.
     */
    private static final String PACK = "world/datapacks/realistic/data/tetra/";
    /**
     * Output folder of export_kjs, including its tetra subfolder, so exported paths are compared
     * relative to the data kinds.
     */
    private static final String KJS = "kubejs/server/exported/tetra_data_kubejs_kjs_dump/tetra/";
    /**
     * Output root of export_kjs_grouped.
     */
    private static final String GROUPED = "kubejs/server/exported/tetra_data_kubejs_grouped_kjs_dump/";
    /**
     * The pack holds one material, one module with steel and oak variants, one improvement file
     * with two levels, three schematics and an en_us lang file. The six data files give the count
     * export_kjs reports, and no script is expected for the lang file.
     */
    private static final Map<String, String> FILES = Map.of(
            "materials/metal/steel.json", """
                    {"key": "steel", "category": "metal", "primary": 5.5, "secondary": 4, "tertiary": 2.5,
                     "durability": 480, "integrityGain": 4, "integrityCost": 2, "magicCapacity": 45,
                     "toolLevel": 3, "toolEfficiency": 7, "experienceCost": 2,
                     "tints": {"glyph": "a9b1b8", "texture": "8f979e"}, "textures": ["metallic", "default"],
                     "material": {"items": ["minecraft:iron_ingot"], "count": 2}, "requiredTools": {"hammer_dig": 2},
                     "improvements": {"shared/hone/": 1}, "effects": {"unbreaking": 1}}""",
            "modules/double/basic_axe_left.json", """
                    {"replace": false, "slots": ["double/head_left"], "type": "tetra:basic_major_module",
                     "improvements": ["double/head/", "shared/hone/"], "renderLayer": "HIGH", "variants": [
                      {"key": "basic_axe/steel", "materials": ["tetra:metal/steel"], "durability": 120, "integrity": -3,
                       "attributes": {"generic.attack_damage": 5.5, "generic.attack_speed": -0.3},
                       "tools": {"axe_dig": [2, 6]}, "effects": {"strikingAxe": 1},
                       "glyph": {"tint": "a9b1b8", "textureX": 16, "textureY": 0},
                       "models": [{"location": "tetra:items/module/double/head/basic_axe/left", "tint": "a9b1b8"}]},
                      {"key": "basic_axe/oak", "materials": ["tetra:wood/oak"], "durability": 40, "integrity": -1,
                       "tools": {"axe_dig": [0, 2]}, "glyph": {"tint": "b8945f", "textureX": 16, "textureY": 0},
                       "models": [{"location": "tetra:items/module/double/head/basic_axe/left", "tint": "b8945f"}]}]}""",
            "improvements/double/head/tempered.json", """
                    [{"key": "double/head/tempered", "level": 1, "group": "tempered", "integrity": -1,
                      "attributes": {"generic.attack_damage": 1}},
                     {"key": "double/head/tempered", "level": 2, "group": "tempered", "integrity": -2,
                      "attributes": {"generic.attack_damage": 2}}]""",
            "schematics/double/basic_axe.json", """
                    {"slots": ["double/head_left"], "materialSlotCount": 1, "displayType": "major",
                     "glyph": {"textureX": 16, "textureY": 0}, "outcomes": [
                      {"material": {"items": ["minecraft:iron_ingot"], "count": 2}, "requiredTools": {"hammer_dig": 2},
                       "moduleKey": "double/basic_axe_left", "moduleVariant": "basic_axe/steel"},
                      {"material": {"tag": "minecraft:logs", "count": 2},
                       "moduleKey": "double/basic_axe_left", "moduleVariant": "basic_axe/oak"}]}""",
            "schematics/double/tempered.json", """
                    {"slots": ["double/head_left"], "displayType": "improvement",
                     "requirement": {"type": "tetra:module", "module": "double/basic_axe_left"},
                     "outcomes": [{"material": {"items": ["minecraft:iron_ingot"]},
                       "improvements": {"double/head/tempered": 1}}]}""",
            "schematics/double/repair.json", """
                    {"slots": ["double/head_left"], "repair": true, "outcomes": []}""",
            "lang/en_us.json", """
                    {"tetra.material.steel": "Steel", "tetra.module.double/basic_axe_left.name": "Axe head",
                     "tetra.variant.basic_axe/steel": "Steel axe head"}""");

    @BeforeEach
    void writePack() {
        TestGame.reset();
        // The pack is written before any server starts; the grouped test changes it further before
        // starting its own.
        FILES.forEach((path, json) -> TestGame.write(PACK + path, json));
    }

    @Test
    void exportKjsWritesScriptsThatServeTheOriginalJsonAfterApply() {
        MinecraftServer server = TestGame.start();

        List<String> feedback = command(server, "hp_tetra_data_kubejs export_kjs");

        // The feedback gives the file count and the absolute output folder.
        assertEquals(List.of("已导出 6 个 tetra 数据文件为 KJS 脚本，输出目录："
                + TestGame.DIRECTORY.resolve("kubejs/server/exported/tetra_data_kubejs_kjs_dump")), feedback);
        // Paths are relative and sorted, and they mirror the pack layout with .json replaced by
        // .js.
        assertEquals(List.of("improvements/double/head/tempered.js", "materials/metal/steel.js",
                "modules/double/basic_axe_left.js", "schematics/double/basic_axe.js", "schematics/double/repair.js",
                "schematics/double/tempered.js"), files(KJS));
        // Only the material and module scripts are copied. The pack is then deleted so that
        // anything apply serves can come only from these scripts.
        TestGame.write("kubejs/server_scripts/steel.js", TestGame.read(KJS + "materials/metal/steel.js"));
        TestGame.write("kubejs/server_scripts/axe.js", TestGame.read(KJS + "modules/double/basic_axe_left.js"));
        delete(TestGame.DIRECTORY.resolve("world/datapacks/realistic"));

        command(server, "hp_tetra_data_kubejs apply");

        // Each path is split at its first slash. For example, modules/double/basic_axe_left gives
        // the directory modules and the id double/basic_axe_left, the two arguments served takes.
        for (String file : List.of("materials/metal/steel", "modules/double/basic_axe_left")) {
            String directory = file.substring(0, file.indexOf('/'));
            JsonElement original = JsonParser.parseString(FILES.get(file + ".json"));
            assertHolds(original, served(server, directory, file.substring(directory.length() + 1)), file);
        }
        // The lang file went with the pack, so these translations must come back through the
        // copied scripts.
        assertEquals("Steel", TetraScriptRegistry.findTranslation("en_us", "tetra.material.steel"));
        assertEquals("Steel axe head", TetraScriptRegistry.findTranslation("en_us", "tetra.variant.basic_axe/steel"));
    }

    @Test
    void exportKjsGroupedWritesModuleAndImprovementCallsBeforeTheirSchematic() {
        // The improvement file is renamed to tempered_levels while its entries keep the key
        // double/head/tempered, so the grouped export has to carry the path and the key
        // separately.
        TestGame.write(PACK + "improvements/double/head/tempered_levels.json", FILES.get("improvements/double/head/tempered.json"));
        delete(TestGame.DIRECTORY.resolve(PACK + "improvements/double/head/tempered.json"));
        MinecraftServer server = TestGame.start();

        List<String> feedback = command(server, "hp_tetra_data_kubejs export_kjs_grouped");

        assertEquals(List.of("已按 schematic outcome 分组导出 KJS 脚本，输出目录：" + TestGame.DIRECTORY.resolve(GROUPED)), feedback);
        // Files are grouped by schematic: basic_axe gives a module script and tempered gives an
        // improvement script. repair, which has no outcomes, and the material get no file of their
        // own.
        assertEquals(List.of("improvement/double/tempered.js", "module/double/basic_axe.js"), files(GROUPED));
        String module = TestGame.read(GROUPED + "module/double/basic_axe.js");
        // indexOf > 0 requires the call to be present and not at the very start of the file.
        assertTrue(module.indexOf("event.module(\"double/basic_axe_left\")") > 0, module);
        // The oak variant, the module's last, comes before the schematic call, so the module is
        // fully defined before the schematic that uses it.
        assertTrue(module.indexOf(".key(\"basic_axe/oak\")") < module.indexOf("event.schematic(\"double/basic_axe\")"), module);
        assertFalse(module.contains("event.improvement()"), module);
        String improvement = TestGame.read(GROUPED + "improvement/double/tempered.js");
        // path keeps the renamed file while improvementKey keeps the entry key.
        assertTrue(improvement.indexOf(".path(\"double/head/tempered_levels\")") > 0, improvement);
        assertTrue(improvement.indexOf(".improvementKey(\"double/head/tempered\")") > 0, improvement);
        // The level-2 entry, the last of the two, also comes before its schematic call.
        assertTrue(improvement.indexOf(".atLevel(2") < improvement.indexOf("event.schematic(\"double/tempered\")"), improvement);
    }

    @Test
    void reloadCompletionsWritesTypingsAndSnippetsAndRemovesOldTypings() {
        // This script adds material metal/example and schematic double/example_head, which must
        // join the pack's keys in the generated unions.
        TestGame.write("kubejs/server_scripts/example.js", """
                hp_TetraDataEvents.queue(event => {
                  event.material('metal/example').durability(200)
                  event.schematic('double/example_head', { slots: ['double/head_left'] })
                })
                """);
        // Stale typings in both script folders, which the command is expected to delete.
        TestGame.write("kubejs/startup_scripts/tetra_data_kubejs.generated.d.ts", "// old");
        TestGame.write("kubejs/server_scripts/tetra_data_kubejs.generated.d.ts", "// old");
        MinecraftServer server = TestGame.start();

        // The command is also accepted with a leading slash.
        assertEquals(List.of("已重新生成 tetra_data_kubejs 补全和 ProbeJS 片段。"), command(server, "/hp_tetra_data_kubejs reload_completions"));

        String typings = TestGame.read("kubejs/probe/generated/tetra_data_kubejs.generated.d.ts");
        // Each union lists its keys sorted, merging pack and script keys, and ends in (string &
        // {}) so other strings still type-check while the listed keys are suggested. The color
        // presets keep the sixteen dye colors in their fixed order instead of being sorted.
        for (String union : List.of(
                "type hp_TetraMaterialKey = \"metal/example\" | \"metal/steel\" | (string & {});",
                "type hp_TetraModuleKey = \"double/basic_axe_left\" | (string & {});",
                "type hp_TetraModuleVariantKey = \"basic_axe/oak\" | \"basic_axe/steel\" | (string & {});",
                "type hp_TetraImprovementKey = \"double/head/tempered\" | (string & {});",
                "type hp_TetraSchematicKey = \"double/basic_axe\" | \"double/example_head\" | \"double/repair\" | \"double/tempered\" | (string & {});",
                "type hp_TetraColorPreset = \"white\" | \"orange\" | \"magenta\" | \"light_blue\" | \"yellow\" | \"lime\" | \"pink\" | \"gray\" | \"light_gray\" | \"cyan\" | \"purple\" | \"blue\" | \"brown\" | \"green\" | \"red\" | \"black\" | (string & {});")) {
            // The surrounding newlines make each union match a whole line.
            assertTrue(typings.contains("\n" + union + "\n"), union);
        }
        var snippets = JsonParser.parseString(TestGame.read(".vscode/tetra_data_kubejs.code-snippets")).getAsJsonObject();
        // Gson keeps the key order of the parsed file, so this also checks the order of the
        // snippets.
        assertEquals(List.of("tetra material", "tetra module", "tetra improvement", "tetra schematic", "tetra hone improvement chain"),
                List.copyOf(snippets.keySet()));
        // The prefix is the text the editor matches while typing.
        assertEquals("@material", snippets.getAsJsonObject("tetra material").getAsJsonArray("prefix").get(0).getAsString());
        assertFalse(Files.exists(TestGame.DIRECTORY.resolve("kubejs/startup_scripts/tetra_data_kubejs.generated.d.ts")));
        assertFalse(Files.exists(TestGame.DIRECTORY.resolve("kubejs/server_scripts/tetra_data_kubejs.generated.d.ts")));
    }

    /** Every field of the original is served with an equal value; fields a builder adds may be on top. */
    private static void assertHolds(JsonElement original, JsonElement served, String path) {
        // A field missing from the served JSON fails here, and the message names its path.
        assertNotNull(served, path);
        // For objects, only the original's keys are checked, so extra served fields pass. Arrays
        // must match in length and element by element, and primitives and nulls must be equal.
        if (original.isJsonObject()) {
            original.getAsJsonObject().entrySet().forEach(field -> assertHolds(field.getValue(),
                    served.getAsJsonObject().get(field.getKey()), path + "/" + field.getKey()));
        } else if (original.isJsonArray()) {
            assertEquals(original.getAsJsonArray().size(), served.getAsJsonArray().size(), path);
            for (int index = 0; index < original.getAsJsonArray().size(); index++) {
                assertHolds(original.getAsJsonArray().get(index), served.getAsJsonArray().get(index), path + "[" + index + "]");
            }
        } else {
            assertEquals(original, served, path);
        }
    }

    private static List<String> files(String folder) {
        Path root = TestGame.DIRECTORY.resolve(folder);
        // Files.walk includes the root and its folders, so only regular files are kept.
        // Backslashes are replaced so that paths compare the same on Windows. A missing folder
        // throws, and the exception is rethrown unchecked.
        try (Stream<Path> paths = Files.walk(root)) {
            return paths.filter(Files::isRegularFile).map(path -> root.relativize(path).toString().replace('\\', '/')).sorted().toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static void delete(Path root) {
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse order visits children before their parents, because Files.delete refuses a
            // directory that is not empty.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
