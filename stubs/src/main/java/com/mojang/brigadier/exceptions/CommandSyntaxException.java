// Stand-in for Brigadier's CommandSyntaxException, worded as Minecraft words the built-in errors.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, StringReader reader) {
        // getMessage lacks the position and context that Brigadier appends.
        super(message);
        this.input = reader == null ? null : reader.getString();
        this.cursor = reader == null ? -1 : reader.getCursor();
    }

    public static CommandSyntaxException unknownCommand(StringReader reader) {
        return new CommandSyntaxException("Unknown or incomplete command, see below for error", reader);
    }

    public static CommandSyntaxException unknownArgument(StringReader reader) {
        return new CommandSyntaxException("Incorrect argument for command", reader);
    }

    public static CommandSyntaxException expectedSeparator(StringReader reader) {
        return new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
    }

    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    /** The input up to the error (at most ten characters of it), the rest, then the marker. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(input.length(), cursor);
        // Brigadier stops at the cursor; this also appends the input after it.
        return (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at) + input.substring(at) + "<--[HERE]";
    }
}
