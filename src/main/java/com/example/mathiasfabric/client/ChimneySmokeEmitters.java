/*
 * Keeps the client's list of chimney smoke emitters and the tuning profile each one renders with.
 * Unless the server controls the list, it is read lazily from sintel-emitters.json on first use
 * and written back by save after local edits. Under server control, save returns early and updates
 * arrive through replaceFromServer, upsertFromServer and removeFromServer. Queries keep only
 * emitters whose dimension equals the current key and compare method_1025 of their position
 * against a squared limit. Each emitter gets a float seed hashed from its position and dimension,
 * and a default name Emitter N that is unique within its dimension.
 */
package com.example.mathiasfabric.client;

import com.example.mathiasfabric.MathiasFabricClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_243;
import net.minecraft.class_310;

public final class ChimneySmokeEmitters {
    /**
     * Mutable set of plume values. Height and the two radii are each split into a base part,
     * clamped to a small range on load, and an Extra part of up to 200; the effective methods add
     * the two parts together.
     */
    public static final class SmokeProfile {
        public float height;
        public float baseRadius;
        public float topRadius;
        /**
         * Added to height by effectiveHeight. fromJson keeps it in 0..200, and fills it from any
         * height above 32 when the object has no heightExtra key.
         */
        public float heightExtra;
        public float baseRadiusExtra;
        public float topRadiusExtra;
        public float softness;
        public float density;
        public float plumeContrast;
        public float pocketContrast;
        public float topThinness;
        public float detachAmount;
        public float cloudiness;
        public float riseSpeed;
        public float flowSpeed;
        public float windX;
        public float windZ;
        public float swirl;
        public float noiseScale;
        public float colorR;
        public float colorG;
        public float colorB;
        public float brightness;
        /**
         * Held in 0..100 on load. fromJson also accepts a darkBrightness fraction and multiplies
         * it by 100.
         */
        public float nightBrightnessPercent;

        /**
         * Copies field by field, so edits to the result never reach this profile. Any field added
         * to the class must also be added here and in copyFrom, toJson, fromSettings and fromJson.
         */
        public SmokeProfile copy() {
            SmokeProfile p = new SmokeProfile();
            p.height = height;
            p.baseRadius = baseRadius;
            p.topRadius = topRadius;
            p.heightExtra = heightExtra;
            p.baseRadiusExtra = baseRadiusExtra;
            p.topRadiusExtra = topRadiusExtra;
            p.softness = softness;
            p.density = density;
            p.plumeContrast = plumeContrast;
            p.pocketContrast = pocketContrast;
            p.topThinness = topThinness;
            p.detachAmount = detachAmount;
            p.cloudiness = cloudiness;
            p.riseSpeed = riseSpeed;
            p.flowSpeed = flowSpeed;
            p.windX = windX;
            p.windZ = windZ;
            p.swirl = swirl;
            p.noiseScale = noiseScale;
            p.colorR = colorR;
            p.colorG = colorG;
            p.colorB = colorB;
            p.brightness = brightness;
            p.nightBrightnessPercent = nightBrightnessPercent;
            return p;
        }

        /**
         * Used by preview. Returns a copy at 38% of the density, with each color channel raised
         * and capped at 1. Blue is raised most; for example colorR 0.95 becomes min(1, 1.07) = 1.0
         * and colorB 0.5 becomes 0.72.
         */
        public SmokeProfile ghostCopy() {
            SmokeProfile p = copy();
            p.density *= 0.38f;
            p.colorR = Math.min(1.0f, p.colorR + 0.12f);
            p.colorG = Math.min(1.0f, p.colorG + 0.16f);
            p.colorB = Math.min(1.0f, p.colorB + 0.22f);
            return p;
        }

        /**
         * Overwrites every field of this instance in place. Anything holding this same reference,
         * such as an Emitter whose profile field is final, sees the new values.
         */
        public void copyFrom(SmokeProfile other) {
            height = other.height;
            baseRadius = other.baseRadius;
            topRadius = other.topRadius;
            heightExtra = other.heightExtra;
            baseRadiusExtra = other.baseRadiusExtra;
            topRadiusExtra = other.topRadiusExtra;
            softness = other.softness;
            density = other.density;
            plumeContrast = other.plumeContrast;
            pocketContrast = other.pocketContrast;
            topThinness = other.topThinness;
            detachAmount = other.detachAmount;
            cloudiness = other.cloudiness;
            riseSpeed = other.riseSpeed;
            flowSpeed = other.flowSpeed;
            windX = other.windX;
            windZ = other.windZ;
            swirl = other.swirl;
            noiseScale = other.noiseScale;
            colorR = other.colorR;
            colorG = other.colorG;
            colorB = other.colorB;
            brightness = other.brightness;
            nightBrightnessPercent = other.nightBrightnessPercent;
        }

