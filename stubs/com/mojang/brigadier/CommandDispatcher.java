/* Stand-in for Mojang brigadier (not the real library): only the members this mod calls. */
package com.mojang.brigadier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses a line word by word along literal nodes the source may use, then runs the last node's command. */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new CopyOnWriteArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    /** Whether a root literal of this name is registered (any source). */
    public boolean knows(String name) {
        return find(roots, name, null) != null;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : input.trim().split("\\s+")) {
            node = find(children, word, source);
            if (node == null) {
                throw new CommandSyntaxException("Unknown or incomplete command");
            }
            children = node.getArguments();
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        return node.getCommand().run(new CommandContext<>(source, input));
    }

    private static <S> ArgumentBuilder<S, ?> find(List<ArgumentBuilder<S, ?>> nodes, String word, S source) {
        for (ArgumentBuilder<S, ?> node : nodes) {
            if (node instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)
                    && (source == null || node.getRequirement().test(source))) {
                return node;
            }
        }
        return null;
    }
}
