// Stand-in for Minecraft's ReloadCommand: reloads the server's data packs with a selection.
package net.minecraft.server.commands;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReloadCommand {
    private static final Logger LOGGER = LoggerFactory.getLogger("ReloadCommand");

    private ReloadCommand() {
    }

    /** reloadPacks */
    public static void m_138235_(Collection<String> selectedIds, CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("Reloading!"), true);
        // Minecraft's reload runs asynchronously, but this stub reloads on the calling thread
        // before returning.
        try {
            source.m_81377_().reloadResources(selectedIds);
        } catch (RuntimeException exception) {
            LOGGER.warn("Failed to execute reload", exception);
            source.m_81352_(Component.m_237113_("Reload failed, keeping old data"));
        }
    }
}
