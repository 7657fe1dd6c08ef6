/*
 * Checks TetraDataLoadDiagnostics on two paths. The first validates a scripted entry before
 * injection, where each refused case must log the file, the source and the JSON position of the
 * fault. The second inspects a loaded data store, where a failed deserialisation is logged once
 * for the whole file and again for each array element that fails on its own.
 */
package com.hp.tetra_data_kubejs.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.hp.tetra_data_kubejs.TestGame;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TetraDataLoadDiagnosticsTest {
    /**
     * Validates an entry keyed checked/entry while System.err is captured. A null expectedLog
     * demands an empty log; otherwise the log must contain the expected text. Returns the
     * validation result.
     */
    private static boolean validate(String directory, String json, String expectedLog) {
        ScriptedTetraEntry entry = new ScriptedTetraEntry(directory, "checked/entry");
        boolean[] valid = new boolean[1];
        String log = TestGame.log(() -> valid[0] = TetraDataLoadDiagnostics.validateScriptedEntry(entry, JsonParser.parseString(json)));
        if (expectedLog == null) {
            assertEquals("", log);
        } else {
            assertTrue(log.contains(expectedLog), directory + " " + json + " logged: " + log);
        }
        return valid[0];
    }

    @Test
    void scriptedEntriesAreRefusedForEachKnownProblemAtItsPosition() {
        // Each case gives the directory, the JSON, and the position and reason the log must end
        // with; positions use $ for the root and [i] for array indices.
        List<String[]> cases = List.of(
                new String[] {"schematics", "{\"requirement\":{\"level\":1}}",
                        "位置: $.requirement, 原因: requirement 缺少 type 字段"},
                new String[] {"schematics", "{\"requirement\":{\"type\":\"tetra:and\",\"requirements\":[{\"type\":5}]}}",
                        "位置: $.requirement.requirements[0].type, 原因: requirement 的 type 必须是字符串"},
                new String[] {"schematics", "{\"outcomes\":[{\"material\":\"minecraft:iron_ingot\"}]}",
                        "位置: $.outcomes[0].material, 原因: material 必须是对象"},
                new String[] {"schematics", "{\"outcomes\":[{\"material\":{\"items\":[\"Iron Ingot\"]}}]}",
                        "位置: $.outcomes[0].material.items[0], 原因: 资源 ID 不合法: Iron Ingot"},
                new String[] {"modules", "{\"slots\":[\"a\",\"b\"],\"slotSuffixes\":[\"_a\"]}",
                        "位置: $.slotSuffixes, 原因: slotSuffixes 数量不能少于 slots 数量"},
                new String[] {"modules", "{\"variants\":[{\"key\":\"v\"},{\"name\":\"x\"}]}",
                        "位置: $.variants[1], 原因: module variant 缺少 key 字段"},
                new String[] {"improvements", "[{\"key\":\"k\"},{\"key\":\" \"}]",
                        "位置: $[1], 原因: improvement 缺少 key 字段"});
        for (String[] refused : cases) {
            // The expected message is the skip prefix, then the data path, then the runtime pack's
            // source name, then the case's position and reason.
            assertFalse(validate(refused[0], refused[1],
                    "跳过无效的 Tetra KubeJS 数据: data/tetra/" + refused[0] + "/checked/entry.json, 来源: tetra_data_kubejs 虚拟数据包, " + refused[2]),
                    refused[1]);
        }
    }

    @Test
    void tagReferencesEmptySuffixListsAndOtherDirectoriesAreAccepted() {
        // A '#' tag reference passes beside a plain item id. An empty slotSuffixes list passes
        // although it is shorter than slots, unlike the one-suffix case above. A tier requirement
        // without a type is not refused.
        assertTrue(validate("improvements", "{\"key\":\"k\",\"materials\":[\"#forge:ingots/iron\",\"minecraft:iron_ingot\"]}", null));
        assertTrue(validate("modules", "{\"slots\":[\"a\",\"b\"],\"slotSuffixes\":[]}", null));
        assertTrue(validate("tiers", "{\"requirement\":{}}", null));
    }

    @Test
    void dataStoreInspectionLogsEachArrayElementThatFailsToDeserialise() {
        var data = Map.of(TestGame.tetra("double/broken"), JsonParser.parseString("[1,\"two\",3]"));

        // With Integer[] as the target, the whole file fails on "two", and then each element is
        // tried alone.
        String log = TestGame.log(() -> TetraDataLoadDiagnostics.inspectDataStore("improvements", data, new Gson(), Integer[].class));

        // The source reads as unknown here because the map has no pack behind it.
        String prefix = "data/tetra/improvements/double/broken.json, 来源: 未知数据包, 位置: ";
        assertTrue(log.contains("Tetra 数据反序列化失败: " + prefix + "$, 原因: "), log);
        assertTrue(log.contains("Tetra 数据数组元素反序列化失败: " + prefix + "$[1], 原因: "), log);
        // Exactly two lines: elements 0 and 2 deserialise and log nothing.
        assertEquals(2, log.lines().count(), log);
    }
}
