// Stand-in for Minecraft's CommandManager (class_2170): Fabric's CommandRegistrationCallback fires
// when it is created; a failed command answers with Minecraft's error and the marked input.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

public class class_2170 {
    public enum class_5364 { field_25419, field_25420, field_25421 }

    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170(class_5364 environment, class_7157 registryAccess) {
        // No vanilla commands are registered here, so only the Fabric callback fills the
        // dispatcher.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, registryAccess, environment);
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<class_2168> method_9235() {
        return dispatcher;
    }

    public int method_44252(class_2168 source, String command) {
        try {
            return dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
            if (e.getContext() != null) source.method_9213(class_2561.method_43470(e.getContext()));
            return 0;
        }
    }
}
