/*
 * Builds a VS Code snippets file of templates for scripts that call this mod's event builders.
 * writeSnippets fills one JSON object through five fixed template methods, which all go through
 * the shared addSnippet helper. It then writes the result beside the KubeJS directory. Template
 * lines use the snippet placeholder form ${n:default}, where n sets the tab order and the text is
 * the value pre-filled. The file is rewritten only when its text differs, and I/O errors are
 * logged rather than thrown.
 */
package com.hp.tetra_data_kubejs.kube;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.hp.tetra_data_kubejs.TetraDataKubejs;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * 生成 ProbeJS 使用的代码片段文件。
 */
public final class TetraDataProbeSnippets {
    /**
     * Resolves to .vscode in the parent of the KubeJS directory, computed once when the class
     * loads.
     */
    private static final Path SNIPPET_OUTPUT = KubeJSPaths.DIRECTORY.getParent()
        .resolve(".vscode")
        .resolve("tetra_data_kubejs.code-snippets");

    private TetraDataProbeSnippets() {
    }

    /**
     * 生成 ProbeJS 代码片段，内容有变化时写入输出文件。
     */
    public static void writeSnippets() {
        // The order of the add calls below fixes the key order of the written JSON, because Gson's
        // JsonObject keeps insertion order; reordering them changes the content and causes one
        // rewrite.
        JsonObject root = new JsonObject();
        addMaterialSnippet(root);
        addModuleSnippet(root);
        addImprovementSnippet(root);
        addSchematicSnippet(root);
        addHoneImprovementChainSnippet(root);

        try {
            // Creates the folder and any missing parents, and does nothing if they already exist.
            Files.createDirectories(SNIPPET_OUTPUT.getParent());
            String content = root.toString();
            // The existing file is read whole and compared as a string with the compact JSON from
            // toString, so any difference causes a full overwrite; a file reformatted by hand is
            // overwritten on the next call.
            if (!Files.exists(SNIPPET_OUTPUT)
                || !Files.readString(SNIPPET_OUTPUT, StandardCharsets.UTF_8).equals(content)) {
                Files.writeString(SNIPPET_OUTPUT, content, StandardCharsets.UTF_8);
            }
        } catch (IOException exception) {
            // Directory, read and write errors are all caught here, so writeSnippets never passes
            // an IOException to its caller.
            TetraDataKubejs.LOGGER.warn("Failed to write tetra_data_kubejs ProbeJS snippets", exception);
        }
    }

    /**
     * 添加 material 的代码片段。
     *
     * @param root 根节点
     */
    private static void addMaterialSnippet(JsonObject root) {
        // Triggered by @material; placeholders 1 and 2 form the material id, giving
        // 'metal/example' by default, then 3 to 9 step through the stat and text calls.
        addSnippet(root, "tetra material", List.of("@material"), List.of(
            "event.material('${1:metal}/${2:example}')",
            "  .durability(${3:200})",
            "  .integrityGain(${4:2})",
            "  .magicCapacity(${5:60})",
            "  .toolLevel('${6:minecraft:iron}')",
            "  .toolEfficiency(${7:6})",
            "  .name('${8:材料名}')",
            "  .prefix('${9:前缀}')"
        ), "生成 tetra material 模板");
    }

    /**
     * 添加 module 的代码片段。
     *
     * @param root 根节点
     */
    private static void addModuleSnippet(JsonObject root) {
        // Placeholders 1 to 10 run through the module calls and then into the nested variant
        // callback; the variant's material default 'metal/example' matches the id shape the
        // material snippet produces.
        addSnippet(root, "tetra module", List.of("@module"), List.of(
            "event.module('${1:double/example}')",
            "  .slots('${2:double/head}')",
            "  .improvements('${3:improvement/example}')",
            "  .renderLayer('${4:HIGH}')",
            "  .name('${5:模组名}')",
            "  .description('${6:模组描述}')",
            "  .variant(variant => {",
            "    variant.key('${7:basic}')",
            "      .materials('${8:metal/example}')",
            "      .name('${9:变体名}')",
            "      .prefix('${10:变体前缀}')",
            "  })"
        ), "生成 tetra module 模板");
    }

    /**
     * 添加 improvement 的代码片段。
     *
     * @param root 根节点
     */
    private static void addImprovementSnippet(JsonObject root) {
        // level(n, callback) nests the per-level settings; glyph takes its two numbers from
        // placeholders 7 and 8, and the stat calls all default to 0.
        addSnippet(root, "tetra improvement", List.of("@improvement"), List.of(
            "event.improvement('${1:improvement/example}')",
            "  .name('${2:强化名}')",
            "  .description('${3:强化描述}')",
            "  .level(${4:1}, level => {",
            "    level.key('${5:improvement/example}')",
            "      .item('${6:minecraft:iron_ingot}')",
            "      .glyph(${7:0}, ${8:0})",
            "      .durability(${9:0})",
            "      .integrity(${10:0})",
            "      .magicCapacity(${11:0})",
            "  })"
        ), "生成 tetra improvement 模板");
    }

