/*
 * Loads and saves the server-wide permission settings as pretty-printed JSON in the loader's
 * config directory. It also mirrors the file's builder list into the per-server
 * ServerBuilderState. loadIntoServer parses the file, fills in null sections and swaps the result
 * in as the static runtime copy. It then rebuilds configured builders in state and force-saves
 * that state. When the file is missing, it writes one from current state instead. saveFromServer
 * goes the other way, combining the runtime flags with the state's builder entries. The flag
 * getters read only runtime, so before any load they answer from the defaults.
 */
package com.example.mathiasfabric.server;

import com.example.mathiasfabric.MathiasFabric;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side JSON config for the Sintel server permission layer.
 *
 * The config file is intentionally separate from individual worlds/smoke emitters:
 * it controls the mod globally for this server. Smoke emitters are stored in each
 * world save, not here.
 */
public final class ServerBuilderConfig {
    /**
     * HTML escaping is off so characters such as = and apostrophes in the help strings stay
     * readable instead of turning into unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("sintel-server.json");

    /**
     * Starts as defaults and is replaced as a whole only by a successful parse in loadIntoServer.
     */
    private static ConfigData runtime = new ConfigData();

    private ServerBuilderConfig() {
    }

    public static Path path() {
        return PATH;
    }

    public static boolean loadIntoServer(MinecraftServer server) {
        if (server == null) return false;
        // A missing file is not an error: it is created from the current flags and builders, and
        // the result of that write is returned.
        if (!Files.exists(PATH)) {
            boolean saved = saveFromServer(server);
            if (saved) MathiasFabric.LOGGER.info("Created Sintel server config at {}.", PATH);
            return saved;
        }

        try (Reader reader = Files.newBufferedReader(PATH)) {
            ConfigData data = GSON.fromJson(reader, ConfigData.class);
            // Gson yields null for an empty file, which is treated as all defaults.
            if (data == null) data = new ConfigData();
            // Keys absent from the file keep the field initializers because Gson uses the no-arg
            // constructor, but an explicit null leaves a section null, which normalize replaces.
            normalize(data);
            runtime = data;
            applyPermissions(ServerBuilderState.get(server), data);
            // Persists the rebuilt builder list in the world state so it matches the file just
            // loaded.
            ServerBuilderState.forceSave(server);
            MathiasFabric.LOGGER.info("Loaded Sintel server config from {}.", PATH);
            return true;
        } catch (Exception e) {
            MathiasFabric.LOGGER.error("Failed to load Sintel server config from {}.", PATH, e);
            return false;
        }
    }

