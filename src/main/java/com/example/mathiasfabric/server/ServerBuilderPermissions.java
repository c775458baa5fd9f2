/*
 * Decides who may act as an admin or builder and who may create, edit or manage effects, combining
 * permission nodes checked through FabricPermissionsCompat, an optional vanilla-operator fallback
 * and the builder list held in ServerBuilderState. canUseBuilder is the shared gate: canCreate
 * returns it unchanged, and canEdit requires it before it looks at the effect's publicEditable
 * flag and editor set. visibleBuilderEntries merges the stored list with online permission holders
 * into one sorted list for display.
 */
package com.example.mathiasfabric.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Access model for Sintel builders.
 *
 * <ul>
 *   <li><b>Admin:</b> {@code sintel.admin}, or vanilla OP / permission level 2 when the OP fallback is enabled.</li>
 *   <li><b>Builder:</b> {@code sintel.builder} OR an explicitly added builder when the internal builder list is enabled.</li>
 * </ul>
 */
public final class ServerBuilderPermissions {
    private ServerBuilderPermissions() {
    }

    public static boolean isAdmin(class_3222 player) {
        // If the player or its server is null, every admin path returns false, including the OP
        // fallback.
        if (player == null || player.method_5682() == null) return false;
        return hasAdminPermission(player)
                || (ServerBuilderConfig.opFallbackForAdmin() && isVanillaOp(player));
    }

    public static boolean isVanillaOp(class_3222 player) {
        if (player == null || player.method_5682() == null) return false;
        // Either a match from the server list lookup on the player's profile or a permission level
        // of at least 2 counts as operator.
        return player.method_5682().method_3760().method_14569(player.method_7334())
                || player.method_5687(2);
    }

    public static boolean hasAdminPermission(class_3222 player) {
        return FabricPermissionsCompat.has(player, FabricPermissionsCompat.ADMIN_NODE);
    }

    public static boolean hasBuilderPermission(class_3222 player) {
        return FabricPermissionsCompat.has(player, FabricPermissionsCompat.BUILDER_NODE);
    }

    public static boolean canUseAdminCommand(class_2168 source) {
        if (source == null) return false;
        // Player sources go through isAdmin, so the admin node and the OP fallback setting apply
        // to them. Any other source only needs permission level 2.
        if (source.method_9228() instanceof class_3222 sp) return isAdmin(sp);
        return source.method_9259(2);
    }

    public static boolean canUseBuilder(class_3222 player, ServerBuilderState state) {
        if (player == null || state == null) return false;
        // Checked in order of admin, builder node, then stored list. The first match grants
        // access.
        if (isAdmin(player)) return true;
        if (hasBuilderPermission(player)) return true;
        // Stored entries only grant access while the config enables the internal list. While it is
        // off, they stay in the state but are ignored.
        return ServerBuilderConfig.internalBuilderListEnabled()
                && state.isAllowedBuilder(player.method_5667());
    }

    public static boolean canCreate(class_3222 player, ServerBuilderState state) {
        return canUseBuilder(player, state);
    }

    public static boolean canManagePermissions(class_3222 player, ServerBuilderState state, ServerBuilderEffect effect) {
        // state and effect are not consulted, so admins may manage permissions on any effect and
        // nobody else may.
        return isAdmin(player);
    }

    public static boolean canEdit(class_3222 player, ServerBuilderState state, ServerBuilderEffect effect) {
        // Builder access comes first. A player listed as an editor, or facing a publicEditable
        // effect, is still refused without it. effect must be non-null because its fields are read
        // directly.
        if (!canUseBuilder(player, state)) return false;
        if (isAdmin(player)) return true;
        if (effect.publicEditable) return true;
        return effect.editors.contains(player.method_5667());
    }

    /**
     * Produces a UI-friendly list of configured builders (including pending names) and online
     * players that hold a builder or admin permission node.
     */
    public static List<BuilderView> visibleBuilderEntries(MinecraftServer server, ServerBuilderState state) {
        List<BuilderView> out = new ArrayList<>();
        HashSet<UUID> seen = new HashSet<>();
        if (ServerBuilderConfig.internalBuilderListEnabled() && state != null) {
            for (ServerBuilderState.BuilderEntry entry : state.allowedBuilderEntries(server)) {
                out.add(new BuilderView(entry.uuid(), entry.name(), entry.pending(), false, false));
                // Pending entries have no UUID, so they are never deduplicated. Listed UUIDs are
                // recorded so that an online player who is also in the list appears once, as a
                // list entry.
                if (entry.uuid() != null) seen.add(entry.uuid());
            }
        }
        // Online players are added only when the permissions API option is on, and only if they
        // hold the admin or builder node. Operator status alone does not list them.
        if (server != null && ServerBuilderConfig.useFabricPermissionsApi()) {
            for (class_3222 player : server.method_3760().method_14571()) {
                UUID uuid = player.method_5667();
                if (seen.contains(uuid)) continue;
                boolean admin = hasAdminPermission(player);
                boolean builder = hasBuilderPermission(player);
                if (!admin && !builder) continue;
                out.add(new BuilderView(uuid, player.method_5477().getString(), false, true, admin));
                seen.add(uuid);
            }
        }
        // The final order ignores where an entry came from. Configured and online entries are
        // interleaved by name, case-insensitively.
        out.sort(Comparator.comparing(BuilderView::sortName, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    public record BuilderView(UUID uuid, String name, boolean pending, boolean permissionBacked, boolean adminBacked) {
        String sortName() {
            // A blank name falls back to the UUID string. An entry with neither sorts as the empty
            // string, ahead of all others.
            return name == null || name.isBlank() ? (uuid == null ? "" : uuid.toString()) : name;
        }
    }
}
