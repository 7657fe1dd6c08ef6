// Stand-in for the dedicated server's start: in the game folder (the working directory) it does the
// host's part for this mod (Forge loads the mod, Tetra and KubeJS start, the server loads its data
// packs), then runs console commands from standard input until "stop" or the end of input.
package net.minecraft.server;

import dev.latvian.mods.kubejs.KubeJSPaths;
import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.KubeJSPlugins;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.server.ServerScriptManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.mickelus.tetra.data.DataManager;

public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        MinecraftServer server = start(Path.of("").toAbsolutePath());
        CommandSourceStack console = server.createCommandSourceStack();
        LOGGER.info("Done! For help, type \"help\"");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // In this stub "stop" only ends the input loop and is never run as a command; in
        // Minecraft, stop is a command that saves the worlds and halts the server.
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            if (!line.isBlank()) {
                server.getCommands().performPrefixedCommand(console, line.trim());
            }
        }
        LOGGER.info("Stopping server");
    }

    public static MinecraftServer start(Path gameDirectory) {
        ModLoader.loadMods();
        DataManager.instance = new DataManager();
        KubeJSPlugins.load();
        KubeJSPlugins.forEachPlugin(KubeJSPlugin::registerEvents);
        new ScriptManager(ScriptType.STARTUP, KubeJSPaths.STARTUP_SCRIPTS).reload();
        KubeJSPlugins.forEachPlugin(KubeJSPlugin::initStartup);

        MinecraftServer server = new MinecraftServer(gameDirectory.resolve("world"));
        ServerScriptManager.instance = new ServerScriptManager();
        server.m_129891_().m_10506_();
        List<String> selected = new ArrayList<>(server.m_129891_().m_10514_());
        selected.removeAll(server.m_129910_().m_6645_().f_244096_().m_45855_());
        server.reloadResources(selected);
        // This stub posts the event once, after the first load; in Forge it fires each time
        // Commands is built, which happens on every data reload.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        return server;
    }
}
