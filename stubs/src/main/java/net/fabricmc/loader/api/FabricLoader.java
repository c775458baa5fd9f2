// Stand-in for Fabric Loader: finds every fabric.mod.json on the classpath and runs its "main"
// entrypoints, then (on a client) its "client" ones, once per JVM.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Entrypoints run from mod.json files on the classpath, and isModLoaded knows only those ids plus
 * the extra names; Fabric Loader also reports built-in mods such as minecraft and java.
 */
public final class FabricLoader {
    private static FabricLoader instance;
    private final Path configDir;
    private final Set<String> modIds = new HashSet<>();
    private final List<JsonObject> mods = new ArrayList<>();

    private FabricLoader(Path runDir, List<String> extraMods) throws Exception {
        this.configDir = runDir.resolve("config");
        modIds.addAll(extraMods);
        Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            try (InputStreamReader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                modIds.add(mod.get("id").getAsString());
                mods.add(mod);
            }
        }
    }

    public static FabricLoader getInstance() {
        if (instance == null) throw new IllegalStateException("The loader has not been started");
        return instance;
    }

    /** Starts the loader on the first call; later calls (a server started again) keep it. */
    public static void launch(Path runDir, List<String> extraMods, boolean client) throws Exception {
        if (instance != null) return;
        instance = new FabricLoader(runDir, extraMods);
        instance.runEntrypoints("main", "onInitialize");
        if (client) instance.runEntrypoints("client", "onInitializeClient");
    }

    private void runEntrypoints(String key, String method) throws Exception {
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                // Each entry must be a plain class name with a public no-argument constructor,
                // while Fabric Loader also accepts object entries with an adapter and
                // Class::member references.
                Object initializer = Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance();
                initializer.getClass().getMethod(method).invoke(initializer);
            }
        }
    }

    public Path getConfigDir() {
        return configDir;
    }

    public boolean isModLoaded(String id) {
        return modIds.contains(id);
    }
}
