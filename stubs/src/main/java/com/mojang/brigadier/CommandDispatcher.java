// Stand-in for Mojang Brigadier: com.mojang.brigadier.CommandDispatcher, only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Root literal commands (the mod registers only bare literals with requires + executes). */
public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    /** Runs a typed line ("spawnrec" or "/spawnrec") for the source and returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.startsWith("/") ? input.substring(1) : input;
        String[] words = line.trim().split("\\s+");
        LiteralArgumentBuilder<S> node = roots.get(words[0]);
        if (node == null || !node.getRequirement().test(source)) {
            throw new CommandSyntaxException("No command you may run matches: " + line);
        }
        if (words.length > 1) {
            throw new CommandSyntaxException("This command takes no arguments: " + line);
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Nothing to run for: " + line);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
