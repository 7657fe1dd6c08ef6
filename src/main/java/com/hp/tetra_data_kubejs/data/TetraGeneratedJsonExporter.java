package com.hp.tetra_data_kubejs.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.hp.tetra_data_kubejs.TetraDataKubejs;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

/**
 * Dumps the JSON that each injection pass adds to the runtime pack, so it can be read back.
 */
public final class TetraGeneratedJsonExporter {
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Sits under the KubeJS directory at server/exported/tetra_data_kubejs_json_dump, where the
     * startup test reads the files back.
     */
    private static final Path ROOT = KubeJSPaths.DIRECTORY.resolve("server")
            .resolve("exported")
            .resolve("tetra_data_kubejs_json_dump");

    private TetraGeneratedJsonExporter() {
    }

    /**
     * Empties the dump folder before a pass, so files of entries that are gone do not linger.
     */
    public static void prepareExports(Collection<ScriptedTetraEntry> entries) {
        try {
            // A failed clear is only logged, so injection still goes ahead and stale files may
            // stay.
            TetraGeneratedKjsExporter.clearDirectory(ROOT);
        } catch (IOException exception) {
            TetraDataKubejs.LOGGER.warn("Failed to clear tetra_data_kubejs json dump {}", ROOT, exception);
        }
    }

    /**
     * Writes the injected JSON, pretty-printed, to {@code <root>/<directory>/<key>.json}.
     */
    public static void writeEntry(ScriptedTetraEntry entry, JsonElement json) {
        // Keys may hold slashes, so metal/example under materials becomes
        // materials/metal/example.json, and its parent folders are created first.
        Path output = ROOT.resolve(entry.getDirectory()).resolve(entry.getKey() + ".json");
        try {
            Files.createDirectories(output.getParent());
            Files.writeString(output, PRETTY_GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // Logged, never thrown, so a dump failure cannot stop the data pass.
            TetraDataKubejs.LOGGER.warn("Failed to dump tetra_data_kubejs json {}", output, exception);
        }
    }
}
