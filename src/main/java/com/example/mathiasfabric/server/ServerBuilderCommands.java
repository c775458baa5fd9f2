/*
 * Registers the /sintel command tree for server admins and routes each subcommand to the config,
 * state and networking helpers. The requires() gate on the root covers every subcommand, including
 * the bare /sintel that prints usage. Config subcommands hand file work to ServerBuilderConfig.
 * Builder add and remove edit the per-server ServerBuilderState and are refused while the internal
 * builder list is disabled; list then shows online permission-backed players instead. Each builder
 * change is saved with forceSave before broadcastAdminSync pushes it to admin clients. Executors
 * return 1 or a count on success, and 0 on failure or an empty result.
 */
package com.example.mathiasfabric.server;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class ServerBuilderCommands {
    /**
     * Used both as the command name and in the usage text, so the help message matches the
     * registered command.
     */
    private static final String COMMAND_ROOT = "sintel";
    private static final String DISPLAY_NAME = "Sintel";

    private ServerBuilderCommands() {
    }

    public static void register() {
        // The lambda runs whenever Fabric fires command registration, not at the moment register()
        // is called.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            dispatcher.register(class_2170.method_9247(COMMAND_ROOT)
                .requires(ServerBuilderPermissions::canUseAdminCommand)
                .then(class_2170.method_9247("resync")
                    .executes(ctx -> {
                        // Pushes all emitters to online clients from current state; nothing is
                        // written to disk.
                        ServerBuilderNetworking.broadcastFullSync(ctx.getSource().method_9211());
                        // The false flag, also used by path, list and usage, marks read-only
                        // replies; replies to state-changing subcommands pass true.
                        ctx.getSource().method_9226(() -> class_2561.method_43470("Resynced " + DISPLAY_NAME + " emitters to online clients."), false);
                        return 1;
                    }))
                .then(class_2170.method_9247("config")
                    .then(class_2170.method_9247("path")
                        .executes(ctx -> {
                            ctx.getSource().method_9226(() -> class_2561.method_43470(DISPLAY_NAME + " server config: " + ServerBuilderConfig.path().toAbsolutePath()), false);
                            return 1;
                        }))
                    .then(class_2170.method_9247("save")
                        .executes(ctx -> {
                            // Writes the file from the current runtime flags and the in-memory
                            // builder list; on a false result the config class has already logged
                            // the cause.
                            boolean saved = ServerBuilderConfig.saveFromServer(ctx.getSource().method_9211());
                            if (saved) ctx.getSource().method_9226(() -> class_2561.method_43470("Saved " + DISPLAY_NAME + " server config."), true);
                            else ctx.getSource().method_9213(class_2561.method_43470("Failed to save " + DISPLAY_NAME + " server config. Check the server log."));
                            return saved ? 1 : 0;
                        }))
                    .then(class_2170.method_9247("reload")
                        .executes(ctx -> {
                            // Replaces the runtime config and rebuilds configured builders from
                            // the file; if the file is missing, it is created from current state
                            // instead.
                            boolean loaded = ServerBuilderConfig.loadIntoServer(ctx.getSource().method_9211());
                            if (loaded) {
                                // Both syncs run only after a successful reload, so on failure
                                // clients keep their last synced view; the full emitter sync goes
                                // first, then the admin view.
                                ServerBuilderNetworking.broadcastFullSync(ctx.getSource().method_9211());
                                ServerBuilderNetworking.broadcastAdminSync(ctx.getSource().method_9211());
                                ctx.getSource().method_9226(() -> class_2561.method_43470("Reloaded " + DISPLAY_NAME + " server config."), true);
                            } else {
                                ctx.getSource().method_9213(class_2561.method_43470("Failed to reload " + DISPLAY_NAME + " server config. Check the server log."));
                            }
                            return loaded ? 1 : 0;
                        })))
                .then(class_2170.method_9247("builders")
                    .then(class_2170.method_9247("add")
                        .then(class_2170.method_9244("player", StringArgumentType.word())
                            .executes(ctx -> modifyBuilder(ctx.getSource(), StringArgumentType.getString(ctx, "player"), true))))
                    .then(class_2170.method_9247("remove")
                        .then(class_2170.method_9244("player", StringArgumentType.word())
                            .executes(ctx -> modifyBuilder(ctx.getSource(), StringArgumentType.getString(ctx, "player"), false))))
                    .then(class_2170.method_9247("list")
                        .executes(ctx -> listBuilders(ctx.getSource()))))
                .executes(ctx -> {
                    ctx.getSource().method_9226(() -> class_2561.method_43470("Usage: /" + COMMAND_ROOT + " resync | config <path|save|reload> | builders <add|remove|list>"), false);
                    return 1;
                })));
    }

    private static int modifyBuilder(class_2168 source, String playerName, boolean add) {
        // Add and remove both stop here when the list is off and point the admin to the permission
        // nodes instead.
        if (!ServerBuilderConfig.internalBuilderListEnabled()) {
            source.method_9213(class_2561.method_43470("Sintel's internal builder list is disabled. Use LuckPerms/Fabric permissions: "
                + FabricPermissionsCompat.BUILDER_NODE + " or " + FabricPermissionsCompat.ADMIN_NODE + "."));
            return 0;
        }
        // Looks up an online player by the typed name; null means there is no online match, and
        // the command takes the name-only path.
        class_3222 target = source.method_9211().method_3760().method_14566(playerName);
        ServerBuilderState state = ServerBuilderState.get(source.method_9211());

        if (target == null) {
            // Uses the same check the config loader applies to name-only entries, so a name
            // accepted here survives a save and reload.
            if (!ServerBuilderState.validPendingPlayerName(playerName)) {
                source.method_9213(class_2561.method_43470("Use an online player or a valid pending player name."));
                return 0;
            }
            if (add) {
                state.addPendingBuilder(playerName);
                ServerBuilderState.forceSave(source.method_9211());
                ServerBuilderNetworking.broadcastAdminSync(source.method_9211());
                source.method_9226(() -> class_2561.method_43470("Added pending " + DISPLAY_NAME + " builder " + playerName + "."), true);
            } else {
                // Removing by name clears both a pending entry and any allowed builder stored
                // under that name, because the offline player may already be listed with a UUID.
                state.removePendingBuilder(playerName);
                state.removeAllowedBuildersByName(playerName);
                ServerBuilderState.forceSave(source.method_9211());
                ServerBuilderNetworking.broadcastAdminSync(source.method_9211());
                source.method_9226(() -> class_2561.method_43470("Removed " + playerName + " from " + DISPLAY_NAME + " builders."), true);
            }
            return 1;
        }

        if (add) {
            // Online players are stored by UUID, with their current name kept as a label.
            state.addAllowedBuilder(target.method_5667(), target.method_5477().getString());
            ServerBuilderState.forceSave(source.method_9211());
            ServerBuilderNetworking.broadcastAdminSync(source.method_9211());
            source.method_9226(() -> class_2561.method_43470("Allowed " + target.method_5477().getString() + " to use " + DISPLAY_NAME + "."), true);
            // The target is told only after the change has been saved and synced.
            ServerBuilderNetworking.sendStatus(target, "You can now use " + DISPLAY_NAME + " on this server.");
        } else {
            state.removeAllowedBuilder(target.method_5667());
            // Also drops any pending entry under the same name, so no name-only grant for this
            // player is left behind.
            state.removePendingBuilder(target.method_5477().getString());
            ServerBuilderState.forceSave(source.method_9211());
            ServerBuilderNetworking.broadcastAdminSync(source.method_9211());
            source.method_9226(() -> class_2561.method_43470("Removed " + target.method_5477().getString() + " from " + DISPLAY_NAME + " builders."), true);
            ServerBuilderNetworking.sendStatus(target, "Your " + DISPLAY_NAME + " access was removed on this server.");
        }
        return 1;
    }

    private static int listBuilders(class_2168 source) {
        ServerBuilderState state = ServerBuilderState.get(source.method_9211());
        if (!ServerBuilderConfig.internalBuilderListEnabled()) {
            List<ServerBuilderPermissions.BuilderView> visible = ServerBuilderPermissions.visibleBuilderEntries(source.method_9211(), state);
            source.method_9226(() -> class_2561.method_43470("Sintel internal builder list is disabled. Global access is managed with Fabric Permissions API/LuckPerms nodes: "
                + FabricPermissionsCompat.BUILDER_NODE + " and " + FabricPermissionsCompat.ADMIN_NODE + "."), false);
            // Returns 0 even though the header line was already sent, because the result is the
            // number of listed entries.
            if (visible.isEmpty()) {
                source.method_9226(() -> class_2561.method_43470("No online permission-backed " + DISPLAY_NAME + " builders/admins are visible right now."), false);
                return 0;
            }
            source.method_9226(() -> class_2561.method_43470("Online permission-backed " + DISPLAY_NAME + " builders/admins:"), false);
            for (ServerBuilderPermissions.BuilderView entry : visible) {
                // A missing or blank name falls back to the UUID text, so every line identifies
                // someone.
                String name = entry.name() == null || entry.name().isBlank() ? entry.uuid().toString() : entry.name();
                // adminBacked picks which node is shown, so each entry is labelled with exactly
                // one of the two nodes.
                String suffix = entry.adminBacked() ? " (" + FabricPermissionsCompat.ADMIN_NODE + ")" : " (" + FabricPermissionsCompat.BUILDER_NODE + ")";
                source.method_9226(() -> class_2561.method_43470("- " + name + suffix), false);
            }
            return visible.size();
        }

        // Includes pending entries, which carry only a name and are flagged as pending.
        List<ServerBuilderState.BuilderEntry> builders = state.allowedBuilderEntries(source.method_9211());
        if (builders.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("No configured " + DISPLAY_NAME + " builders. Permissions with " + FabricPermissionsCompat.BUILDER_NODE + "/" + FabricPermissionsCompat.ADMIN_NODE + " and admins still have access."), false);
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470(DISPLAY_NAME + " builders:"), false);
        for (ServerBuilderState.BuilderEntry entry : builders) {
            String suffix = entry.pending() ? " (pending)" : "";
            String name = entry.name() == null || entry.name().isBlank() ? entry.uuid().toString() : entry.name();
            source.method_9226(() -> class_2561.method_43470("- " + name + suffix), false);
        }
        // The number of printed entries becomes the command result.
        return builders.size();
    }

}