        /**
         * Writes every field under its own name, with the Extra parts stored separately. fromJson
         * therefore reads them back directly and does not need the overflow split.
         */
        public JsonObject toJson() {
            JsonObject obj = new JsonObject();
            obj.addProperty("height", height);
            obj.addProperty("baseRadius", baseRadius);
            obj.addProperty("topRadius", topRadius);
            obj.addProperty("heightExtra", heightExtra);
            obj.addProperty("baseRadiusExtra", baseRadiusExtra);
            obj.addProperty("topRadiusExtra", topRadiusExtra);
            obj.addProperty("softness", softness);
            obj.addProperty("density", density);
            obj.addProperty("plumeContrast", plumeContrast);
            obj.addProperty("pocketContrast", pocketContrast);
            obj.addProperty("topThinness", topThinness);
            obj.addProperty("detachAmount", detachAmount);
            obj.addProperty("cloudiness", cloudiness);
            obj.addProperty("riseSpeed", riseSpeed);
            obj.addProperty("flowSpeed", flowSpeed);
            obj.addProperty("windX", windX);
            obj.addProperty("windZ", windZ);
            obj.addProperty("swirl", swirl);
            obj.addProperty("noiseScale", noiseScale);
            obj.addProperty("colorR", colorR);
            obj.addProperty("colorG", colorG);
            obj.addProperty("colorB", colorB);
            obj.addProperty("brightness", brightness);
            obj.addProperty("nightBrightnessPercent", nightBrightnessPercent);
            return obj;
        }

        /**
         * Takes a snapshot of the current global values in ChimneySmokeSettings. Because the
         * fields are primitives, later changes to the settings do not reach the returned profile.
         */
        public static SmokeProfile fromSettings() {
            SmokeProfile p = new SmokeProfile();
            p.height = ChimneySmokeSettings.height;
            p.baseRadius = ChimneySmokeSettings.baseRadius;
            p.topRadius = ChimneySmokeSettings.topRadius;
            p.heightExtra = ChimneySmokeSettings.heightExtra;
            p.baseRadiusExtra = ChimneySmokeSettings.baseRadiusExtra;
            p.topRadiusExtra = ChimneySmokeSettings.topRadiusExtra;
            p.softness = ChimneySmokeSettings.softness;
            p.density = ChimneySmokeSettings.density;
            p.plumeContrast = ChimneySmokeSettings.plumeContrast;
            p.pocketContrast = ChimneySmokeSettings.pocketContrast;
            p.topThinness = ChimneySmokeSettings.topThinness;
            p.detachAmount = ChimneySmokeSettings.detachAmount;
            p.cloudiness = ChimneySmokeSettings.cloudiness;
            p.riseSpeed = ChimneySmokeSettings.riseSpeed;
            p.flowSpeed = ChimneySmokeSettings.flowSpeed;
            p.windX = ChimneySmokeSettings.windX;
            p.windZ = ChimneySmokeSettings.windZ;
            p.swirl = ChimneySmokeSettings.swirl;
            p.noiseScale = ChimneySmokeSettings.noiseScale;
            p.colorR = ChimneySmokeSettings.colorR;
            p.colorG = ChimneySmokeSettings.colorG;
            p.colorB = ChimneySmokeSettings.colorB;
            p.brightness = ChimneySmokeSettings.brightness;
            p.nightBrightnessPercent = ChimneySmokeSettings.nightBrightnessPercent;
            return p;
        }

