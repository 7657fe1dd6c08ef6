// Stand-in for Minecraft's CloseableResourceManager.
package net.minecraft.server.packs.resources;

public interface CloseableResourceManager extends ResourceManager, AutoCloseable {
    /**
     * Closing releases no packs in this stub.
     */
    @Override
    default void close() {
    }
}
