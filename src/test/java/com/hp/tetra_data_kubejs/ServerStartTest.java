/*
 * Starts the server in the test game folder and checks the whole path from KubeJS scripts to
 * Tetra's data stores. Startup scripts register entries and translations, server scripts queue
 * entries that layer over them, and the runtime pack serves and dumps what passes validation. The
 * apply and reload commands re-run edited scripts. Each test begins from a reset folder holding
 * one startup script and a server script that sets durability 300. Later tests rewrite that script
 * to see whether a command picks up the edit.
 */
package com.hp.tetra_data_kubejs;

import static com.hp.tetra_data_kubejs.TestGame.command;
import static com.hp.tetra_data_kubejs.TestGame.served;
import static com.hp.tetra_data_kubejs.TestGame.tetra;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;

import dev.latvian.mods.kubejs.server.ServerScriptManager;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.mickelus.tetra.data.DataManager;

/** Scripts, the runtime data pack, apply and reload tetra, run through the stand-in start. */
class ServerStartTest {
    /**
     * Rewritten by writeServerScript and by one test; every test starts from the version written
     * in resetGame.
     */
    private static final String SERVER_SCRIPT = "kubejs/server_scripts/example.js";

    @BeforeEach
    void resetGame() {
        // Reset comes first so scripts, world and exports from the previous test cannot leak into
        // this one.
        TestGame.reset();
        // Registers metal/example with durability 200, a red glyph tint and a name, plus one
        // explicit en_us translation.
        TestGame.write("kubejs/startup_scripts/example.js", """
                hp_TetraDataEvents.register(event => {
                  event.material('metal/example').durability(200).glyphTint(hp_TetraColors.red).name('Example metal')
                  event.lang('en_us', 'tetra.example.hint', 'Made from script')
                })
                """);
        // Durability 300 overrides the startup's 200; later tests write 400, 500 and 600 to tell
        // which script version a command loaded.
        writeServerScript(300);
    }

    private static void writeServerScript(int durability) {
        TestGame.write(SERVER_SCRIPT, """
                hp_TetraDataEvents.queue(event => {
                  event.material('metal/example').durability(%d)
                })
                """.formatted(durability));
    }

    @Test
    void startupScriptRegistersEntriesAndTranslations() {
        TestGame.start();

        assertEquals("Made from script", TetraScriptRegistry.findTranslation("en_us", "tetra.example.hint"));
        // This key is never passed to lang; it comes from name() on metal/example and is still
        // found for zh_cn, a language no script names.
        assertEquals("Example metal", TetraScriptRegistry.findTranslation("zh_cn", "tetra.material.example"));
    }

    @Test
    void serverEntryLayersOverStartupEntry() {
        MinecraftServer server = TestGame.start();

        var material = served(server, "materials", "metal/example").getAsJsonObject();
        // The server script's 300 wins over the startup's 200, while the glyph tint set only at
        // startup survives the merge.
        assertEquals(300, material.get("durability").getAsInt());
        // The red preset resolves to the hex that TetraColorUtil keeps under red.
        assertEquals("b02e26", material.getAsJsonObject("tints").get("glyph").getAsString());
    }

