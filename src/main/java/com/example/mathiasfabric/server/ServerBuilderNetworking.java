/*
 * Handles client requests to place, move, delete, rename, teleport to and manage access on
 * server-stored smoke emitters, and pushes the resulting state back to clients. Each receiver
 * reads its fields from the buffer at once and then passes the work to server.execute, where a
 * handler checks ServerBuilderPermissions, changes ServerBuilderState, saves it and broadcasts the
 * change. Changes reach clients as upsert or remove packets, full syncs or admin syncs. On join, a
 * per-player InitialSyncState is placed in PENDING_INITIAL_SYNCS and retried on every server tick
 * until the hello, the full syncs and the admin sync have gone out, or until the retry window
 * ends.
 */
package com.example.mathiasfabric.server;

import com.example.mathiasfabric.MathiasFabric;
import com.example.mathiasfabric.net.BuilderPacketIds;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Fabric server-side smoke custom payload handler.
 */
public final class ServerBuilderNetworking {
    /**
     * Retry window in tick passes: age rises by one on each end-of-tick pass, so an entry that
     * never completes is dropped once its age reaches 120.
     */
    private static final int INITIAL_SYNC_RETRY_TICKS = 120;
    /**
     * The initial sync counts as complete only after this many full syncs have succeeded, not
     * after the first one.
     */
    private static final int INITIAL_FULL_SYNC_SENDS = 3;
    /**
     * Minimum age gap between two full syncs. Because lastFullSyncAge starts at minus this value,
     * the first sync may go out at age 0 and the next ones at age 20 and 40 at the earliest.
     */
    private static final int INITIAL_FULL_SYNC_INTERVAL_TICKS = 20;
    /**
     * Keyed by player UUID. An entry is added on join and removed on disconnect, when the player
     * is missing from the player list, when it is complete, or when it reaches the retry window.
     */
    private static final Map<UUID, InitialSyncState> PENDING_INITIAL_SYNCS = new HashMap<>();

    private ServerBuilderNetworking() {
    }

    /**
     * Each receiver reads its fields in the exact order the client writes them, and only then
     * defers the handler to server.execute. A mismatch in field order would shift every later
     * read.
     */
    public static void register() {
        ServerPlayNetworking.registerGlobalReceiver(BuilderPacketIds.REQUEST_SYNC_C2S, (server, player, handler, buf, responseSender) -> {
            server.execute(() -> syncPlayer(player));
        });
        ServerPlayNetworking.registerGlobalReceiver(BuilderPacketIds.REQUEST_ADMIN_SYNC_C2S, (server, player, handler, buf, responseSender) -> {
            server.execute(() -> sendAdminSync(player));
        });
        ServerPlayNetworking.registerGlobalReceiver(BuilderPacketIds.PLACE_C2S, (server, player, handler, buf, responseSender) -> {
            // The type field is still read so that the coordinates and profile that follow are
            // read from the right place in the buffer, but its value is replaced by "smoke".
            String type = safeType(buf.method_10800(16));
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            String profile = buf.method_10800(32767);
            server.execute(() -> handlePlace(server, player, type, x, y, z, profile));
        });
        // Same layout as the place packet, with the emitter id inserted between the type and the
        // coordinates.
        ServerPlayNetworking.registerGlobalReceiver(BuilderPacketIds.UPDATE_C2S, (server, player, handler, buf, responseSender) -> {
            String type = safeType(buf.method_10800(16));
            long id = buf.readLong();
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            String profile = buf.method_10800(32767);
            server.execute(() -> handleUpdate(server, player, type, id, x, y, z, profile));
        });
        ServerPlayNetworking.registerGlobalReceiver(BuilderPacketIds.DELETE_C2S, (server, player, handler, buf, responseSender) -> {
            String type = safeType(buf.method_10800(16));
            long id = buf.readLong();
            server.execute(() -> handleDelete(server, player, type, id));
        });
        ServerPlayNetworking.registerGlobalReceiver(BuilderPacketIds.TELEPORT_C2S, (server, player, handler, buf, responseSender) -> {
            String type = safeType(buf.method_10800(16));
            long id = buf.readLong();
            server.execute(() -> handleTeleport(server, player, type, id));
        });
        // The id and the flag are read for every action but are ignored by the builder-list
        // actions. For rename, the target text carries the new name.
        ServerPlayNetworking.registerGlobalReceiver(BuilderPacketIds.PERMISSION_C2S, (server, player, handler, buf, responseSender) -> {
            String type = safeType(buf.method_10800(16));
            long id = buf.readLong();
            String action = buf.method_10800(32);
            String target = buf.method_10800(64);
            boolean publicEditable = buf.readBoolean();
            server.execute(() -> handlePermission(server, player, type, id, action, target, publicEditable));
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            server.execute(() -> {
                // If recording this player's name changes the stored data, the state is saved and
                // every online client is resynced before this player's own initial sync is queued.
                boolean changed = ServerBuilderState.get(server).rememberPlayerName(handler.field_14140.method_5667(), handler.field_14140.method_5477().getString());
                if (changed) {
                    ServerBuilderState.forceSave(server);
                    broadcastFullSync(server);
                    broadcastAdminSync(server);
                    sendStatus(handler.field_14140, "Resolved pending Sintel access for " + handler.field_14140.method_5477().getString() + ".");
                }
                // Queuing again replaces any older entry for this UUID, so a rejoin restarts the
                // counters from zero.
                queueInitialSync(handler.field_14140);
            });
        });
        // Removes an unfinished initial sync. The tick loop would also drop it on its next pass,
        // once the player lookup returns null.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> PENDING_INITIAL_SYNCS.remove(handler.field_14140.method_5667()));
        ServerTickEvents.END_SERVER_TICK.register(ServerBuilderNetworking::tickInitialSyncs);
        MathiasFabric.LOGGER.info("Sintel server networking registered.");
    }

