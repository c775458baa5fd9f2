package com.example.mathiasfabric.client;

import java.util.List;

import net.minecraft.class_243;

/**
 * The client's half of the builder protocol. Until it is written, the client knows no Sintel server.
 */
public final class ServerBuilderClientNetworking {
    private ServerBuilderClientNetworking() {
    }

    public record BuilderEntry(String uuid, String name, boolean pending) {
        public String token() { return pending ? "pending:" + name : uuid; }
        public String displayName() { return pending ? name + " (pending)" : name; }
    }

    public record EffectSummary(String type, long id, String dimension, double x, double y, double z, String name, String ownerUuid, boolean publicEditable, List<BuilderEntry> editors) {}

    public static void register() {}
    public static void clientTick() {}
    public static boolean serverAvailable() { return false; }
    public static boolean serverMode() { return false; }
    public static boolean canBuild() { return false; }
    public static boolean isAdmin() { return false; }
    public static boolean internalBuilderManagementEnabled() { return false; }
    public static boolean permissionSyncReceived() { return false; }
    public static List<BuilderEntry> allowedBuilders() { return List.of(); }
    public static List<EffectSummary> effectSummaries() { return List.of(); }
    public static String nameForUuid(String uuid) { return uuid; }
    public static String builderAccessMessage() { return "Sintel is not installed on this server."; }
    public static void showBuilderAccessMessage() {}
    public static void preparePermissionRefreshForUi() {}
    public static boolean uiPermissionRefreshPending() { return false; }
    public static void requestSync() {}
    public static void requestAdminSync() {}
    public static void requestPlaceSmoke(class_243 pos, ChimneySmokeEmitters.SmokeProfile profile) {}
    public static void requestUpdateSmoke(ChimneySmokeEmitters.Emitter emitter) {}
    public static void requestDeleteSmoke(long id) {}
    public static void requestTeleport(String type, long id) {}
    public static void requestRename(String type, long id, String name) {}
    public static void requestAddEditor(String type, long id, String target) {}
    public static void requestRemoveEditor(String type, long id, String target) {}
    public static void requestRemoveAllEditors(String type, long id) {}
    public static void requestSetPublic(String type, long id, boolean publicEditable) {}
    public static void requestAddBuilder(String target) {}
    public static void requestRemoveBuilder(String target) {}
}
