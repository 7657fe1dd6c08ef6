/*
 * Gives tests file and server helpers rooted at the working directory. They write and read game
 * files, wipe scripts and world between tests, start the server on this folder through Main.start,
 * and run console commands. They also read what the server currently serves for a Tetra data file
 * and capture log output. All paths resolve against DIRECTORY, so a test's files land where the
 * started server looks for them.
 */
package com.hp.tetra_data_kubejs;

import com.google.gson.JsonElement;
import com.hp.tetra_data_kubejs.data.TetraDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

/**
 * The tests' game folder (the working directory, target/test-game) and the stand-in server started
 * in it, as a user starts it.
 */
public final class TestGame {
    /**
     * Resolved once from the empty path, so it is the JVM's working directory when the class
     * loads.
     */
    public static final Path DIRECTORY = Path.of("").toAbsolutePath();

    private TestGame() {
    }

    /** Empties the game folder's scripts, world and exports. */
    public static void reset() {
        // Scripts, exports under kubejs and the world with its datapacks and level.json are
        // removed; the packs folder written by other tests is kept.
        delete(DIRECTORY.resolve("kubejs"));
        delete(DIRECTORY.resolve("world"));
        delete(DIRECTORY.resolve(".vscode"));
    }

    public static void write(String path, String content) {
        try {
            Path file = DIRECTORY.resolve(path);
            // Parent directories are created so nested paths work on an empty folder; an existing
            // file is overwritten.
            Files.createDirectories(file.getParent());
            Files.writeString(file, content, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // Wrapped unchecked so callers in lambdas and test setup need not declare IOException.
            throw new UncheckedIOException(exception);
        }
    }

    public static String read(String path) {
        try {
            return Files.readString(DIRECTORY.resolve(path), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static MinecraftServer start() {
        return Main.start(DIRECTORY);
    }

    /** Runs a console command and returns its feedback lines. */
    public static List<String> command(MinecraftServer server, String command) {
        List<String> feedback = new ArrayList<>();
        // The source hands each feedback line to the list in the order it arrives.
        server.getCommands().performPrefixedCommand(new CommandSourceStack(server, 4, feedback::add), command);
        return feedback;
    }

    /** The JSON the server's current resources serve for data/tetra/<directory>/<key>.json, or null. */
    public static JsonElement served(MinecraftServer server, String directory, String key) {
        // Goes through the resource manager of the server's current resources, so it reflects the
        // runtime pack as of the last reload.
        return TetraDataUtil.readJson(server.getServerResources().f_206584_(), TetraDataUtil.dataId(directory, key));
    }

    /** What the log printed while the action ran. */
    public static String log(Runnable action) {
        // Only System.err is captured while the action runs; output on System.out is not captured.
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // Restored in finally so that a failing action cannot leave later output captured.
            System.setErr(original);
        }
        String text = captured.toString(StandardCharsets.UTF_8);
        // The captured text is echoed to the real stream so it still shows in the test output.
        original.print(text);
        return text;
    }

    public static ResourceLocation tetra(String path) {
        return new ResourceLocation("tetra", path);
    }

    private static void delete(Path root) {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
