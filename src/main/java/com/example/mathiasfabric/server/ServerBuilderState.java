/*
 * Keeps the server's saved record of placed effects and builder access, stored under the data id
 * in ID and rebuilt by fromNbt from the keys that method_75 writes. It holds the effect list with
 * an id counter, the set of allowed builder UUIDs with their last known names, and pending names
 * not yet tied to a UUID. Only effects of type smoke are loaded, created, listed or found.
 * rememberPlayerName turns pending names into UUID entries once a player with that name is seen.
 * Mutators call method_80 when they change something, which forceSave's comment describes as
 * marking the state dirty.
 */
package com.example.mathiasfabric.server;

import com.example.mathiasfabric.MathiasFabric;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class ServerBuilderState extends class_18 {
    /**
     * Key shared by get for loading and creating this state in the world's persistent storage.
     */
    private static final String ID = "sintel_effects";

    private final ArrayList<ServerBuilderEffect> effects = new ArrayList<>();
    private final HashSet<UUID> allowedBuilders = new HashSet<>();
    /**
     * Last known display name per allowed UUID. A UUID may be allowed without any entry here.
     */
    private final HashMap<UUID, String> allowedBuilderNames = new HashMap<>();
    /**
     * Keyed by normalizePlayerName (trimmed, lower-cased) and valued by the trimmed name as
     * entered, so "Alex" and " alex " collapse into one entry.
     */
    private final HashMap<String, String> pendingBuilderNames = new HashMap<>();
    private long nextId = 1;

    public static ServerBuilderState get(MinecraftServer server) {
        // Uses the storage of method_30002, the same storage forceSave flushes. Saved data goes
        // through fromNbt, and the no-argument constructor is used when nothing is stored.
        return server.method_30002().method_17983().method_17924(ServerBuilderState::fromNbt, ServerBuilderState::new, ID);
    }

    /**
     * Persists current server/effect state immediately.
     *
     * <p>Marks the state dirty and flushes the world's persistent data and the config right away
     * instead of waiting for the next world save.</p>
     */
    public static void forceSave(MinecraftServer server) {
        if (server == null) return;
        // Catches Throwable, so errors as well as exceptions are logged at warn level and never
        // reach the caller.
        try {
            ServerBuilderState state = get(server);
            state.method_80();
            server.method_30002().method_17983().method_125();
            ServerBuilderConfig.saveFromServer(server);
            MathiasFabric.LOGGER.debug("Sintel persisted {} server effects.", state.effects.size());
        } catch (Throwable t) {
            MathiasFabric.LOGGER.warn("Failed to force-save Sintel persistent data. It should still save during normal world saves.", t);
        }
    }

    public static ServerBuilderState fromNbt(class_2487 tag) {
        ServerBuilderState state = new ServerBuilderState();
        // A stored value below 1 is raised to 1.
        state.nextId = Math.max(1, tag.method_10537("nextId"));
        class_2499 list = tag.method_10554("effects", 10);
        for (int i = 0; i < list.size(); i++) {
            ServerBuilderEffect e = ServerBuilderEffect.fromNbt(list.method_10602(i));
            // Entries of any other type are dropped on load and will not be written back.
            if (!"smoke".equals(e.type)) continue;
            state.effects.add(e);
        }
        boolean namedAny = false;
        for (ServerBuilderEffect e : state.effects) {
            // Blank names get the lowest free "Emitter N" in the dimension. Effects earlier in the
            // loop are already named, so two unnamed effects next to an existing "Emitter 1"
            // become "Emitter 2" and "Emitter 3".
            if (e.name == null || e.name.isBlank()) {
                e.name = state.nextAvailableDefaultName(e.dimension, e.id);
                namedAny = true;
            }
        }
        // Keeps nextId above every loaded id. For example, a stored nextId of 3 with effect ids 1
        // and 7 gives 8.
        state.nextId = Math.max(state.nextId, state.effects.stream().mapToLong(e -> e.id).max().orElse(0) + 1L);
        // Marks the state dirty so the generated names are written on the next save.
        if (namedAny) state.method_80();
        class_2499 builders = tag.method_10554("allowedBuilders", 10);
        for (int i = 0; i < builders.size(); i++) {
            class_2487 entry = builders.method_10602(i);
            String raw = entry.method_10558("uuid");
            String name = entry.method_10558("name");
            try {
                // Entries whose uuid does not parse are skipped silently, along with their names.
                UUID parsed = UUID.fromString(raw);
                state.allowedBuilders.add(parsed);
                if (name != null && !name.isBlank()) state.allowedBuilderNames.put(parsed, name);
            } catch (IllegalArgumentException ignored) {
            }
        }
        class_2499 pendingBuilders = tag.method_10554("pendingBuilders", 10);
        for (int i = 0; i < pendingBuilders.size(); i++) {
            String name = pendingBuilders.method_10602(i).method_10558("name");
            String key = normalizePlayerName(name);
            // Duplicate names that differ only in case or surrounding spaces keep the last one
            // read.
            if (key != null) state.pendingBuilderNames.put(key, name.trim());
        }
        return state;
    }

    @Override
    public class_2487 method_75(class_2487 tag) {
        tag.method_10544("nextId", nextId);
        class_2499 list = new class_2499();
        for (ServerBuilderEffect e : effects) list.add(e.toNbt());
        tag.method_10566("effects", list);
        class_2499 builders = new class_2499();
        // Order follows HashSet iteration, so the saved list order is not stable between saves.
        // Blank names are left out, matching what fromNbt accepts.
        for (UUID uuid : allowedBuilders) {
            class_2487 entry = new class_2487();
            entry.method_10582("uuid", uuid.toString());
            String name = allowedBuilderNames.get(uuid);
            if (name != null && !name.isBlank()) entry.method_10582("name", name);
            builders.add(entry);
        }
        tag.method_10566("allowedBuilders", builders);
        class_2499 pendingBuilders = new class_2499();
        for (String name : pendingBuilderNames.values()) {
            if (name == null || name.isBlank()) continue;
            class_2487 entry = new class_2487();
            entry.method_10582("name", name);
            pendingBuilders.add(entry);
        }
        tag.method_10566("pendingBuilders", pendingBuilders);
        return tag;
    }

    public List<ServerBuilderEffect> all() {
        return effects.stream().filter(e -> "smoke".equals(e.type)).toList();
    }

    public List<ServerBuilderEffect> inDimension(String dimension) {
        return effects.stream().filter(e -> e.dimension.equals(dimension) && "smoke".equals(e.type)).toList();
    }

    public ServerBuilderEffect add(String type, String dimension, double x, double y, double z, UUID owner, String profileJson) {
        // allocateId returns the lowest id no smoke effect uses, so ids freed by remove are
        // reused. With ids 1, 2 and 4 present, the new effect gets 3.
        long id = allocateId();
        ServerBuilderEffect e = new ServerBuilderEffect(id, "smoke", dimension, x, y, z, ServerBuilderEffect.seedFor(x,y,z,dimension), owner, profileJson);
        // The name is picked before the add, with ignoreId -1, so every existing effect in the
        // dimension counts as taken.
        e.name = nextAvailableDefaultName(dimension, -1L);
        effects.add(e);
        nextId = Math.max(nextId, id + 1);
        method_80();
        return e;
    }

    public ServerBuilderEffect byId(String type, long id) {
        for (ServerBuilderEffect e : effects) if (e.id == id && "smoke".equals(e.type)) return e;
        return null;
    }

    public boolean remove(ServerBuilderEffect e) {
        boolean removed = effects.remove(e);
        if (removed) {
            // nextId becomes the lowest free id after the removal and can go down. Removing 2 from
            // ids 1, 2 and 3 sets it to 2.
            nextId = allocateId();
            method_80();
        }
        return removed;
    }

    public ServerBuilderEffect nearest(String dimension, class_243 pos, double radius) {
        // Squares the radius and compares it with method_1025 against pos, keeping smoke effects
        // in the dimension. Returns the one with the smallest value, or null when none qualifies.
        double r2 = radius * radius;
        return effects.stream()
                .filter(e -> e.dimension.equals(dimension) && "smoke".equals(e.type))
                .filter(e -> e.pos().method_1025(pos) <= r2)
                .min(Comparator.comparingDouble(e -> e.pos().method_1025(pos)))
                .orElse(null);
    }

    public boolean isAllowedBuilder(UUID uuid) {
        return allowedBuilders.contains(uuid);
    }

    public void addAllowedBuilder(UUID uuid) {
        // An empty name adds the UUID without storing or overwriting a name.
        addAllowedBuilder(uuid, "");
    }

    public void addAllowedBuilder(UUID uuid, String name) {
        if (uuid == null) return;
        allowedBuilders.add(uuid);
        // A blank name keeps any name already stored for this UUID.
        if (name != null && !name.isBlank()) allowedBuilderNames.put(uuid, name);
        method_80();
    }

    public void removeAllowedBuilder(UUID uuid) {
        allowedBuilders.remove(uuid);
        allowedBuilderNames.remove(uuid);
        method_80();
    }

    public void addPendingBuilder(String name) {
        String key = normalizePlayerName(name);
        if (key == null) return;
        // Only blank input is rejected here. Length and characters are checked separately by
        // validPendingPlayerName.
        pendingBuilderNames.put(key, name.trim());
        method_80();
    }

    public boolean removePendingBuilder(String name) {
        String key = normalizePlayerName(name);
        if (key == null) return false;
        boolean removed = pendingBuilderNames.remove(key) != null;
        if (removed) method_80();
        return removed;
    }

    /**
     * Only UUIDs that have a stored name can match. Returns the number removed, so two UUIDs both
     * last seen as "Steve" give 2.
     */
    public int removeAllowedBuildersByName(String name) {
        String key = normalizePlayerName(name);
        if (key == null) return 0;
        List<UUID> toRemove = new ArrayList<>();
        for (Map.Entry<UUID, String> entry : allowedBuilderNames.entrySet()) {
            if (key.equals(normalizePlayerName(entry.getValue()))) toRemove.add(entry.getKey());
        }
        for (UUID uuid : toRemove) {
            allowedBuilders.remove(uuid);
            allowedBuilderNames.remove(uuid);
        }
        if (!toRemove.isEmpty()) method_80();
        return toRemove.size();
    }

    public boolean hasPendingBuilder(String name) {
        String key = normalizePlayerName(name);
        return key != null && pendingBuilderNames.containsKey(key);
    }

    /**
     * In order: it promotes a matching pending builder name to this UUID, then refreshes the
     * stored builder name. For each effect, it then updates the owner name, promotes a pending
     * editor name (which also adds the player as an allowed builder) and refreshes the editor
     * name. Returns true if anything changed.
     */
    public boolean rememberPlayerName(UUID uuid, String name) {
        if (uuid == null || name == null || name.isBlank()) return false;
        boolean changed = false;
        String key = normalizePlayerName(name);
        if (key != null && pendingBuilderNames.remove(key) != null) {
            allowedBuilders.add(uuid);
            allowedBuilderNames.put(uuid, name);
            changed = true;
        }

        if (allowedBuilders.contains(uuid) && !name.equals(allowedBuilderNames.get(uuid))) {
            allowedBuilderNames.put(uuid, name);
            changed = true;
        }

        for (ServerBuilderEffect e : effects) {
            if (uuid.equals(e.owner) && !name.equals(e.ownerName)) {
                e.ownerName = name;
                changed = true;
            }
            // Being a pending editor on any effect makes the player an allowed builder as well as
            // an editor of that effect.
            if (key != null && e.pendingEditorNames.remove(key) != null) {
                e.editors.add(uuid);
                e.editorNames.put(uuid, name);
                allowedBuilders.add(uuid);
                allowedBuilderNames.put(uuid, name);
                changed = true;
            }
            if (e.editors.contains(uuid) && !name.equals(e.editorNames.get(uuid))) {
                e.editorNames.put(uuid, name);
                changed = true;
            }
        }
        if (changed) method_80();
        return changed;
    }

    public Set<UUID> allowedBuilders() {
        // Returns an unmodifiable snapshot, so later changes to the state do not show in it.
        return Set.copyOf(allowedBuilders);
    }

    public record BuilderEntry(UUID uuid, String name, boolean pending) {}

    public void clearConfiguredBuilders() {
        allowedBuilders.clear();
        allowedBuilderNames.clear();
        pendingBuilderNames.clear();
        method_80();
    }

    public List<BuilderEntry> allowedBuilderEntries(MinecraftServer server) {
        List<BuilderEntry> out = new ArrayList<>();
        for (UUID uuid : allowedBuilders) {
            // Prefers the name of an online player with that UUID over the stored name. With
            // neither, the name is "".
            String name = allowedBuilderNames.getOrDefault(uuid, "");
            if (server != null) {
                class_3222 player = server.method_3760().method_14602(uuid);
                if (player != null) name = player.method_5477().getString();
            }
            out.add(new BuilderEntry(uuid, name, false));
        }
        for (String name : pendingBuilderNames.values()) {
            if (name == null || name.isBlank()) continue;
            // Pending entries carry a null UUID and pending set to true.
            out.add(new BuilderEntry(null, name, true));
        }
        out.sort(Comparator.comparing(BuilderEntry::name, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    public String defaultNameFor(String dimension, long ignoreId) {
        return nextAvailableDefaultName(dimension, ignoreId);
    }

    private long allocateId() {
        // Scans upward from 1, with a full pass over the effects for each candidate.
        long id = 1L;
        while (true) {
            final long candidate = id;
            boolean used = effects.stream().anyMatch(e -> e.id == candidate && "smoke".equals(e.type));
            if (!used) return candidate;
            id++;
        }
    }

    /**
     * Finds the lowest N for which no other smoke effect in the dimension is named "Emitter N",
     * comparing case-insensitively after trimming and skipping ignoreId. With names "emitter 1"
     * and "Emitter 3", it returns "Emitter 2".
     */
    private String nextAvailableDefaultName(String dimension, long ignoreId) {
        int index = 1;
        while (true) {
            String candidate = "Emitter " + index;
            boolean used = effects.stream()
                    .filter(e -> e.id != ignoreId)
                    .filter(e -> e.dimension.equals(dimension) && "smoke".equals(e.type))
                    .anyMatch(e -> candidate.equalsIgnoreCase(e.name == null ? "" : e.name.trim()));
            if (!used) return candidate;
            index++;
        }
    }

    public static String normalizePlayerName(String name) {
        // Null or blank input gives null, and callers treat that as "no name".
        if (name == null) return null;
        String cleaned = name.trim();
        if (cleaned.isBlank()) return null;
        return cleaned.toLowerCase(Locale.ROOT);
    }

    public static boolean validPendingPlayerName(String name) {
        String cleaned = name == null ? "" : name.trim();
        // Accepts 1 to 16 characters of letters, digits or underscore after trimming.
        // Character.isLetterOrDigit also accepts non-ASCII letters and digits.
        if (cleaned.isBlank() || cleaned.length() > 16) return false;
        for (int i = 0; i < cleaned.length(); i++) {
            char c = cleaned.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_') return false;
        }
        return true;
    }
}
