/*
 * Checks how ScriptedTetraEntry builds injected JSON over a one-pack resource manager from three
 * layers. The copy-from entry is laid down first, then the existing file under the entry's own
 * key, then the script's data.
 */
package com.hp.tetra_data_kubejs.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

import org.junit.jupiter.api.Test;

class ScriptedTetraEntryTest {
    @Test
    void layersCopySourceThenExistingFileThenScriptedData() throws Exception {
        Path pack = Path.of("packs/layering").toAbsolutePath();
        Path materials = Files.createDirectories(pack.resolve("data/tetra/materials/metal"));
        Files.writeString(materials.resolve("base.json"), "{\"durability\":100,\"tints\":{\"glyph\":\"aaaaaa\",\"texture\":\"bbbbbb\"},\"tags\":[\"a\"]}");
        Files.writeString(materials.resolve("steel.json"), "{\"durability\":200,\"tints\":{\"glyph\":\"cccccc\"},\"tier\":3}");
        var manager = new MultiPackResourceManager(PackType.SERVER_DATA, List.of(new PathPackResources(pack)));

        ScriptedTetraEntry entry = new ScriptedTetraEntry("materials", "metal/steel");
        entry.setCopyFromKey("metal/base");
        entry.setMergeExisting(true);
        // Traced: base gives durability 100, glyph aaaaaa, texture bbbbbb and tags [a]. Steel
        // overrides durability 200 and glyph cccccc and adds tier 3. The data sets texture dddddd
        // and replaces tags with [b], because arrays are replaced rather than merged.
        entry.setData(JsonParser.parseString("{\"tints\":{\"texture\":\"dddddd\"},\"tags\":[\"b\"]}"));

        assertEquals(JsonParser.parseString("{\"durability\":200,\"tints\":{\"glyph\":\"cccccc\",\"texture\":\"dddddd\"},\"tags\":[\"b\"],\"tier\":3}"),
                entry.createInjectedData(manager));

        // A missing copy source is skipped rather than failing, and the members come out the same;
        // only the key order differs, which JsonObject equality ignores.
        entry.setCopyFromKey("metal/missing");
        assertEquals(JsonParser.parseString("{\"durability\":200,\"tints\":{\"glyph\":\"cccccc\",\"texture\":\"dddddd\"},\"tier\":3,\"tags\":[\"b\"]}"),
                entry.createInjectedData(manager));
    }
}