    @Test
    void runtimePackIsServedLoadedByTetraValidatedLoggedAndDumped() throws Exception {
        // Replaces the default server script; broken/no_key is an improvement array whose only
        // element has no key, so it must be refused.
        TestGame.write(SERVER_SCRIPT, """
                hp_TetraDataEvents.queue(event => {
                  event.debugOutput()
                  event.module('double/example_head', { type: 'tetra:basic_major_module', slots: ['double/head_left'] })
                  event.data('improvements', 'broken/no_key', [{ level: 1 }])
                })
                """);
        // The one-element array lets the lambda passed to log hand the started server back out.
        MinecraftServer[] server = new MinecraftServer[1];
        String log = TestGame.log(() -> server[0] = TestGame.start());

        var module = JsonParser.parseString("{\"type\":\"tetra:basic_major_module\",\"slots\":[\"double/head_left\"]}");
        // The module is served exactly as given and also reaches Tetra's module store under the
        // same key.
        assertEquals(module, served(server[0], "modules", "double/example_head"));
        assertEquals(module, DataManager.instance.moduleData.getData(tetra("double/example_head")));
        // The refused improvement is not served at all; the log lines below give its file,
        // position and reason.
        assertNull(served(server[0], "improvements", "broken/no_key"));
        assertTrue(log.contains("跳过无效的 Tetra KubeJS 数据: data/tetra/improvements/broken/no_key.json"), log);
        assertTrue(log.contains("improvement 缺少 key 字段"), log);
        // The inject line names the directory and the resulting tetra resource file.
        assertTrue(log.contains("inject modules -> tetra:modules/double/example_head.json"), log);
        try (var dumped = Files.walk(TestGame.DIRECTORY.resolve("kubejs/server/exported/tetra_data_kubejs_json_dump"))) {
            // Only the two accepted entries are dumped: metal/example from the startup script and
            // the module. The refused improvement leaves no file.
            assertEquals(List.of("example.json", "example_head.json"), dumped.filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString()).sorted().toList());
        }
    }

    @Test
    void applyReloadsEditedScriptAndAddsNewPacksButNotDisabledOnes() {
        // level.json marks file/disabled as disabled, so apply must pick up the new pack "added"
        // but leave this one out.
        TestGame.write("world/level.json", "{\"DataPacks\":{\"Disabled\":[\"file/disabled\"]}}");
        MinecraftServer server = TestGame.start();
        // Both the script edit and the packs are written after start, so only a reload can bring
        // them in.
        writeServerScript(400);
        TestGame.write("world/datapacks/added/data/tetra/materials/metal/added.json", "{\"durability\":10}");
        TestGame.write("world/datapacks/disabled/data/tetra/materials/metal/disabled.json", "{\"durability\":20}");

        List<String> feedback = command(server, "/hp_tetra_data_kubejs apply");

        // The command's own message comes first, then the datapack reload's.
        assertEquals(List.of("Reloaded KubeJS server_scripts and staged hp_TetraDataEvents.queue(...). Running datapack reload...",
                "Reloading!"), feedback);
        // 400 shows that the edited server script was run again.
        assertEquals(400, served(server, "materials", "metal/example").getAsJsonObject().get("durability").getAsInt());
        assertEquals(10, DataManager.instance.materialData.getData(tetra("metal/added")).getAsJsonObject().get("durability").getAsInt());
        // The disabled pack's material is not served even though its files exist.
        assertNull(served(server, "materials", "metal/disabled"));
    }

    @Test
    void reloadTetraReloadsOnlyTetraStoresFromEditedScript() {
        MinecraftServer server = TestGame.start();
        writeServerScript(500);

        // Given without a leading slash, unlike the apply test; performPrefixedCommand accepts
        // both forms.
        assertEquals(List.of("已重载 KubeJS server_scripts 并单独重载 Tetra 数据。"), command(server, "hp_tetra_data_kubejs reload tetra"));

        // Checked in Tetra's material store, since this command reloads Tetra's data rather than
        // all datapacks.
        assertEquals(500, DataManager.instance.materialData.getData(tetra("metal/example")).getAsJsonObject().get("durability").getAsInt());
    }

    @Test
    void commandsFailWithoutReloadingWhileScriptManagerIsNotReady() {
        MinecraftServer server = TestGame.start();
        writeServerScript(600);
        // Clearing KubeJS's script manager makes both commands see it as not ready.
        ServerScriptManager.instance = null;

        for (String command : List.of("hp_tetra_data_kubejs apply", "hp_tetra_data_kubejs reload tetra")) {
            assertEquals(List.of("[FAILED] KubeJS server script manager is not ready yet."), command(server, command));
        }
        // The store still holds 300 although the script now says 600, so neither command reloaded
        // anything.
        assertEquals(300, DataManager.instance.materialData.getData(tetra("metal/example")).getAsJsonObject().get("durability").getAsInt());
    }
}
