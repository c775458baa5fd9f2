/*
 * Keeps the client's view of a Sintel server in static fields and sends builder requests to it.
 * register installs one receiver per server packet. Each receiver parses its buffer in the
 * server's field order, then hands the result to client.execute, so the flags, lists, name cache
 * and ChimneySmokeEmitters are only changed inside those client-thread tasks. Joining a server
 * requests a full sync; disconnecting resets all learnt state and turns the builder off. The
 * permission refresh is a tick countdown: preparePermissionRefreshForUi starts it, and either an
 * admin sync or clientTick reaching zero ends it, each time rebuilding an open ChimneySmokeScreen.
 */
package com.example.mathiasfabric.client;

import com.example.mathiasfabric.net.BuilderPacketIds;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Client half of the builder protocol: what the client has learnt from the server, and the
 * requests it sends. Every reader follows the field order ServerBuilderNetworking writes.
 */
public final class ServerBuilderClientNetworking {
    /**
     * How long the Sintel screen waits for the admin sync it asked for before it shows the
     * controls for whatever is known: 40 ticks, two seconds.
     */
    private static final int PERMISSION_REFRESH_TIMEOUT_TICKS = 40;

    /**
     * Becomes true only when the hello packet arrives, and false again on disconnect.
     */
    private static boolean serverAvailable = false;
    private static boolean canBuild = false;
    private static boolean admin = false;
    private static boolean internalBuilderManagement = false;
    private static boolean permissionSyncReceived = false;
    /**
     * Ticks left before the pending refresh gives up; 0 means no refresh is pending.
     */
    private static int permissionRefreshTicksLeft = 0;
    private static List<BuilderEntry> allowedBuilders = List.of();
    private static List<EffectSummary> effectSummaries = List.of();
    /**
     * Maps UUID to player name. It is written only by rememberName and cleared only on disconnect,
     * both inside client.execute tasks.
     */
    private static final Map<String, String> NAMES = new HashMap<>();

    private ServerBuilderClientNetworking() {
    }

    /**
     * A pending entry has no UUID; its token is "pending:" and the name, the form the server's
     * target resolver strips.
     */
    public record BuilderEntry(String uuid, String name, boolean pending) {
        /**
         * For a pending entry with name N, the token is "pending:N"; otherwise it is the UUID.
         */
        public String token() {
            return pending ? "pending:" + name : uuid;
        }

        public String displayName() {
            // Falls back to the UUID when the name is null or blank, and adds " (pending)" for
            // pending entries.
            String shown = name == null || name.isBlank() ? uuid : name;
            return pending ? shown + " (pending)" : shown;
        }
    }

    public record EffectSummary(String type, long id, String dimension, double x, double y, double z, String name,
                                String ownerUuid, boolean publicEditable, List<BuilderEntry> editors) {
    }