    public static boolean saveFromServer(MinecraftServer server) {
        if (server == null) return false;
        try {
            // The data is built before the directory or file is opened; a failure while building
            // it is caught by the Throwable branch.
            ConfigData data = fromState(ServerBuilderState.get(server), server);
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(data, writer);
            }
            return true;
        } catch (IOException e) {
            MathiasFabric.LOGGER.warn("Failed to save Sintel server config to {}.", PATH, e);
            return false;
        } catch (Throwable t) {
            MathiasFabric.LOGGER.warn("Failed to build Sintel server config for {}.", PATH, t);
            return false;
        }
    }

    private static ConfigData fromState(ServerBuilderState state, MinecraftServer server) {
        ConfigData data = new ConfigData();
        // Flags are copied from the runtime copy, not from disk, so a save writes back whatever
        // was last loaded or the defaults.
        data.permissions.useFabricPermissionsApi = runtime.permissions.useFabricPermissionsApi;
        data.permissions.enableInternalBuilderList = runtime.permissions.enableInternalBuilderList;
        data.permissions.opFallbackForAdmin = runtime.permissions.opFallbackForAdmin;
        for (ServerBuilderState.BuilderEntry builder : state.allowedBuilderEntries(server)) {
            if (builder.pending()) {
                // Pending entries have no UUID and are written with an empty uuid, which the
                // loader reads back as a name-only entry.
                data.permissions.allowedBuilders.add(PlayerEntry.pending(builder.name()));
            } else {
                data.permissions.allowedBuilders.add(PlayerEntry.of(builder.uuid(), builder.name()));
            }
        }
        return data;
    }

    private static void normalize(ConfigData data) {
        if (data.serverControl == null) data.serverControl = new ServerControl();
        if (data.permissions == null) data.permissions = new Permissions();
        if (data.permissions.allowedBuilders == null) data.permissions.allowedBuilders = new ArrayList<>();
    }

    public static boolean useFabricPermissionsApi() {
        // Null sections read as false for this flag, while the other two flags read as true.
        return runtime != null && runtime.permissions != null && runtime.permissions.useFabricPermissionsApi;
    }

    public static boolean internalBuilderListEnabled() {
        return runtime == null || runtime.permissions == null || runtime.permissions.enableInternalBuilderList;
    }

    public static boolean opFallbackForAdmin() {
        return runtime == null || runtime.permissions == null || runtime.permissions.opFallbackForAdmin;
    }

    private static void applyPermissions(ServerBuilderState state, ConfigData data) {
        if (data.permissions == null) data.permissions = new Permissions();
        if (data.permissions.allowedBuilders == null) data.permissions.allowedBuilders = new ArrayList<>();

        // The loaded config is authoritative: configured builders are rebuilt from it.
        state.clearConfiguredBuilders();
        for (PlayerEntry builder : data.permissions.allowedBuilders) {
            if (builder == null) continue;
            // An entry with a parseable UUID becomes an allowed builder. Otherwise its name is
            // tried as a pending builder, and entries failing both are dropped without a message.
            // For example, {"name":"abc","uuid":""} loads as pending builder abc if
            // validPendingPlayerName accepts it.
            UUID uuid = parseUuid(builder.uuid);
            String name = safe(builder.name);
            if (uuid != null) {
                state.addAllowedBuilder(uuid, name);
            } else if (ServerBuilderState.validPendingPlayerName(name)) {
                state.addPendingBuilder(name);
            }
        }
    }

    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            // Surrounding spaces are trimmed first; text that still does not parse yields null and
            // falls through to the name path.
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    public static final class ConfigData {
        @SerializedName("_help")
        public String help = "Edit this file while the server is stopped, or run /sintel config reload after editing it. This config is intentionally global permissions/control only. Smoke emitters are stored in each world save so they do not leak between maps.";

        public int version = 3;
        public ServerControl serverControl = new ServerControl();
        public Permissions permissions = new Permissions();
    }

    public static final class ServerControl {
        @SerializedName("_help")
        public String help = "Server-authoritative mode is always enabled. The client renders smoke, but the server owns placement, permissions, and world-specific emitter storage.";

        public boolean serverAuthoritative = true;
    }

    public static final class Permissions {
        @SerializedName("_help")
        public String help = "Global access can come from Fabric Permissions API nodes (sintel.builder / sintel.admin) and/or Sintel's internal builder list. Set enableInternalBuilderList=false for servers that want LuckPerms/Fabric permissions to be the only global access source. opFallbackForAdmin lets vanilla ops count as Sintel admins when no/insufficient permission node is configured.";

        public boolean useFabricPermissionsApi = true;
        public boolean enableInternalBuilderList = true;
        public boolean opFallbackForAdmin = true;
        public ArrayList<PlayerEntry> allowedBuilders = new ArrayList<>();
    }

    public static final class PlayerEntry {
        /**
         * Empty-string defaults keep both keys in the written JSON, since Gson omits null fields
         * by default.
         */
        public String name = "";
        public String uuid = "";

        /**
         * Used for confirmed builders; a null UUID is written as an empty string.
         */
        static PlayerEntry of(UUID uuid, String name) {
            PlayerEntry entry = new PlayerEntry();
            entry.uuid = uuid == null ? "" : uuid.toString();
            entry.name = safe(name);
            return entry;
        }

        static PlayerEntry pending(String name) {
            PlayerEntry entry = new PlayerEntry();
            entry.name = safe(name);
            return entry;
        }
    }
}
