// Stand-in for Minecraft's dedicated server: its pack repository, its world data and its current
// resources, reloaded the way the game does (base packs, then KubeJS's wrap, then Tetra's stores).
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.latvian.mods.kubejs.core.MinecraftServerKJS;
import dev.latvian.mods.kubejs.server.ServerScriptManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.level.DataPackConfig;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.storage.WorldData;

import se.mickelus.tetra.data.DataManager;

public class MinecraftServer implements MinecraftServerKJS {
    private final PackRepository packRepository;
    private final WorldData worldData;
    private final Commands commands = new Commands();
    private ReloadableResources resources;

    /** The world folder holds datapacks/ and level.json, whose DataPacks.Disabled lists the disabled packs. */
    public MinecraftServer(Path worldDirectory) {
        this.packRepository = new PackRepository(worldDirectory.resolve("datapacks"));
        // Reads level.json as JSON; Minecraft keeps world settings in level.dat as NBT.
        this.worldData = new WorldData(new WorldDataConfiguration(new DataPackConfig(readDisabledPacks(worldDirectory.resolve("level.json")))));
    }

    /** @param f_206584_ resourceManager */
    public record ReloadableResources(CloseableResourceManager f_206584_) {
    }

    /** getPackRepository */
    public PackRepository m_129891_() {
        return packRepository;
    }

    /** getWorldData */
    public WorldData m_129910_() {
        return worldData;
    }

    public ReloadableResources getServerResources() {
        return resources;
    }

    @Override
    public ReloadableResources kjs$getReloadableResources() {
        return resources;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, 4, System.out::println);
    }

    /**
     * Loads the selected packs: KubeJS wraps them when its script manager is there, Tetra's data
     * stores (its reload listeners) load from the result, and it becomes the current resources.
     */
    public void reloadResources(Collection<String> selectedIds) {
        // Runs synchronously and returns nothing; Minecraft's reloadResources returns a
        // CompletableFuture.
        packRepository.setSelected(selectedIds);
        CloseableResourceManager manager = new MultiPackResourceManager(PackType.SERVER_DATA, packRepository.openSelected());
        if (ServerScriptManager.instance != null) {
            manager = ServerScriptManager.instance.wrapResourceManager(manager);
        }
        if (DataManager.instance != null) {
            DataManager.instance.reload(manager);
        }
        resources = new ReloadableResources(manager);
    }

    private static List<String> readDisabledPacks(Path levelFile) {
        List<String> disabled = new ArrayList<>();
        if (Files.isRegularFile(levelFile)) {
            try {
                JsonObject level = JsonParser.parseString(Files.readString(levelFile, StandardCharsets.UTF_8)).getAsJsonObject();
                level.getAsJsonObject("DataPacks").getAsJsonArray("Disabled").forEach(id -> disabled.add(id.getAsString()));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return disabled;
    }
}