    public static void register() {
        // Each receiver reads the whole buffer first and hands the result to the client thread.
        ClientPlayNetworking.registerGlobalReceiver(BuilderPacketIds.HELLO_S2C, (client, handler, buf, responseSender) -> {
            // The hello payload is read, up to 32767 characters, and discarded; only its arrival
            // matters.
            buf.method_10800(32767);
            client.execute(() -> serverAvailable = true);
        });
        ClientPlayNetworking.registerGlobalReceiver(BuilderPacketIds.SYNC_ALL_S2C, (client, handler, buf, responseSender) -> {
            // Each readEffect call consumes exactly one effect record, so count must match the
            // number of records that follow.
            int count = buf.readInt();
            List<ChimneySmokeEmitters.Emitter> emitters = new ArrayList<>();
            List<BuilderEntry> names = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Names are only collected here; they enter the cache later on the client thread,
                // together with the emitters.
                emitters.add(readEffect(buf, names));
            }
            client.execute(() -> {
                names.forEach(ServerBuilderClientNetworking::rememberName);
                ChimneySmokeEmitters.replaceFromServer(emitters);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(BuilderPacketIds.UPSERT_S2C, (client, handler, buf, responseSender) -> {
            List<BuilderEntry> names = new ArrayList<>();
            ChimneySmokeEmitters.Emitter emitter = readEffect(buf, names);
            client.execute(() -> {
                names.forEach(ServerBuilderClientNetworking::rememberName);
                ChimneySmokeEmitters.upsertFromServer(emitter);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(BuilderPacketIds.REMOVE_S2C, (client, handler, buf, responseSender) -> {
            // A leading string of at most 16 characters is read and dropped so that the buffer
            // position reaches the id.
            buf.method_10800(16);
            long id = buf.readLong();
            client.execute(() -> ChimneySmokeEmitters.removeFromServer(id));
        });
        ClientPlayNetworking.registerGlobalReceiver(BuilderPacketIds.STATUS_S2C, (client, handler, buf, responseSender) -> {
            String message = buf.method_10800(32767);
            client.execute(() -> client.field_1705.method_1758(class_2561.method_43470(message), false));
        });
        ClientPlayNetworking.registerGlobalReceiver(BuilderPacketIds.ADMIN_SYNC_S2C, (client, handler, buf, responseSender) -> {
            List<BuilderEntry> builders = new ArrayList<>();
            // The count read first drives a countdown loop; a count of 0 or less reads no entries.
            for (int i = buf.readInt(); i > 0; i--) {
                String uuid = buf.method_10800(64);
                String name = buf.method_10800(64);
                boolean pending = buf.readBoolean();
                // The permission-backed and admin-backed flags are not shown by the client.
                buf.readBoolean();
                buf.readBoolean();
                builders.add(new BuilderEntry(uuid, name, pending));
            }
            List<EffectSummary> effects = new ArrayList<>();
            // The builder entries seed the names list, so builders' names are cached alongside
            // owners and editors.
            List<BuilderEntry> names = new ArrayList<>(builders);
            for (int i = buf.readInt(); i > 0; i--) {
                String type = buf.method_10800(16);
                long id = buf.readLong();
                String dimension = buf.method_10800(96);
                double x = buf.readDouble();
                double y = buf.readDouble();
                double z = buf.readDouble();
                String name = buf.method_10800(64);
                String ownerUuid = buf.method_10800(64);
                String ownerName = buf.method_10800(64);
                boolean publicEditable = buf.readBoolean();
                List<BuilderEntry> editors = readEditors(buf);
                effects.add(new EffectSummary(type, id, dimension, x, y, z, name, ownerUuid, publicEditable, editors));
                // The owner is recorded as a non-pending entry so that their UUID resolves to
                // ownerName.
                names.add(new BuilderEntry(ownerUuid, ownerName, false));
                names.addAll(editors);
            }
            boolean canUse = buf.readBoolean();
            boolean isAdmin = buf.readBoolean();
            boolean internalList = buf.readBoolean();
            // The fourth flag says whether the Fabric Permissions API is in use; the client does
            // not need it.
            buf.readBoolean();
            // All admin-sync results are applied in one client-thread task, so a reader on that
            // thread never sees a mix of old and new values.
            client.execute(() -> {
                names.forEach(ServerBuilderClientNetworking::rememberName);
                // List.copyOf stores unmodifiable lists, so callers of allowedBuilders and
                // effectSummaries cannot change them.
                allowedBuilders = List.copyOf(builders);
                effectSummaries = List.copyOf(effects);
                canBuild = canUse;
                admin = isAdmin;
                internalBuilderManagement = internalList;
                permissionSyncReceived = true;
                // Clearing the countdown ends the pending refresh, so clientTick does not trigger
                // a second rebuild for the same request.
                permissionRefreshTicksLeft = 0;
                if (client.field_1755 instanceof ChimneySmokeScreen screen) {
                    screen.onServerPermissionsChanged();
                }
            });
        });

        // requestSync goes through send, so joining a server without the Sintel receivers sends
        // nothing.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> requestSync());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
            // Nothing learnt from this server carries into the next one.
            serverAvailable = false;
            canBuild = false;
            admin = false;
            internalBuilderManagement = false;
            permissionSyncReceived = false;
            permissionRefreshTicksLeft = 0;
            allowedBuilders = List.of();
            effectSummaries = List.of();
            NAMES.clear();
            // The emitters stop being server-controlled, so serverMode turns false until a new
            // hello arrives.
            ChimneySmokeEmitters.setServerControlled(false);
            ChimneySmokeBuilder.clearSelection();
            ChimneySmokeBuilder.setMode(ChimneySmokeBuilder.Mode.OFF);
        }));
    }

    /**
     * Same layout as the server's writeEffect. Editors become tokens: the UUID, or "pending:" and
     * the name for a pending editor. The owner and the editors go to names as well.
     */
    private static ChimneySmokeEmitters.Emitter readEffect(class_2540 buf, List<BuilderEntry> names) {
        // Like the remove packet, a leading string of at most 16 characters is read and discarded.
        buf.method_10800(16);
        long id = buf.readLong();
        // The dimension may be up to 32767 characters here, while the admin summaries allow only
        // 96; each limit must match what the server writes.
        String dimension = buf.method_10800(32767);
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        float seed = buf.readFloat();
        String ownerUuid = buf.method_10800(64);
        String ownerName = buf.method_10800(64);
        String name = buf.method_10800(64);
        boolean publicEditable = buf.readBoolean();
        Set<String> editors = new HashSet<>();
        for (BuilderEntry editor : readEditors(buf)) {
            editors.add(editor.token());
            names.add(editor);
        }
        // The owner is added after the editors, so within one record the owner's name is cached
        // last.
        names.add(new BuilderEntry(ownerUuid, ownerName, false));
        String profileJson = buf.method_10800(32767);
        // Malformed JSON, or a value that is not an object, makes Gson throw here, on the
        // receiving thread, before anything is queued with client.execute.
        ChimneySmokeEmitters.SmokeProfile profile = ChimneySmokeEmitters.SmokeProfile.fromJson(JsonParser.parseString(profileJson).getAsJsonObject());
        return new ChimneySmokeEmitters.Emitter(id, dimension, x, y, z, seed, profile, false, ownerUuid, name, publicEditable, editors);
    }

    private static List<BuilderEntry> readEditors(class_2540 buf) {
        List<BuilderEntry> editors = new ArrayList<>();
        for (int i = buf.readInt(); i > 0; i--) {
            String uuid = buf.method_10800(64);
            String name = buf.method_10800(64);
            boolean pending = buf.readBoolean();
            editors.add(new BuilderEntry(uuid, name, pending));
        }
        return editors;
    }

    private static void rememberName(BuilderEntry entry) {
        // Pending entries, blank UUIDs and blank names are skipped, so the cache never maps to an
        // empty name and pending names never overwrite real ones.
        if (!entry.pending() && !entry.uuid().isBlank() && !entry.name().isBlank()) {
            NAMES.put(entry.uuid(), entry.name());
        }
    }

    /**
     * Counts down the pending permission refresh. When the answer does not come in time, the open
     * Sintel screen is rebuilt with what is known.
     */
    public static void clientTick() {
        // The decrement runs only while the counter is positive, and the rebuild fires only on the
        // tick it reaches zero: starting from 40, that is the 40th tick. The rebuild happens only
        // if a ChimneySmokeScreen is open.
        if (permissionRefreshTicksLeft > 0 && --permissionRefreshTicksLeft == 0
                && class_310.method_1551().field_1755 instanceof ChimneySmokeScreen screen) {
            screen.onServerPermissionsChanged();
        }
    }

    public static boolean serverAvailable() {
        return serverAvailable;
    }

    /**
     * Emitters belong to the server while one answered or its emitters are held.
     */
    public static boolean serverMode() {
        // This stays true while ChimneySmokeEmitters still reports server control, even if no
        // hello has arrived.
        return serverAvailable || ChimneySmokeEmitters.isServerControlled();
    }

    public static boolean canBuild() {
        // Requires serverAvailable as well, so a leftover flag cannot grant building without a
        // Sintel server.
        return serverAvailable && canBuild;
    }

    public static boolean isAdmin() {
        return serverAvailable && admin;
    }

    public static boolean internalBuilderManagementEnabled() {
        return internalBuilderManagement;
    }

    public static boolean permissionSyncReceived() {
        return permissionSyncReceived;
    }

    public static List<BuilderEntry> allowedBuilders() {
        return allowedBuilders;
    }

    public static List<EffectSummary> effectSummaries() {
        return effectSummaries;
    }

    /**
     * A name learnt from the syncs, or the UUID itself when none is known.
     */
    public static String nameForUuid(String uuid) {
        // A null UUID gives an empty string, and an unknown UUID is returned unchanged.
        return uuid == null ? "" : NAMES.getOrDefault(uuid, uuid);
    }

    /**
     * The messages are checked in this order: no Sintel server, no permission sync yet, and
     * otherwise no access. canBuild itself is never consulted here.
     */
    public static String builderAccessMessage() {
        if (!serverAvailable) {
            return "This server does not have Sintel installed, so builder tools are unavailable.";
        }
        if (!permissionSyncReceived) {
            return "Waiting for Sintel permissions from the server.";
        }
        return "You do not have Sintel builder access on this server.";
    }

    public static void showBuilderAccessMessage() {
        class_310.method_1551().field_1705.method_1758(class_2561.method_43470(builderAccessMessage()), false);
    }

    /**
     * Without a Sintel server there is nothing to wait for, so no refresh becomes pending.
     */
    public static void preparePermissionRefreshForUi() {
        // If the server lacks Sintel or cannot take the admin sync request, the counter is cleared
        // and nothing is sent.
        if (!serverAvailable || !ClientPlayNetworking.canSend(BuilderPacketIds.REQUEST_ADMIN_SYNC_C2S)) {
            permissionRefreshTicksLeft = 0;
            return;
        }
        // The countdown is armed before the request is sent.
        permissionRefreshTicksLeft = PERMISSION_REFRESH_TIMEOUT_TICKS;
        requestAdminSync();
    }

    public static boolean uiPermissionRefreshPending() {
        return permissionRefreshTicksLeft > 0;
    }

    public static void requestSync() {
        send(BuilderPacketIds.REQUEST_SYNC_C2S, PacketByteBufs.create());
    }

    public static void requestAdminSync() {
        send(BuilderPacketIds.REQUEST_ADMIN_SYNC_C2S, PacketByteBufs.create());
    }

    public static void requestPlaceSmoke(class_243 pos, ChimneySmokeEmitters.SmokeProfile profile) {
        class_2540 buf = PacketByteBufs.create();
        // The layout is a type string, the three coordinates as doubles, and the profile as JSON
        // text.
        buf.method_10814("smoke");
        buf.writeDouble(pos.field_1352);
        buf.writeDouble(pos.field_1351);
        buf.writeDouble(pos.field_1350);
        buf.method_10814(profile.toJson().toString());
        send(BuilderPacketIds.PLACE_C2S, buf);
    }

    /**
     * Sends the emitter's current position and profile; without an emitter nothing is sent.
     */
    public static void requestUpdateSmoke(ChimneySmokeEmitters.Emitter emitter) {
        if (emitter == null) {
            return;
        }
        class_2540 buf = PacketByteBufs.create();
        buf.method_10814("smoke");
        // Updates send the id, the current position and the full profile JSON, not only the
        // changed fields.
        buf.writeLong(emitter.id());
        buf.writeDouble(emitter.x());
        buf.writeDouble(emitter.y());
        buf.writeDouble(emitter.z());
        buf.method_10814(emitter.profile().toJson().toString());
        send(BuilderPacketIds.UPDATE_C2S, buf);
    }

    public static void requestDeleteSmoke(long id) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10814("smoke");
        buf.writeLong(id);
        send(BuilderPacketIds.DELETE_C2S, buf);
    }

    public static void requestTeleport(String type, long id) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10814(type);
        buf.writeLong(id);
        send(BuilderPacketIds.TELEPORT_C2S, buf);
    }

    public static void requestRename(String type, long id, String name) {
        // All permission actions share one layout, built by requestPermission.
        requestPermission(type, id, "rename", name, false);
    }

    public static void requestAddEditor(String type, long id, String target) {
        requestPermission(type, id, "add_editor", target, false);
    }

    public static void requestRemoveEditor(String type, long id, String target) {
        requestPermission(type, id, "remove_editor", target, false);
    }

    public static void requestRemoveAllEditors(String type, long id) {
        // This action needs no target, so an empty string is sent.
        requestPermission(type, id, "remove_all_editors", "", false);
    }

    public static void requestSetPublic(String type, long id, boolean publicEditable) {
        requestPermission(type, id, "set_public", "", publicEditable);
    }

    /**
     * The builder-list actions ignore type and id on the server.
     */
    public static void requestAddBuilder(String target) {
        // The type "smoke" and id -1 only fill the shared layout.
        requestPermission("smoke", -1L, "add_builder", target, false);
    }

    public static void requestRemoveBuilder(String target) {
        requestPermission("smoke", -1L, "remove_builder", target, false);
    }

    private static void requestPermission(String type, long id, String action, String target, boolean publicEditable) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10814(type);
        buf.writeLong(id);
        buf.method_10814(action);
        // A null target is sent as an empty string.
        buf.method_10814(target == null ? "" : target);
        // The flag only carries a value for set_public; every other action sends false.
        buf.writeBoolean(publicEditable);
        send(BuilderPacketIds.PERMISSION_C2S, buf);
    }

    /**
     * Requests to a server without the Sintel receivers are dropped.
     */
    private static void send(class_2960 channel, class_2540 buf) {
        // canSend is false for channels the server has not registered, so the buffer is simply not
        // sent.
        if (ClientPlayNetworking.canSend(channel)) {
            ClientPlayNetworking.send(channel, buf);
        }
    }
}
