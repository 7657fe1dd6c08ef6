// Stand-in for KubeJS's MinecraftServerKJS, the interface KubeJS adds to the server.
package dev.latvian.mods.kubejs.core;

import net.minecraft.server.MinecraftServer;

public interface MinecraftServerKJS {
    MinecraftServer.ReloadableResources kjs$getReloadableResources();
}
