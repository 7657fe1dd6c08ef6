// Stand-in for Minecraft's PackResources: one pack that serves text files by resource id.
package net.minecraft.server.packs;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface PackResources extends AutoCloseable {
    /** getNamespaces */
    Set<String> m_5698_(PackType type);

    /** The file's text, or null when the pack has no such file. */
    String read(PackType type, ResourceLocation location) throws IOException;

    /** Every file of the namespace under the folder. */
    Collection<ResourceLocation> list(PackType type, String namespace, String folder);

    /**
     * Empty here; in Minecraft each pack implements close.
     */
    @Override
    default void close() {
    }
}