        /**
         * Starts from the global settings, so any missing key keeps the current setting, then
         * clamps each key that is present to its range. Null input yields the settings snapshot. A
         * value that getAsFloat cannot read throws a RuntimeException, which load catches.
         */
        public static SmokeProfile fromJson(JsonObject obj) {
            SmokeProfile p = fromSettings();
            if (obj == null) {
                return p;
            }
            // A stored height above 32 with no heightExtra key moves its overflow into
            // heightExtra, so effectiveHeight still gives the stored value. For example, height 50
            // becomes height 32 plus heightExtra 18.
            if (obj.has("height")) {
                float raw = obj.get("height").getAsFloat();
                p.height = clamp(raw, 0.75f, 32.0f);
                if (!obj.has("heightExtra") && raw > 32.0f) {
                    p.heightExtra = clamp(raw - 32.0f, 0.0f, 200.0f);
                }
            }
            if (obj.has("baseRadius")) {
                float raw = obj.get("baseRadius").getAsFloat();
                p.baseRadius = clamp(raw, 0.05f, 8.0f);
                if (!obj.has("baseRadiusExtra") && raw > 8.0f) {
                    p.baseRadiusExtra = clamp(raw - 8.0f, 0.0f, 200.0f);
                }
            }
            if (obj.has("topRadius")) {
                float raw = obj.get("topRadius").getAsFloat();
                p.topRadius = clamp(raw, 0.1f, 16.0f);
                if (!obj.has("topRadiusExtra") && raw > 16.0f) {
                    p.topRadiusExtra = clamp(raw - 16.0f, 0.0f, 200.0f);
                }
            }
            // Explicit Extra keys are read here. The split above runs only when these keys are
            // absent, so the two paths never both set the same field.
            if (obj.has("heightExtra")) {
                p.heightExtra = clamp(obj.get("heightExtra").getAsFloat(), 0.0f, 200.0f);
            }
            if (obj.has("baseRadiusExtra")) {
                p.baseRadiusExtra = clamp(obj.get("baseRadiusExtra").getAsFloat(), 0.0f, 200.0f);
            }
            if (obj.has("topRadiusExtra")) {
                p.topRadiusExtra = clamp(obj.get("topRadiusExtra").getAsFloat(), 0.0f, 200.0f);
            }
            if (obj.has("softness")) {
                p.softness = clamp(obj.get("softness").getAsFloat(), 0.0f, 1.0f);
            }
            if (obj.has("density")) {
                p.density = clamp(obj.get("density").getAsFloat(), 0.0f, 6.0f);
            }
            if (obj.has("plumeContrast")) {
                p.plumeContrast = clamp(obj.get("plumeContrast").getAsFloat(), 0.0f, 3.0f);
            }
            if (obj.has("pocketContrast")) {
                p.pocketContrast = clamp(obj.get("pocketContrast").getAsFloat(), 0.0f, 2.5f);
            }
            if (obj.has("topThinness")) {
                p.topThinness = clamp(obj.get("topThinness").getAsFloat(), 0.0f, 3.0f);
            }
            if (obj.has("detachAmount")) {
                p.detachAmount = clamp(obj.get("detachAmount").getAsFloat(), 0.0f, 3.0f);
            }
            if (obj.has("cloudiness")) {
                p.cloudiness = clamp(obj.get("cloudiness").getAsFloat(), 0.0f, 3.0f);
            }
            if (obj.has("riseSpeed")) {
                p.riseSpeed = clamp(obj.get("riseSpeed").getAsFloat(), 0.0f, 4.0f);
            }
            if (obj.has("flowSpeed")) {
                p.flowSpeed = clamp(obj.get("flowSpeed").getAsFloat(), 0.0f, 8.0f);
            } else {
                p.flowSpeed = ChimneySmokeSettings.flowSpeed;
            }
            if (obj.has("windX")) {
                p.windX = clamp(obj.get("windX").getAsFloat(), -2.0f, 2.0f);
            }
            if (obj.has("windZ")) {
                p.windZ = clamp(obj.get("windZ").getAsFloat(), -2.0f, 2.0f);
            }
            if (obj.has("swirl")) {
                p.swirl = clamp(obj.get("swirl").getAsFloat(), 0.0f, 2.0f);
            }
            if (obj.has("noiseScale")) {
                p.noiseScale = clamp(obj.get("noiseScale").getAsFloat(), 0.1f, 3.0f);
            }
            if (obj.has("colorR")) {
                p.colorR = clamp(obj.get("colorR").getAsFloat(), 0.0f, 1.0f);
            }
            if (obj.has("colorG")) {
                p.colorG = clamp(obj.get("colorG").getAsFloat(), 0.0f, 1.0f);
            }
            if (obj.has("colorB")) {
                p.colorB = clamp(obj.get("colorB").getAsFloat(), 0.0f, 1.0f);
            }
            if (obj.has("brightness")) {
                p.brightness = clamp(obj.get("brightness").getAsFloat(), 0.0f, 4.0f);
            }
            // nightBrightnessPercent takes precedence. darkBrightness is read as a 0..1 fraction;
            // for example 0.35 gives 35 percent.
            if (obj.has("nightBrightnessPercent")) {
                p.nightBrightnessPercent = clamp(obj.get("nightBrightnessPercent").getAsFloat(), 0.0f, 100.0f);
            } else if (obj.has("darkBrightness")) {
                p.nightBrightnessPercent = clamp(obj.get("darkBrightness").getAsFloat() * 100.0f, 0.0f, 100.0f);
            }
            return p;
        }

