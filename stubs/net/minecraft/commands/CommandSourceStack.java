// Stand-in for Minecraft's CommandSourceStack: who runs a command, with a permission level, and
// where its feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * Feedback goes to one consumer. sendSuccess ignores broadcastToOps, which in Minecraft may also
 * inform other operators.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final Consumer<String> feedback;

    public CommandSourceStack(MinecraftServer server, int permissionLevel, Consumer<String> feedback) {
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.feedback = feedback;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        feedback.accept(message.get().getString());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        feedback.accept("[FAILED] " + message.getString());
    }
}
