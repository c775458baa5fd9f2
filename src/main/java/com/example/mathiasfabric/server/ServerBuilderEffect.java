/*
 * Holds one placed emitter: its kind, dimension and position, a seed, owner, display name, editing
 * access and a JSON profile string. It converts to and from an NBT compound. toNbt writes every
 * field together with an accessVersion marker. fromNbt reads tolerantly, substituting defaults for
 * missing keys and skipping entries whose UUID does not parse. Pending editors are kept by
 * normalized name; only their display names are saved, and the keys are recomputed on load.
 */
package com.example.mathiasfabric.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;

public final class ServerBuilderEffect {
    public long id;
    public String type;
    public String dimension;
    public double x;
    public double y;
    public double z;
    public float seed;
    public UUID owner;
    public String ownerName = "";
    public String name = "";
    public boolean publicEditable = true;
    public final Set<UUID> editors = new HashSet<>();
    /**
     * Optional labels for editors; an editor with no label is written with an empty name.
     */
    public final Map<UUID, String> editorNames = new HashMap<>();
    /**
     * Keyed by the normalizePlayerName result, with the trimmed name as typed as the value.
     */
    public final Map<String, String> pendingEditorNames = new HashMap<>();
    public String profileJson;

    public ServerBuilderEffect(long id, String type, String dimension, double x, double y, double z, float seed, UUID owner, String profileJson) {
        this.id = id;
        this.type = type;
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.seed = seed;
        this.owner = owner;
        // Null or blank profiles become "{}", so readers of profileJson get an empty JSON object
        // rather than null.
        this.profileJson = profileJson == null || profileJson.isBlank() ? "{}" : profileJson;
    }

    public class_243 pos() {
        return new class_243(x, y, z);
    }

    public String displayName(String fallback) {
        return name != null && !name.isBlank() ? name : fallback;
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10544("id", id);
        nbt.method_10582("type", type);
        nbt.method_10582("dimension", dimension);
        nbt.method_10549("x", x);
        nbt.method_10549("y", y);
        nbt.method_10549("z", z);
        nbt.method_10548("seed", seed);
        nbt.method_10582("owner", owner == null ? "" : owner.toString());
        nbt.method_10582("ownerName", ownerName == null ? "" : ownerName);
        nbt.method_10582("name", name == null ? "" : name);
        nbt.method_10556("publicEditable", publicEditable);
        nbt.method_10582("profile", profileJson == null ? "{}" : profileJson);
        // Marks the record as carrying editor lists, which stops fromNbt from applying its
        // fallback for data without the marker.
        nbt.method_10569("accessVersion", 2);
        class_2499 list = new class_2499();
        for (UUID editor : editors) {
            class_2487 entry = new class_2487();
            entry.method_10582("uuid", editor.toString());
            entry.method_10582("name", editorNames.getOrDefault(editor, ""));
            list.add(entry);
        }
        nbt.method_10566("editors", list);
        class_2499 pending = new class_2499();
        // Blank names are skipped, so they never reach the saved list.
        for (String name : pendingEditorNames.values()) {
            if (name == null || name.isBlank()) continue;
            class_2487 entry = new class_2487();
            entry.method_10582("name", name);
            pending.add(entry);
        }
        nbt.method_10566("pendingEditors", pending);
        return nbt;
    }

    public static ServerBuilderEffect fromNbt(class_2487 nbt) {
        long id = nbt.method_10537("id");
        String type = nbt.method_10558("type");
        String dimension = nbt.method_10558("dimension");
        double x = nbt.method_10574("x");
        double y = nbt.method_10574("y");
        double z = nbt.method_10574("z");
        // A record without a seed gets one derived from position and dimension, so the same
        // emitter gets the same seed on every load.
        float seed = nbt.method_10545("seed") ? nbt.method_10583("seed") : seedFor(x, y, z, dimension);
        UUID owner = null;
        String ownerString = nbt.method_10558("owner");
        if (!ownerString.isBlank()) {
            try {
                owner = UUID.fromString(ownerString);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // A missing profile yields "{}", and the constructor also turns a blank one into "{}".
        String profile = nbt.method_10545("profile") ? nbt.method_10558("profile") : "{}";
        ServerBuilderEffect effect = new ServerBuilderEffect(id, type, dimension, x, y, z, seed, owner, profile);
        effect.ownerName = nbt.method_10545("ownerName") ? nbt.method_10558("ownerName") : "";
        effect.name = nbt.method_10545("name") ? nbt.method_10558("name") : "";
        // A missing key means editable; otherwise the stored value is used.
        effect.publicEditable = !nbt.method_10545("publicEditable") || nbt.method_10577("publicEditable");
        // 10 is the compound tag type id
        class_2499 editors = nbt.method_10554("editors", 10);
        for (int i = 0; i < editors.size(); i++) {
            class_2487 entry = editors.method_10602(i);
            String uuid = entry.method_10558("uuid");
            // A malformed or empty UUID skips the whole entry, including its name.
            try {
                UUID parsed = UUID.fromString(uuid);
                effect.editors.add(parsed);
                String name = entry.method_10545("name") ? entry.method_10558("name") : "";
                if (!name.isBlank()) effect.editorNames.put(parsed, name);
            } catch (IllegalArgumentException ignored) {
            }
        }
        class_2499 pendingEditors = nbt.method_10554("pendingEditors", 10);
        for (int i = 0; i < pendingEditors.size(); i++) {
            String pendingName = pendingEditors.method_10602(i).method_10558("name");
            String key = ServerBuilderState.normalizePlayerName(pendingName);
            // Names that normalize to null are dropped; the stored value is the trimmed name.
            if (key != null) effect.pendingEditorNames.put(key, pendingName.trim());
        }
        if (!nbt.method_10545("accessVersion") && !effect.publicEditable && effect.editors.isEmpty() && effect.pendingEditorNames.isEmpty()) {
            // Data saved before accessVersion existed had no editor list; keep it editable.
            effect.publicEditable = true;
        }
        return effect;
    }

    // FNV-style hash of position and dimension, mapped to [0, 1].
    public static float seedFor(double x, double y, double z, String dimension) {
        long bits = 1469598103934665603L;
        // Each step XORs one component's raw bits into the state and then multiplies by the same
        // prime, so every coordinate and the dimension affect the result.
        bits = (bits ^ Double.doubleToLongBits(x)) * 1099511628211L;
        bits = (bits ^ Double.doubleToLongBits(y)) * 1099511628211L;
        bits = (bits ^ Double.doubleToLongBits(z)) * 1099511628211L;
        // A null dimension contributes 0.
        bits = (bits ^ (dimension == null ? 0 : dimension.hashCode())) * 1099511628211L;
        // Keeps the top 24 bits, a value from 0 to 16777215, and divides by 16777215: all-zero top
        // bits give 0.0 and all-one top bits give 1.0.
        return ((bits >>> 40) & 0xffffffL) / 16777215.0F;
    }
}
