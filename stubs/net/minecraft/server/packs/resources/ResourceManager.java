// Stand-in for Minecraft's ResourceManager: looks up and lists the files of a stack of packs.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

public interface ResourceManager {
    /** getResource: the file from the last pack that has it. */
    Optional<Resource> m_213713_(ResourceLocation location);

    /** listResources: every file under the folder whose id the filter accepts. */
    Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter);

    /** listPacks: the packs, lowest first. */
    Stream<PackResources> m_7536_();
}