    // Only smoke emitters exist; the type sent by the client is ignored.
    private static String safeType(String ignored) {
        return "smoke";
    }

    /**
     * Returns the text of the world's key id. This is the form stored in effect.dimension, and
     * handleTeleport parses it back with new class_2960.
     */
    private static String dimension(class_3222 player) {
        return player.method_37908().method_27983().method_29177().toString();
    }

    /**
     * Starts a fresh state and makes a first attempt right away, inside the join task, instead of
     * waiting for the next tick. Age stays 0 here, since only the tick loop increments it.
     */
    private static void queueInitialSync(class_3222 player) {
        if (player == null) {
            return;
        }
        PENDING_INITIAL_SYNCS.put(player.method_5667(), new InitialSyncState());
        tickInitialSync(player);
    }

    /**
     * Uses the iterator so that entries can be removed while iterating. For example, if every send
     * succeeds, the join attempt and the first tick both run at age 0 (the full sync goes out
     * once), then full syncs follow at ages 20 and 40, and the entry is removed in the pass where
     * age becomes 41. A client that can never receive is tried until age reaches 120.
     */
    private static void tickInitialSyncs(MinecraftServer server) {
        Iterator<Map.Entry<UUID, InitialSyncState>> iterator = PENDING_INITIAL_SYNCS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, InitialSyncState> entry = iterator.next();
            // A null result means the player is no longer in the list, so the entry is removed
            // without any send attempt.
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            if (player == null) {
                iterator.remove();
                continue;
            }
            InitialSyncState state = entry.getValue();
            tickInitialSync(player, state);
            state.age++;
            if (state.complete() || state.age >= INITIAL_SYNC_RETRY_TICKS) {
                iterator.remove();
            }
        }
    }

    /**
     * Used from the join path, where only the UUID is at hand. It does nothing if no entry was
     * queued.
     */
    private static void tickInitialSync(class_3222 player) {
        InitialSyncState state = PENDING_INITIAL_SYNCS.get(player.method_5667());
        if (state == null) {
            return;
        }
        tickInitialSync(player, state);
    }

    /**
     * The three parts are independent. Hello and admin sync are one-shot flags retried until they
     * succeed, while the full sync is limited by count and spacing. The try* methods return false
     * when the client cannot receive the channel, so nothing counts as sent before that.
     */
    private static void tickInitialSync(class_3222 player, InitialSyncState state) {
        if (!state.helloSent) {
            state.helloSent = trySendHello(player);
        }
        // The && chain calls trySyncPlayer only when both the count and the spacing allow it. For
        // example, a sync at age 0 sets lastFullSyncAge to 0, so the next one is blocked until age
        // 20.
        if (state.fullSyncSentCount < INITIAL_FULL_SYNC_SENDS && state.age - state.lastFullSyncAge >= INITIAL_FULL_SYNC_INTERVAL_TICKS && trySyncPlayer(player)) {
            state.fullSyncSentCount++;
            state.lastFullSyncAge = state.age;
        }
        if (!state.adminSyncSent) {
            state.adminSyncSent = trySendAdminSync(player);
        }
    }

    /**
     * Placement is gated only by canCreate. The new emitter is saved at once, sent to every client
     * as an upsert, and all clients plus the placer receive admin syncs.
     */
    private static void handlePlace(MinecraftServer server, class_3222 player, String type, double x, double y, double z, String profileJson) {
        ServerBuilderState state = ServerBuilderState.get(server);
        if (!ServerBuilderPermissions.canCreate(player, state)) {
            sendStatus(player, "You are not allowed to use Sintel on this server.");
            return;
        }
        // The dimension comes from the player's current world, not from the packet, and the
        // player's UUID becomes the owner.
        ServerBuilderEffect effect = state.add(type, dimension(player), x, y, z, player.method_5667(), profileJson);
        effect.ownerName = player.method_5477().getString();
        ServerBuilderState.forceSave(server);
        broadcastUpsert(server, effect);
        broadcastAdminSync(server);
        sendAdminSync(player);
        sendStatus(player, "Placed server " + effect.displayName("smoke emitter") + ".");
    }

    /**
     * Moves an emitter and replaces its profile. The seed is recomputed from the new coordinates
     * and the stored dimension, so two updates to the same position give the same seed.
     */
    private static void handleUpdate(MinecraftServer server, class_3222 player, String type, long id, double x, double y, double z, String profileJson) {
        ServerBuilderState state = ServerBuilderState.get(server);
        ServerBuilderEffect effect = state.byId(type, id);
        if (effect == null) {
            sendStatus(player, "That smoke emitter no longer exists on the server.");
            return;
        }
        // A denied player also receives a full sync, which carries the unchanged server copy of
        // the emitter.
        if (!ServerBuilderPermissions.canEdit(player, state, effect)) {
            sendStatus(player, "You are not allowed to edit this smoke emitter.");
            syncPlayer(player);
            return;
        }
        effect.x = x;
        effect.y = y;
        effect.z = z;
        effect.seed = ServerBuilderEffect.seedFor(x, y, z, effect.dimension);
        // A null or blank profile is stored as "{}". writeEffect also falls back to "{}", so
        // clients never receive an empty profile.
        effect.profileJson = profileJson == null || profileJson.isBlank() ? "{}" : profileJson;
        state.method_80();
        broadcastUpsert(server, effect);
        broadcastAdminSync(server);
    }

    /**
     * Checks that the emitter exists before checking permissions, so a missing id always gets the
     * "no longer exists" message, whoever sends it.
     */
    private static void handleDelete(MinecraftServer server, class_3222 player, String type, long id) {
        ServerBuilderState state = ServerBuilderState.get(server);
        ServerBuilderEffect effect = state.byId(type, id);
        if (effect == null) {
            sendStatus(player, "That smoke emitter no longer exists on the server.");
            return;
        }
        if (!ServerBuilderPermissions.canEdit(player, state, effect)) {
            sendStatus(player, "You are not allowed to delete this smoke emitter.");
            syncPlayer(player);
            return;
        }
        state.remove(effect);
        ServerBuilderState.forceSave(server);
        // The remove packet uses the type and id from the request. These match the removed emitter
        // because byId found it under them.
        broadcastRemove(server, type, id);
        broadcastAdminSync(server);
        sendStatus(player, "Deleted server " + effect.displayName("smoke emitter") + ".");
    }

    /**
     * Teleport needs only canUseBuilder, not edit rights on the emitter. The player lands one
     * block above the emitter's y value and keeps their own method_36454 and method_36455 values.
     */
    private static void handleTeleport(MinecraftServer server, class_3222 player, String type, long id) {
        ServerBuilderState state = ServerBuilderState.get(server);
        if (!ServerBuilderPermissions.canUseBuilder(player, state)) {
            sendStatus(player, "You are not allowed to use Sintel on this server.");
            return;
        }
        ServerBuilderEffect effect = state.byId(type, id);
        if (effect == null) {
            sendStatus(player, "That smoke emitter no longer exists on the server.");
            return;
        }
        class_3218 targetWorld;
        try {
            // Any exception while building the key from the stored dimension text or looking up
            // the world is treated the same way as a world that is not loaded.
            targetWorld = server.method_3847(class_5321.method_29179(class_7924.field_41223, new class_2960(effect.dimension)));
        } catch (Exception ignored) {
            targetWorld = null;
        }
        if (targetWorld == null) {
            sendStatus(player, "Target dimension is not available: " + effect.dimension);
            return;
        }
        player.method_14251(targetWorld, effect.x, effect.y + 1.0D, effect.z, player.method_36454(), player.method_36455());
        // A missing or blank name falls back to the id, for example "emitter #7".
        String label = effect.name == null || effect.name.isBlank() ? "emitter #" + effect.id : effect.name;
        sendStatus(player, "Teleported to " + label + ".");
    }

    /**
     * There are two groups of actions. Builder-list actions need admin rights and the internal
     * list enabled, and they ignore type and id. Emitter actions first need the emitter to exist;
     * rename then needs canEdit, while every other action, unknown ones included, needs
     * canManagePermissions.
     */
    private static void handlePermission(MinecraftServer server, class_3222 player, String type, long id, String action, String targetName, boolean publicEditable) {
        ServerBuilderState state = ServerBuilderState.get(server);
        if ("add_builder".equals(action) || "remove_builder".equals(action)) {
            if (!ServerBuilderPermissions.isAdmin(player)) {
                sendStatus(player, "Only Sintel admins can change the global builder list.");
                return;
            }
            if (!ServerBuilderConfig.internalBuilderListEnabled()) {
                sendStatus(player, "Sintel's internal builder list is disabled on this server. Use LuckPerms/Fabric permissions: sintel.builder or sintel.admin.");
                return;
            }
            if ("add_builder".equals(action)) {
                // A UUID or an online name gives a resolved target. Any other valid name becomes a
                // pending target, stored by name only.
                TargetRef target = resolveTarget(server, targetName, true);
                if (target == null) {
                    sendStatus(player, "Enter an online/known player, a UUID, or a valid pending player name.");
                    return;
                }
                if (target.pending()) {
                    state.addPendingBuilder(target.name());
                    ServerBuilderState.forceSave(server);
                    broadcastAdminSync(server);
                    sendStatus(player, "Added pending builder " + target.displayName() + ". They will get access when that name joins.");
                } else {
                    state.addAllowedBuilder(target.uuid(), target.name());
                    ServerBuilderState.forceSave(server);
                    broadcastAdminSync(server);
                    sendStatus(player, "Allowed " + target.displayName() + " to use Sintel.");
                    if (target.online() != null) {
                        sendStatus(target.online(), "You can now use Sintel on this server.");
                    }
                }
            } else {
                TargetRef target = resolveTarget(server, targetName, true);
                if (target == null) {
                    sendStatus(player, "Select a builder from the list, enter a known player name, UUID, or pending name to revoke access.");
                    return;
                }
                if (target.pending()) {
                    // Removing a pending name also drops resolved builder entries under that name.
                    // The message depends on the counts: resolved 2 gives " and 2 resolved builder
                    // entries.", resolved 1 gives "entry", resolved 0 with removed true gives ".",
                    // and otherwise " if it existed.".
                    boolean removed = state.removePendingBuilder(target.name());
                    int resolved = state.removeAllowedBuildersByName(target.name());
                    ServerBuilderState.forceSave(server);
                    broadcastAdminSync(server);
                    sendStatus(player, "Removed " + target.displayName() + (resolved > 0 ? " and " + resolved + " resolved builder entr" + (resolved == 1 ? "y" : "ies") + "." : removed ? "." : " if it existed."));
                } else {
                    // Also removes any pending entry with the same name, so that the name is not
                    // granted access again when it joins.
                    state.removeAllowedBuilder(target.uuid());
                    if (target.name() != null && !target.name().isBlank()) {
                        state.removePendingBuilder(target.name());
                    }
                    ServerBuilderState.forceSave(server);
                    broadcastAdminSync(server);
                    sendStatus(player, "Removed " + target.displayName() + " from Sintel builders.");
                    if (target.online() != null) {
                        sendStatus(target.online(), "Your Sintel access was removed on this server.");
                    }
                }
            }
            return;
        }
        // All actions from here on need the emitter to exist. This is checked before any
        // permission test.
        ServerBuilderEffect effect = state.byId(type, id);
        if (effect == null) {
            sendStatus(player, "That smoke emitter no longer exists on the server.");
            return;
        }
        if ("rename".equals(action)) {
            if (!ServerBuilderPermissions.canEdit(player, state, effect)) {
                sendStatus(player, "You are not allowed to rename this smoke emitter.");
                syncPlayer(player);
                return;
            }
            // The new name is trimmed and cut to 48 characters, so a 60-character name keeps its
            // first 48. A null or blank result falls back to defaultNameFor the emitter's
            // dimension and id.
            String next = targetName == null ? "" : targetName.trim();
            if (next.length() > 48) {
                next = next.substring(0, 48);
            }
            effect.name = next.isBlank() ? state.defaultNameFor(effect.dimension, effect.id) : next;
            state.method_80();
            ServerBuilderState.forceSave(server);
            broadcastUpsert(server, effect);
            broadcastAdminSync(server);
            sendStatus(player, "Smoke emitter renamed to '" + effect.name + "'.");
            return;
        }
        // Reached by set_public, remove_all_editors, add_editor, remove_editor and any unknown
        // action, so an unknown action is reported only to players who pass this check.
        if (!ServerBuilderPermissions.canManagePermissions(player, state, effect)) {
            sendStatus(player, "Only Sintel admins can change Sintel emitter access.");
            syncPlayer(player);
            return;
        }
        if ("set_public".equals(action)) {
            effect.publicEditable = publicEditable;
            state.method_80();
            ServerBuilderState.forceSave(server);
            broadcastUpsert(server, effect);
            broadcastAdminSync(server);
            sendStatus(player, "Smoke emitter public editing: " + publicEditable + ".");
            return;
        }
        if ("remove_all_editors".equals(action)) {
            // Clears resolved editors, their stored names and pending names together. Global
            // builder entries are left unchanged.
            effect.editors.clear();
            effect.editorNames.clear();
            effect.pendingEditorNames.clear();
            state.method_80();
            ServerBuilderState.forceSave(server);
            broadcastUpsert(server, effect);
            broadcastAdminSync(server);
            sendStatus(player, "Cleared all editors from this smoke emitter.");
            return;
        }
        if ("add_editor".equals(action)) {
            TargetRef target = resolveTarget(server, targetName, true);
            if (target == null) {
                sendStatus(player, "Enter an online/known player, a UUID, or a valid pending player name.");
                return;
            }
            if (target.pending()) {
                // Pending editors are keyed by the normalized name, with the original spelling as
                // the value. The name is also added to the pending builder list, so it gets
                // builder access when it joins.
                String key = ServerBuilderState.normalizePlayerName(target.name());
                effect.pendingEditorNames.put(key, target.name());
                state.addPendingBuilder(target.name());
                state.method_80();
                ServerBuilderState.forceSave(server);
                broadcastUpsert(server, effect);
                broadcastAdminSync(server);
                sendStatus(player, "Added pending editor " + target.displayName() + ". They will be linked when that name joins.");
            } else {
                // A resolved editor is also added to the global allowed builders, which gives edit
                // rights and general builder access in the same step.
                effect.editors.add(target.uuid());
                effect.editorNames.put(target.uuid(), target.name());
                state.addAllowedBuilder(target.uuid(), target.name());
                state.method_80();
                ServerBuilderState.forceSave(server);
                broadcastUpsert(server, effect);
                broadcastAdminSync(server);
                sendStatus(player, "Added " + target.displayName() + " as editor of smoke emitter.");
                if (target.online() != null) {
                    sendStatus(target.online(), "You can now edit a smoke emitter.");
                }
            }
            return;
        }
        if ("remove_editor".equals(action)) {
            TargetRef target = resolveTarget(server, targetName, true);
            if (target == null) {
                sendStatus(player, "Select an editor from the list, enter a known player name, UUID, or pending name to remove editor access.");
                return;
            }
            if (target.pending()) {
                // Only this emitter's pending map changes here. The global pending-builder entry
                // that add_editor created stays in place.
                String key = ServerBuilderState.normalizePlayerName(target.name());
                if (key != null) {
                    effect.pendingEditorNames.remove(key);
                }
                state.method_80();
                ServerBuilderState.forceSave(server);
                broadcastUpsert(server, effect);
                broadcastAdminSync(server);
                sendStatus(player, "Removed pending editor " + target.displayName() + " from smoke emitter.");
            } else {
                // Only editor rights on this emitter are removed. The player's global builder
                // entry stays in place.
                effect.editors.remove(target.uuid());
                effect.editorNames.remove(target.uuid());
                state.method_80();
                ServerBuilderState.forceSave(server);
                broadcastUpsert(server, effect);
                broadcastAdminSync(server);
                sendStatus(player, "Removed " + target.displayName() + " from editors of smoke emitter.");
                if (target.online() != null) {
                    sendStatus(target.online(), "Your editor access was removed from a smoke emitter.");
                }
            }
            return;
        }
        sendStatus(player, "Unknown permission action: " + action);
    }

    /**
     * Returns null for null, blank or non-UUID text instead of throwing.
     */
    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Resolves the input in this order: strip a "pending:" prefix, then try a UUID, then an online
     * player by that name, then a valid pending name. A UUID always resolves, even when that
     * player is offline, in which case the name is "". A "pending:someName" input whose name is
     * online still gives a resolved target, not a pending one.
     */
    private static TargetRef resolveTarget(MinecraftServer server, String input, boolean allowPending) {
        if (input == null || input.isBlank()) {
            return null;
        }
        String value = input.trim();
        if (value.startsWith("pending:")) {
            value = value.substring("pending:".length()).trim();
        }
        UUID uuid = parseUuid(value);
        if (uuid != null) {
            class_3222 online = server.method_3760().method_14602(uuid);
            String name = online == null ? "" : online.method_5477().getString();
            return new TargetRef(uuid, name, online, false);
        }
        class_3222 online = server.method_3760().method_14566(value);
        if (online != null) {
            return new TargetRef(online.method_5667(), online.method_5477().getString(), online, false);
        }
        if (allowPending && ServerBuilderState.validPendingPlayerName(value)) {
            return new TargetRef(null, value, null, true);
        }
        return null;
    }

    /**
     * Looks up a profile by trimmed name in the server's method_3793 store. It returns null for a
     * null server, a blank name, an absent entry or any Throwable.
     */
    private static GameProfile findCachedProfile(MinecraftServer server, String name) {
        if (server == null || name == null || name.isBlank()) {
            return null;
        }
        try {
            return server.method_3793().method_14515(name.trim()).orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * uuid is null only for pending targets, and online is null whenever the player is not online.
     */
    private record TargetRef(UUID uuid, String name, class_3222 online, boolean pending) {
        /**
         * For example, "someName (pending)" for a pending target, "someName" for a resolved one,
         * and the UUID text or "unknown" when the name is empty.
         */
        String displayName() {
            if (name != null && !name.isBlank()) {
                return pending ? name + " (pending)" : name;
            }
            return uuid == null ? "unknown" : uuid.toString();
        }
    }

    /**
     * The public wrappers discard the success flag. Only the initial-sync path needs to know
     * whether a send happened.
     */
    public static void sendHello(class_3222 player) {
        trySendHello(player);
    }

    /**
     * The hello payload is a single empty string. It returns false without sending when the client
     * cannot receive the channel.
     */
    private static boolean trySendHello(class_3222 player) {
        if (player == null || !ServerPlayNetworking.canSend(player, BuilderPacketIds.HELLO_S2C)) {
            return false;
        }
        class_2540 out = PacketByteBufs.create();
        out.method_10814("");
        ServerPlayNetworking.send(player, BuilderPacketIds.HELLO_S2C, out);
        return true;
    }

    public static void syncPlayer(class_3222 player) {
        trySyncPlayer(player);
    }

    /**
     * The effect count comes first, then each effect in writeEffect layout, sorted by dimension
     * text and then by id, so every client gets the same order.
     */
    private static boolean trySyncPlayer(class_3222 player) {
        if (player == null || !ServerPlayNetworking.canSend(player, BuilderPacketIds.SYNC_ALL_S2C)) {
            return false;
        }
        ServerBuilderState state = ServerBuilderState.get(player.method_5682());
        class_2540 out = PacketByteBufs.create();
        List<ServerBuilderEffect> all = new ArrayList<>(state.all());
        all.sort(Comparator.comparing((ServerBuilderEffect e) -> e.dimension).thenComparingLong(e -> e.id));
        out.writeInt(all.size());
        for (ServerBuilderEffect effect : all) {
            writeEffect(out, player.method_5682(), effect);
        }
        ServerPlayNetworking.send(player, BuilderPacketIds.SYNC_ALL_S2C, out);
        return true;
    }

    public static void sendAdminSync(class_3222 player) {
        trySendAdminSync(player);
    }

    /**
     * Non-admins get a builder count of 0, but still get every emitter and their own flags. The
     * emitter layout here differs from writeEffect: it has no seed and no profile, and the name
     * comes after the coordinates.
     */
    private static boolean trySendAdminSync(class_3222 player) {
        if (player == null || !ServerPlayNetworking.canSend(player, BuilderPacketIds.ADMIN_SYNC_S2C)) {
            return false;
        }
        MinecraftServer server = player.method_5682();
        ServerBuilderState state = ServerBuilderState.get(server);
        class_2540 out = PacketByteBufs.create();
        boolean admin = ServerBuilderPermissions.isAdmin(player);
        List<ServerBuilderPermissions.BuilderView> builders = admin ? ServerBuilderPermissions.visibleBuilderEntries(server, state) : List.of();
        out.writeInt(builders.size());
        for (ServerBuilderPermissions.BuilderView builder : builders) {
            out.method_10814(builder.uuid() == null ? "" : builder.uuid().toString());
            out.method_10788(builder.name() == null ? "" : builder.name(), 64);
            out.writeBoolean(builder.pending());
            out.writeBoolean(builder.permissionBacked());
            out.writeBoolean(builder.adminBacked());
        }
        List<ServerBuilderEffect> effects = new ArrayList<>(state.all());
        effects.sort(Comparator.comparing((ServerBuilderEffect e) -> e.dimension).thenComparingLong(e -> e.id));
        out.writeInt(effects.size());
        for (ServerBuilderEffect effect : effects) {
            String ownerName = resolveName(server, effect.owner, effect.ownerName);
            out.method_10788(effect.type, 16);
            out.writeLong(effect.id);
            out.method_10788(effect.dimension, 96);
            out.writeDouble(effect.x);
            out.writeDouble(effect.y);
            out.writeDouble(effect.z);
            out.method_10788(effect.name == null ? "" : effect.name, 64);
            out.method_10814(effect.owner == null ? "" : effect.owner.toString());
            out.method_10788(ownerName == null ? "" : ownerName, 64);
            out.writeBoolean(effect.publicEditable);
            // The count covers resolved and pending editors together. Resolved editors carry their
            // UUID and false; pending editors carry an empty UUID and true, with the pending ones
            // written after all resolved ones.
            out.writeInt(effect.editors.size() + effect.pendingEditorNames.size());
            for (UUID editor : effect.editors) {
                out.method_10814(editor.toString());
                out.method_10788(resolveName(server, editor, effect.editorNames.get(editor)), 64);
                out.writeBoolean(false);
            }
            for (String pending : effect.pendingEditorNames.values()) {
                out.method_10814("");
                out.method_10788(pending == null ? "" : pending, 64);
                out.writeBoolean(true);
            }
        }
        // Four trailing flags, in this order: may use the builder, is admin, internal list
        // enabled, Fabric permissions API in use.
        out.writeBoolean(ServerBuilderPermissions.canUseBuilder(player, state));
        out.writeBoolean(admin);
        out.writeBoolean(ServerBuilderConfig.internalBuilderListEnabled());
        out.writeBoolean(ServerBuilderConfig.useFabricPermissionsApi());
        ServerPlayNetworking.send(player, BuilderPacketIds.ADMIN_SYNC_S2C, out);
        return true;
    }

    /**
     * Sends each online player a full sync. Players who cannot receive the channel are skipped
     * inside trySyncPlayer.
     */
    public static void broadcastFullSync(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            syncPlayer(player);
        }
    }

    public static void broadcastAdminSync(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            sendAdminSync(player);
        }
    }

    /**
     * A new buffer is built and filled for each player who can receive the channel, and the others
     * are skipped.
     */
    public static void broadcastUpsert(MinecraftServer server, ServerBuilderEffect effect) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!ServerPlayNetworking.canSend(player, BuilderPacketIds.UPSERT_S2C)) {
                continue;
            }
            class_2540 out = PacketByteBufs.create();
            writeEffect(out, server, effect);
            ServerPlayNetworking.send(player, BuilderPacketIds.UPSERT_S2C, out);
        }
    }

    public static void broadcastRemove(MinecraftServer server, String type, long id) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!ServerPlayNetworking.canSend(player, BuilderPacketIds.REMOVE_S2C)) {
                continue;
            }
            class_2540 out = PacketByteBufs.create();
            out.method_10814(type);
            out.writeLong(id);
            ServerPlayNetworking.send(player, BuilderPacketIds.REMOVE_S2C, out);
        }
    }

    /**
     * When the client lacks the status channel, the message goes through player.method_7353
     * instead, so even a player without the client mod still sees it.
     */
    public static void sendStatus(class_3222 player, String message) {
        if (ServerPlayNetworking.canSend(player, BuilderPacketIds.STATUS_S2C)) {
            class_2540 out = PacketByteBufs.create();
            out.method_10814(message);
            ServerPlayNetworking.send(player, BuilderPacketIds.STATUS_S2C, out);
        } else {
            player.method_7353(class_2561.method_43470(message), false);
        }
    }

    /**
     * Shared by the full sync and the upsert packet, so the client reader for both must follow
     * this field order. Owner and editor names are resolved from online players first.
     */
    private static void writeEffect(class_2540 out, MinecraftServer server, ServerBuilderEffect effect) {
        out.method_10814(effect.type);
        out.writeLong(effect.id);
        out.method_10814(effect.dimension);
        out.writeDouble(effect.x);
        out.writeDouble(effect.y);
        out.writeDouble(effect.z);
        out.writeFloat(effect.seed);
        out.method_10814(effect.owner == null ? "" : effect.owner.toString());
        out.method_10788(resolveName(server, effect.owner, effect.ownerName), 64);
        out.method_10788(effect.name == null ? "" : effect.name, 64);
        out.writeBoolean(effect.publicEditable);
        out.writeInt(effect.editors.size() + effect.pendingEditorNames.size());
        for (UUID editor : effect.editors) {
            out.method_10814(editor.toString());
            out.method_10788(resolveName(server, editor, effect.editorNames.get(editor)), 64);
            out.writeBoolean(false);
        }
        for (String pending : effect.pendingEditorNames.values()) {
            out.method_10814("");
            out.method_10788(pending == null ? "" : pending, 64);
            out.writeBoolean(true);
        }
        // The profile comes last, sent as "{}" when it is null.
        out.method_10788(effect.profileJson == null ? "{}" : effect.profileJson, 32767);
    }

    /**
     * The current name of an online player wins over the stored fallback. The result is "" rather
     * than null when neither is available.
     */
    private static String resolveName(MinecraftServer server, UUID uuid, String fallback) {
        if (server != null && uuid != null) {
            class_3222 online = server.method_3760().method_14602(uuid);
            if (online != null) {
                return online.method_5477().getString();
            }
        }
        return fallback == null ? "" : fallback;
    }

    // Tracks retried hello/full/admin syncs for a freshly joined player until all have been delivered.
    private static final class InitialSyncState {
        /**
         * Counts tick-loop passes, not real ticks since join; the immediate attempt on join leaves
         * it at 0.
         */
        int age;
        boolean helloSent;
        int fullSyncSentCount;
        /**
         * Starts at minus the interval, so the spacing check already passes at age 0.
         */
        int lastFullSyncAge = -INITIAL_FULL_SYNC_INTERVAL_TICKS;
        boolean adminSyncSent;

        /**
         * True only when the hello, all three full syncs and the admin sync have been sent. The
         * tick loop also drops an entry at the retry limit, even when this is still false.
         */
        boolean complete() {
            return helloSent && fullSyncSentCount >= INITIAL_FULL_SYNC_SENDS && adminSyncSent;
        }
    }
}
