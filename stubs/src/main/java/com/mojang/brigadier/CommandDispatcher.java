// Stand-in for Brigadier's CommandDispatcher: parses the input down the registered tree the way
// Brigadier does (a matching literal wins over arguments, the fullest parse wins) and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // A literal registered twice becomes a second root here, and relevant() only ever matches
        // the first one; Brigadier merges the new children into the existing node.
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(roots, new StringReader(input), new CommandContext<>(source));
        if (parse.reader.canRead()) {
            if (parse.errors == 1) throw parse.error;
            throw parse.context.nodeCount() == 0 ? CommandSyntaxException.unknownCommand(parse.reader) : CommandSyntaxException.unknownArgument(parse.reader);
        }
        if (parse.context.getCommand() == null) throw CommandSyntaxException.unknownCommand(parse.reader);
        return parse.context.getCommand().run(parse.context);
    }

    private Parse<S> parseNodes(List<ArgumentBuilder<S, ?>> children, StringReader reader, CommandContext<S> context) {
        Parse<S> best = null;
        CommandSyntaxException error = null;
        int errors = 0;
        for (ArgumentBuilder<S, ?> child : relevant(children, reader)) {
            if (!child.getRequirement().test(context.getSource())) continue;
            StringReader childReader = new StringReader(reader);
            CommandContext<S> childContext = context.copy();
            try {
                child.parse(childReader, childContext);
                if (childReader.canRead() && childReader.peek() != ' ') throw CommandSyntaxException.expectedSeparator(childReader);
            } catch (CommandSyntaxException e) {
                error = e;
                errors++;
                continue;
            }
            childContext.withNode(child.getCommand());
            Parse<S> parse;
            if (childReader.canRead(2)) {
                childReader.skip();
                parse = parseNodes(child.getArguments(), childReader, childContext);
            } else {
                parse = new Parse<>(childContext, childReader, null, 0);
            }
            if (best == null || better(parse, best)) best = parse;
        }
        return best != null ? best : new Parse<>(context, reader, error, errors);
    }

    private static <S> boolean better(Parse<S> a, Parse<S> b) {
        if (a.reader.canRead() != b.reader.canRead()) return !a.reader.canRead();
        return a.errors < b.errors;
    }

    private List<ArgumentBuilder<S, ?>> relevant(List<ArgumentBuilder<S, ?>> children, StringReader reader) {
        String input = reader.getString().substring(reader.getCursor());
        String word = input.contains(" ") ? input.substring(0, input.indexOf(' ')) : input;
        List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : children) {
            if (word.equals(child.literalName())) return List.of(child);
            if (child.literalName() == null) arguments.add(child);
        }
        return arguments;
    }

    private record Parse<S>(CommandContext<S> context, StringReader reader, CommandSyntaxException error, int errors) {
    }
}