        /**
         * Upper limit 232 is the base cap 32 plus the Extra cap 200. For example, height 32 and
         * heightExtra 18 give 50.
         */
        public float effectiveHeight() {
            return clamp(height + heightExtra, 0.75f, 232.0f);
        }

        /**
         * Upper limit 208 is the base cap 8 plus the Extra cap 200.
         */
        public float effectiveBaseRadius() {
            return clamp(baseRadius + baseRadiusExtra, 0.05f, 208.0f);
        }

        /**
         * Upper limit 216 is the base cap 16 plus the Extra cap 200.
         */
        public float effectiveTopRadius() {
            return clamp(topRadius + topRadiusExtra, 0.1f, 216.0f);
        }

        /**
         * Math.min and Math.max pass NaN through, so a NaN input comes back as NaN rather than
         * clamped.
         */
        private static float clamp(float value, float min, float max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    /**
     * One smoke source: its id, dimension key, position, seed and profile, plus owner, editor and
     * public data that only the longer constructor fills. Emitters built with id -1 by add or
     * preview are returned to the caller and never put in the list by this class.
     */
    public static final class Emitter {
        private final long id;
        private final String dimension;
        private double x;
        private double y;
        private double z;
        /**
         * setPos recomputes it from the new position. load uses a stored seed when the file has
         * one.
         */
        private float seed;
        /**
         * Final and never null. Changes are made inside the profile object, for example with
         * copyFrom.
         */
        private final SmokeProfile profile;
        /**
         * True for the id -1 emitters that preview builds, and that add builds when it does not
         * store the emitter locally.
         */
        private final boolean transientPreview;

        private final String ownerUuid;
        private String customName;
        private final boolean publicEditable;
        private final Set<String> editors;

        /**
         * Short form for transient emitters: no owner, an empty name, not public and no editors. A
         * null profile is replaced by a snapshot of the settings.
         */
        public Emitter(long id, String dimension, double x, double y, double z, float seed, SmokeProfile profile, boolean transientPreview) {
            this.id = id;
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.seed = seed;
            this.profile = profile == null ? SmokeProfile.fromSettings() : profile;
            this.transientPreview = transientPreview;
            this.ownerUuid = "";
            this.customName = "";
            this.publicEditable = false;
            this.editors = Set.of();
        }

        /**
         * Full form. The name is trimmed and cut to 48 characters, and a null owner is stored as
         * empty. The editor set is copied with Set.copyOf, which rejects null elements with a
         * NullPointerException.
         */
        public Emitter(long id, String dimension, double x, double y, double z, float seed, SmokeProfile profile, boolean transientPreview, String ownerUuid, String customName, boolean publicEditable, Set<String> editors) {
            this.id = id;
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.seed = seed;
            this.profile = profile == null ? SmokeProfile.fromSettings() : profile;
            this.transientPreview = transientPreview;
            this.ownerUuid = ownerUuid == null ? "" : ownerUuid;
            this.customName = sanitizeName(customName);
            this.publicEditable = publicEditable;
            this.editors = editors == null ? Set.of() : Set.copyOf(editors);
        }

        public long id() { return id; }
        public String dimension() { return dimension; }
        public double x() { return x; }
        public double y() { return y; }
        public double z() { return z; }
        public float seed() { return seed; }
        public SmokeProfile profile() { return profile; }
        public boolean transientPreview() { return transientPreview; }
        public String ownerUuid() { return ownerUuid; }
        public String customName() { return customName; }
        /**
         * Only sanitizes the name and does not check that it is unique. rename and load choose a
         * free default name when the cleaned result is blank.
         */
        public void setCustomName(String customName) { this.customName = sanitizeName(customName); }
        public boolean publicEditable() { return publicEditable; }
        public Set<String> editors() { return editors; }

        /**
         * Builds a new class_243 from the stored coordinates on each call.
         */
        public class_243 pos() {
            return new class_243(x, y, z);
        }

        /**
         * Copies field_1352, field_1351 and field_1350 into x, y and z, the same order the
         * constructors use, then reseeds. It does not save.
         */
        public void setPos(class_243 pos) {
            this.x = pos.field_1352;
            this.y = pos.field_1351;
            this.z = pos.field_1350;
            this.seed = seedFor(pos, dimension);
        }
    }

    /**
     * Pretty printing writes the saved file across several lines.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * One file in the Fabric config directory for all emitters. Entries are told apart by their
     * dimension key.
     */
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("sintel-emitters.json");
    /**
     * Kept in insertion order. displayName numbers unnamed emitters by this order, so reordering
     * the list changes their labels.
     */
    private static final ArrayList<Emitter> EMITTERS = new ArrayList<>();
    /**
     * Set before the file is read, so a failed load is not retried on every access. Only
     * setServerControlled(false) clears it.
     */
    private static boolean loaded = false;
    private static boolean serverControlled = false;
    /**
     * Supplies ids to file entries that lack one. load resets it to 1 and raises it past each id
     * it reads.
     */
    private static long nextId = 1L;

    private ChimneySmokeEmitters() {
    }

    public static boolean isServerControlled() {
        return serverControlled;
    }

    /**
     * Turning server control off drops the server's emitters and clears loaded, so the next access
     * reads the local file again. Turning it on leaves the list as it is.
     */
    public static void setServerControlled(boolean value) {
        serverControlled = value;
        if (!value) {
            loaded = false;
            EMITTERS.clear();
        }
    }

    /**
     * Marks the list as loaded so that ensureLoaded will not replace the server list with the
     * file. addAll copies the references, so later changes to the caller's list do not affect this
     * one.
     */
    public static void replaceFromServer(List<Emitter> emitters) {
        loaded = true;
        serverControlled = true;
        EMITTERS.clear();
        EMITTERS.addAll(emitters);
    }

    /**
     * Replaces by id. The old entry is removed first, so the new one moves to the end of the list,
     * which shifts the numbers displayName gives to unnamed emitters.
     */
    public static void upsertFromServer(Emitter emitter) {
        loaded = true;
        serverControlled = true;
        removeFromServer(emitter.id());
        EMITTERS.add(emitter);
    }

    /**
     * Removes every entry with this id and does not save. An id that is not present is ignored.
     */
    public static void removeFromServer(long id) {
        EMITTERS.removeIf(e -> e.id == id);
    }

    /**
     * Loads at most once until loaded is cleared. Most of the public methods below call this
     * first.
     */
    public static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    /**
     * Returns an immutable snapshot, so callers can iterate over it while emitters are added or
     * removed.
     */
    public static List<Emitter> all() {
        ensureLoaded();
        return List.copyOf(EMITTERS);
    }

    /**
     * Keeps emitters in the current dimension whose method_1025 to the camera is within
     * maxDistance squared, sorts them by that value in ascending order, then keeps the first
     * maxCount. A maxCount of 0 or below means no limit. For example, 10 candidates with maxCount
     * 4 give the first 4 after sorting.
     */
    public static List<Emitter> visibleForCurrentWorld(class_243 cameraPos, double maxDistance, int maxCount) {
        ensureLoaded();
        String dimension = MathiasFabricClient.currentDimensionKey();
        double maxDistSq = maxDistance * maxDistance;
        List<Emitter> candidates = EMITTERS.stream()
                .filter(e -> e.dimension.equals(dimension))
                .filter(e -> e.pos().method_1025(cameraPos) <= maxDistSq)
                .sorted(Comparator.comparingDouble(e -> e.pos().method_1025(cameraPos)))
                .toList();
        if (maxCount > 0 && candidates.size() > maxCount) {
            return candidates.subList(0, maxCount);
        }
        return candidates;
    }

    /**
     * Uses ChimneySmokeBuilder.placementProfile() as the profile.
     */
    public static Emitter add(class_243 pos) {
        return add(pos, ChimneySmokeBuilder.placementProfile());
    }

    /**
     * When the server controls the list, a server is available or a world is loaded, returns an
     * unstored transient emitter with id -1. Otherwise it allocates an id, picks a free default
     * name, appends the emitter and saves. The profile is copied, so later edits to the argument
     * do not change the emitter.
     */
    public static Emitter add(class_243 pos, SmokeProfile profile) {
        ensureLoaded();
        String dimension = MathiasFabricClient.currentDimensionKey();
        var client = class_310.method_1551();
        if (serverControlled || ServerBuilderClientNetworking.serverAvailable() || (client != null && client.field_1687 != null)) {
            return new Emitter(-1L, dimension, pos.field_1352, pos.field_1351, pos.field_1350, seedFor(pos, dimension), profile == null ? SmokeProfile.fromSettings() : profile.copy(), true);
        }
        long id = allocateId();
        String name = nextAvailableDefaultName(dimension, -1L);
        Emitter emitter = new Emitter(id, dimension, pos.field_1352, pos.field_1351, pos.field_1350, seedFor(pos, dimension), profile == null ? SmokeProfile.fromSettings() : profile.copy(), false, "", name, false, Set.of());
        EMITTERS.add(emitter);
        save();
        return emitter;
    }

    /**
     * Returns the smallest positive id not in use, scanning up from 1, so ids freed by removal are
     * reused. For example, with ids 1, 2 and 4 in use it returns 3.
     */
    private static long allocateId() {
        long id = 1L;
        while (true) {
            final long candidate = id;
            boolean used = EMITTERS.stream().anyMatch(e -> e.id == candidate);
            if (!used) {
                return id;
            }
            id++;
        }
    }

    /**
     * Neither reads nor changes the list and does not trigger a load. The ghost copy leaves the
     * source profile unchanged.
     */
    public static Emitter preview(class_243 pos, SmokeProfile profile) {
        String dimension = MathiasFabricClient.currentDimensionKey();
        return new Emitter(-1L, dimension, pos.field_1352, pos.field_1351, pos.field_1350, seedFor(pos, dimension), profile == null ? SmokeProfile.fromSettings().ghostCopy() : profile.ghostCopy(), true);
    }

    /**
     * Linear scan that returns the first emitter with this id, or null.
     */
    public static Emitter byId(long id) {
        ensureLoaded();
        for (Emitter emitter : EMITTERS) {
            if (emitter.id == id) {
                return emitter;
            }
        }
        return null;
    }

    /**
     * Uses the custom name when it is not blank. Otherwise it numbers the emitter by its position
     * among the current dimension's emitters in list order; the third one in that dimension gives
     * Emitter 3. If no emitter with its id is found there, the result is plain Emitter.
     */
    public static String displayName(Emitter emitter) {
        if (emitter == null) {
            return "none";
        }
        ensureLoaded();
        if (emitter.customName != null && !emitter.customName.isBlank()) {
            return emitter.customName;
        }
        String dimension = MathiasFabricClient.currentDimensionKey();
        int index = 1;
        for (Emitter current : EMITTERS) {
            if (!current.dimension.equals(dimension)) {
                continue;
            }
            if (current.id == emitter.id) {
                return "Emitter " + index;
            }
            index++;
        }
        return "Emitter";
    }

    /**
     * Uses the same dimension and range filter as visibleForCurrentWorld. Returns the emitter with
     * the smallest method_1025 value, or null when none is in range.
     */
    public static Emitter nearest(class_243 pos, double maxDistance) {
        ensureLoaded();
        String dimension = MathiasFabricClient.currentDimensionKey();
        double maxDistSq = maxDistance * maxDistance;
        return EMITTERS.stream()
                .filter(e -> e.dimension.equals(dimension))
                .filter(e -> e.pos().method_1025(pos) <= maxDistSq)
                .min(Comparator.comparingDouble(e -> e.pos().method_1025(pos)))
                .orElse(null);
    }

    /**
     * Removal goes by id through remove, so it also saves when the list is local. Returns the
     * removed emitter, or null.
     */
    public static Emitter removeNearest(class_243 pos, double maxDistance) {
        Emitter nearest = nearest(pos, maxDistance);
        if (nearest != null) {
            remove(nearest.id);
        }
        return nearest;
    }

    /**
     * Saves only when something was removed and the list is not server-controlled. save itself
     * also returns early until the list has been loaded.
     */
    public static boolean remove(long id) {
        ensureLoaded();
        boolean removed = EMITTERS.removeIf(e -> e.id == id);
        if (removed && !serverControlled) {
            save();
        }
        return removed;
    }


    /**
     * A name that is blank after trimming resets the emitter to the lowest free Emitter N in its
     * dimension, ignoring its own current name. So an emitter called Emitter 2 keeps that name
     * when Emitter 1 is taken by another emitter.
     */
    public static boolean rename(long id, String name) {
        ensureLoaded();
        Emitter emitter = byId(id);
        if (emitter == null) {
            return false;
        }
        String cleaned = sanitizeName(name);
        emitter.setCustomName(cleaned.isBlank() ? nextAvailableDefaultName(emitter.dimension, emitter.id) : cleaned);
        if (!serverControlled) {
            save();
        }
        return true;
    }

    /**
     * Under server control, or when a server is available, sends ChimneySmokeBuilder's selected
     * emitter to the server instead of saving. With a world loaded and no server it does nothing.
     * Otherwise it writes the file.
     */
    public static void markChanged() {
        var client = class_310.method_1551();
        if (serverControlled || ServerBuilderClientNetworking.serverAvailable()) {
            ServerBuilderClientNetworking.requestUpdateSmoke(ChimneySmokeBuilder.selectedEmitter());
            return;
        }
        if (client != null && client.field_1687 != null) {
            return;
        }
        save();
    }

    /**
     * Counts removals as the drop in list size. Saves only when some were removed, the list is
     * local and no world is loaded.
     */
    public static int clearCurrentDimension() {
        ensureLoaded();
        String dimension = MathiasFabricClient.currentDimensionKey();
        int before = EMITTERS.size();
        EMITTERS.removeIf(e -> e.dimension.equals(dimension));
        int removed = before - EMITTERS.size();
        if (removed > 0 && !serverControlled && class_310.method_1551().field_1687 == null) {
            save();
        }
        return removed;
    }

    public static int countCurrentDimension() {
        ensureLoaded();
        String dimension = MathiasFabricClient.currentDimensionKey();
        int count = 0;
        for (Emitter emitter : EMITTERS) {
            if (emitter.dimension.equals(dimension)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sets loaded and empties the list before any early return. Under server control, or with a
     * world loaded, the list stays empty until server data arrives or load runs again.
     */
    public static void load() {
        loaded = true;
        EMITTERS.clear();
        nextId = 1L;
        if (serverControlled) {
            return;
        }

        // The local file is not read while a world is loaded.
        var client = class_310.method_1551();
        if (client != null && client.field_1687 != null) {
            return;
        }

        if (!Files.exists(PATH)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(PATH)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            // A file with no emitters key leaves the list empty.
            if (root == null || !root.has("emitters")) {
                return;
            }
            JsonArray emitters = root.getAsJsonArray("emitters");
            for (int i = 0; i < emitters.size(); i++) {
                JsonObject obj = emitters.get(i).getAsJsonObject();
                // Missing fields get defaults: an id from nextId, the overworld key, zero
                // coordinates and a seed computed from the position.
                long id = obj.has("id") ? obj.get("id").getAsLong() : nextId++;
                String dimension = obj.has("dimension") ? obj.get("dimension").getAsString() : "minecraft:overworld";
                double x = obj.has("x") ? obj.get("x").getAsDouble() : 0.0;
                double y = obj.has("y") ? obj.get("y").getAsDouble() : 0.0;
                double z = obj.has("z") ? obj.get("z").getAsDouble() : 0.0;
                float seed = obj.has("seed") ? obj.get("seed").getAsFloat() : seedFor(new class_243(x, y, z), dimension);
                // A profile that is absent or not a JSON object falls back to the current
                // settings.
                SmokeProfile profile = obj.has("profile") && obj.get("profile").isJsonObject()
                        ? SmokeProfile.fromJson(obj.getAsJsonObject("profile"))
                        : SmokeProfile.fromSettings();
                String customName = "";
                // name is read first; customName is accepted as another key for the same value.
                if (obj.has("name")) {
                    customName = obj.get("name").getAsString();
                } else if (obj.has("customName")) {
                    customName = obj.get("customName").getAsString();
                }
                // Entries read from the file are local: no owner, not public, no editors and not
                // transient.
                Emitter emitter = new Emitter(id, dimension, x, y, z, seed, profile, false, "", customName, false, Set.of());
                EMITTERS.add(emitter);
                // Keeps nextId above every id read so far. For example, an entry with id 5
                // followed by one with no id gives ids 5 and 6.
                nextId = Math.max(nextId, id + 1L);
            }
            // Runs as a second pass, after every entry is in the list, so each generated name is
            // checked against all loaded names. The file is rewritten only if some name was filled
            // in.
            boolean namedAny = false;
            for (Emitter emitter : EMITTERS) {
                if (emitter.customName == null || emitter.customName.isBlank()) {
                    emitter.setCustomName(nextAvailableDefaultName(emitter.dimension, emitter.id));
                    namedAny = true;
                }
            }
            if (namedAny) {
                save();
            }
        } catch (IOException | RuntimeException e) {
            MathiasFabricClient.LOGGER.warn("Failed to load chimney emitters", e);
        }
    }

    /**
     * Does nothing before the first load, so the empty unloaded list is not written over the file.
     * Also does nothing under server control.
     */
    public static void save() {
        if (!loaded || serverControlled) {
            return;
        }
        JsonObject root = new JsonObject();
        JsonArray array = new JsonArray();
        for (Emitter emitter : EMITTERS) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", emitter.id);
            obj.addProperty("dimension", emitter.dimension);
            obj.addProperty("x", emitter.x);
            obj.addProperty("y", emitter.y);
            obj.addProperty("z", emitter.z);
            obj.addProperty("seed", emitter.seed);
            obj.addProperty("name", emitter.customName == null ? "" : emitter.customName);
            obj.add("profile", emitter.profile.toJson());
            array.add(obj);
        }
        root.add("emitters", array);
        // Written as the highest id plus 1, or 1 when the list is empty.
        root.addProperty("nextId", Math.max(1L, EMITTERS.stream().mapToLong(e -> e.id).max().orElse(0L) + 1L));
        try {
            // Creates the config directory if needed. The writer truncates the file, so the whole
            // file is rewritten each time.
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException e) {
            MathiasFabricClient.LOGGER.warn("Failed to save chimney emitters", e);
        }
    }

    /**
     * Tries Emitter 1, Emitter 2 and so on until no emitter in the dimension, other than ignoreId,
     * holds that name, comparing case-insensitively and after trimming. Names in other dimensions
     * do not block a candidate. For example, with emitter 1 and Emitter 3 taken it returns Emitter
     * 2.
     */
    private static String nextAvailableDefaultName(String dimension, long ignoreId) {
        int index = 1;
        while (true) {
            String candidate = "Emitter " + index;
            boolean used = EMITTERS.stream()
                    .filter(e -> e.id != ignoreId)
                    .filter(e -> e.dimension.equals(dimension))
                    .anyMatch(e -> candidate.equalsIgnoreCase(e.customName == null ? "" : e.customName.trim()));
            if (!used) {
                return candidate;
            }
            index++;
        }
    }

    /**
     * Trims the value, then keeps at most the first 48 characters; null becomes empty. For
     * example, a 60-letter name keeps its first 48 letters.
     */
    private static String sanitizeName(String value) {
        String cleaned = value == null ? "" : value.trim();
        if (cleaned.length() > 48) {
            cleaned = cleaned.substring(0, 48);
        }
        return cleaned;
    }

    private static float seedFor(class_243 pos, String dimension) {
        // Folds in each coordinate's raw double bits and then the dimension's hashCode, each by
        // xor followed by multiply. The same inputs always give the same seed, and 0.0 and -0.0
        // hash differently because their bits differ.
        long bits = 1469598103934665603L;
        bits = (bits ^ Double.doubleToLongBits(pos.field_1352)) * 1099511628211L;
        bits = (bits ^ Double.doubleToLongBits(pos.field_1351)) * 1099511628211L;
        bits = (bits ^ Double.doubleToLongBits(pos.field_1350)) * 1099511628211L;
        bits = (bits ^ dimension.hashCode()) * 1099511628211L;
        // Keeps bits 40 to 63, which every input reaches, and divides by 2^24 - 1, so the seed lies
        // in 0.0..1.0 inclusive; a masked value of 0xFFFFFF gives exactly 1.0 and 0 gives 0.0.
        return ((bits >>> 40) & 0x00FFFFFFL) / 16777215.0f;
    }
}
