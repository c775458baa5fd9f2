// Stand-in for Brigadier's CommandContext (it also plays the part of the context builder).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.HashMap;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private Command<S> command;
    private int nodes;

    public CommandContext(S source) {
        this(source, new HashMap<>(), null, 0);
    }

    private CommandContext(S source, Map<String, Object> arguments, Command<S> command, int nodes) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
        this.nodes = nodes;
    }

    public S getSource() { return source; }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // Wrong types and primitive classes like int.class throw ClassCastException here;
        // Brigadier wraps primitives and throws IllegalArgumentException.
        return clazz.cast(value);
    }

    public CommandContext<S> copy() { return new CommandContext<>(source, new HashMap<>(arguments), command, nodes); }
    public void withArgument(String name, Object value) { arguments.put(name, value); }
    public void withNode(Command<S> command) { this.command = command; nodes++; }
    public Command<S> getCommand() { return command; }
    public int nodeCount() { return nodes; }
}
