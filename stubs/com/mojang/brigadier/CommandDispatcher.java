// Stand-in for Brigadier's CommandDispatcher: literal commands, dispatched word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    /**
     * Returns nothing here, while Brigadier's register returns the built node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    /**
     * Runs the command the input names. A word that no node the source may use matches, or input
     * that ends on a node without a command, is a syntax error.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, LiteralArgumentBuilder<S>> candidates = roots;
        LiteralArgumentBuilder<S> node = null;
        // Only literal words match here; Brigadier also parses argument nodes.
        for (String word : input.trim().split("\\s+")) {
            node = candidates.get(word);
            if (node == null || !node.getRequirement().test(source)) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            candidates = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