    /**
     * 添加 schematic 的代码片段。
     *
     * @param root 根节点
     */
    private static void addSchematicSnippet(JsonObject root) {
        // Placeholder 10 covers only 'metal/' after the fixed 'tetra:' namespace, so tabbing to it
        // selects just the material path for editing.
        addSnippet(root, "tetra schematic", List.of("@schematic"), List.of(
            "event.schematic('${1:double/example}')",
            "  .name('${2:图纸名}')",
            "  .description('${3:图纸描述}')",
            "  .slot(1, '${4:主材料}')",
            "  .slots('${5:double/head}')",
            "  .displayType('${6:major}')",
            "  .rarity('${7:basic}')",
            "  .addOutcome(outcome => {",
            "    outcome.module('${8:double/example}', '${9:basic}')",
            "      .materials('tetra:${10:metal/}')",
            "      .experienceCost(${11:1})",
            "  })"
        ), "生成 tetra schematic 模板");
    }

    /**
     * 添加 hone 强化链图纸模板。
     *
     * @param root 根节点
     */
    private static void addHoneImprovementChainSnippet(JsonObject root) {
        // The inserted script loops i from 1 to the count at placeholder 1, which defaults to 5.
        // Each pass registers improvement level i and a hone schematic keyed improvementKey + i.
        // Level 1 requires the required module and the absence of the improvement, and each later
        // level requires the improvement at level i - 1. Integrity is Math.floor(i / 2), so levels
        // 1 to 5 get 0, 1, 1, 2, 2. Name and description are the prefix joined with i, for example
        // 'prefix3' at i = 3.
        addSnippet(root, "tetra hone improvement chain", List.of("@hone_chain"), List.of(
            "for (let i = 1; i <= ${1:5}; i++) {",
            "    /**",
            "     * @type {HoneChainConfig}",
            "     */",
            "    let config = {",
            "        namePrefix: '${2:强化名称前缀}',",
            "        descriptionPrefix: '${3:描述前缀}',",
            "        descriptionSuffix: '${4:描述后缀}',",
            "        improvementKey: '${5:improvement_key}',",
            "        slot: '${6:sword/blade}',",
            "        requiredModule: '${7:required/module}',",
            "        effectKey: {",
            "            '${8:effect_key}': i",
            "        }",
            "    }",
            "",
            "    let name = config.namePrefix + i",
            "    let description = config.descriptionPrefix + i + config.descriptionSuffix",
            "    event.improvement()",
            "        .improvementKey(config.improvementKey)",
            "        .name(name)",
            "        .description(description)",
            "        .integrity(Math.floor(i / 2))",
            "        .level(i)",
            "        .effects(config.effectKey)",
            "    event.schematic(config.improvementKey + i)",
            "        .name(name)",
            "        .description(description)",
            "        .slot(1, name)",
            "        .slots(config.slot)",
            "        .hone(true)",
            "        .displayType('${9:major}')",
            "        .rarity('${10:hone}')",
            "        .glyph('${11:tetra:textures/gui/gut_glyphs.png}', ${12:96}, ${13:48})",
            "        .requirement(req => {",
            "            if (i == 1) {",
            "                req.data({",
            "                    'type': 'tetra:and',",
            "                    'requirements': [",
            "                        {",
            "                            'type': 'tetra:not',",
            "                            'requirement': {",
            "                                'type': 'tetra:improvement',",
            "                                'improvement': config.improvementKey",
            "                            }",
            "                        },",
            "                        {",
            "                            'type': 'tetra:module',",
            "                            'module': config.requiredModule",
            "                        }",
            "                    ]",
            "                })",
            "            } else {",
            "                req.data({",
            "                    'type': 'tetra:improvement',",
            "                    'improvement': config.improvementKey,",
            "                    'level': i - 1",
            "                })",
            "            }",
            "        })",
            "        .addOutcome(outcome => {",
            "            outcome.improvement(config.improvementKey, i)",
            "        })",
            "}"
        ), "生成 hone 强化链图纸模板");
    }

    /**
     * 添加单条代码片段到 JSON 根节点。
     *
     * @param root 根节点
     * @param name 片段名称
     * @param prefixes 触发前缀列表
     * @param body 片段内容行
     * @param description 片段描述
     */
    private static void addSnippet(JsonObject root, String name, List<String> prefixes,
                                   List<String> body, String description) {
        // Each snippet becomes an object with a prefix array, a body array and a description
        // string. Each body entry is one line of the inserted text.
        JsonObject snippet = new JsonObject();
        JsonArray prefixArray = new JsonArray();
        for (String prefix : prefixes) {
            prefixArray.add(new JsonPrimitive(prefix));
        }

        JsonArray bodyArray = new JsonArray();
        for (String line : body) {
            bodyArray.add(new JsonPrimitive(line));
        }

        // prefix is written as an array even when there is one trigger, and the snippet format
        // accepts either form.
        snippet.add("prefix", prefixArray);
        snippet.add("body", bodyArray);
        snippet.addProperty("description", description);
        // JsonObject.add replaces any earlier entry with the same key, so a repeated snippet name
        // would silently drop the earlier template.
        root.add(name, snippet);
    }
}
