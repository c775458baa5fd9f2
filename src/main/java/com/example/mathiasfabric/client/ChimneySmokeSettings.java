/*
 * Holds the client's chimney smoke rendering settings as mutable static fields, loads them from a
 * JSON file in the Fabric config directory and writes them back after each change. load resets
 * every field to its default, then overlays each key found in the file, clamping numbers into
 * fixed ranges. It also keeps the four adaptive distance thresholds in ascending order and the
 * horizon blend end past its start. Each setter clamps its input, re-normalizes where needed and
 * calls save. Because save calls ensureLoaded, and a first load resets every field, callers should
 * load before assigning any field directly.
 */
package com.example.mathiasfabric.client;

import com.example.mathiasfabric.MathiasFabricClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Static-only holder, so every caller shares one set of values; the private constructor blocks
 * instances.
 */
public final class ChimneySmokeSettings {
    public static boolean enabled = true;

    /**
     * downsampleFor maps these to a divisor: FULL 1, HALF 2, QUARTER 4, EIGHTH 8, SIXTEENTH 16,
     * and ADAPTIVE also 4. Constants are stored by name() and read back with valueOf, so renaming
     * one makes saved files fall back to ADAPTIVE.
     */
    public enum ResolutionMode {
        ADAPTIVE,
        FULL,
        HALF,
        QUARTER,
        EIGHTH,
        SIXTEENTH
    }

    public static ResolutionMode resolutionMode = ResolutionMode.ADAPTIVE;
    public static boolean adaptiveDebugColors = false;
    public static boolean volumetricLighting = true;

    // Distance thresholds for the adaptive resolution steps, kept in ascending order.
    public static float adaptiveSixteenthDistance = 0.25F;
    public static float adaptiveEighthDistance = 6.0F;
    public static float adaptiveQuarterDistance = 35.0F;
    public static float adaptiveHalfDistance = 96.0F;

    /**
     * normalizeHorizonBlendDistances keeps both values in 0 to 256 with the end at least 1 above
     * the start.
     */
    public static float horizonBlendStart = 0.0F;
    public static float horizonBlendEnd = 100.0F;
    /**
     * Clamped to 0 to 5 on load, on save and in its setter.
     */
    public static float skyHoleFillStrength = 2.0F;

    /**
     * Clamped to 16 to 256 on load and in setMaxRaySteps; maxEmitters below is clamped to 0 to 32.
     */
    public static int maxRaySteps = 112;
    public static int maxEmitters = 8;
    public static float maxDistance = 72.0F;
    public static float height = 6.4F;
    public static float baseRadius = 0.34F;
    public static float topRadius = 2.1F;
    /**
     * Each Extra field is clamped to 0 to 200. load also fills it from a height or radius value
     * above that field's own maximum.
     */
    public static float heightExtra = 0.0F;
    public static float baseRadiusExtra = 0.0F;
    public static float topRadiusExtra = 0.0F;
    public static float softness = 0.86F;
    public static float density = 1.48F;
    public static float plumeContrast = 1.25F;
    public static float pocketContrast = 0.95F;
    public static float topThinness = 1.65F;
    public static float detachAmount = 1.15F;
    public static float cloudiness = 1.45F;
    public static float riseSpeed = 1.18F;
    public static float flowSpeed = 1.0F;
    public static float windX = 0.10F;
    public static float windZ = 0.03F;
    public static float swirl = 0.72F;
    public static float noiseScale = 0.88F;
    /**
     * Colour channels are each clamped to 0 to 1; brightness is clamped to 0 to 4.
     */
    public static float colorR = 0.56F;
    public static float colorG = 0.55F;
    public static float colorB = 0.52F;
    public static float brightness = 1.0F;
    // Percentage, 0 to 100.
    public static float nightBrightnessPercent = 55.0F;

    /**
     * Upper bound shared by all four adaptive thresholds through clampDistance.
     */
    private static final float ADAPTIVE_DISTANCE_MAX = 150.0F;
    private static final float HORIZON_BLEND_DISTANCE_MAX = 256.0F;
    /**
     * These defaults repeat the field initializers above, so a changed default has to be edited in
     * both places.
     */
    private static final float HORIZON_BLEND_START_DEFAULT = 0.0F;
    private static final float HORIZON_BLEND_END_DEFAULT = 100.0F;
    private static final float SKY_HOLE_FILL_STRENGTH_DEFAULT = 2.0F;
    private static final float ADAPTIVE_SIXTEENTH_DISTANCE_DEFAULT = 0.25F;
    private static final float ADAPTIVE_EIGHTH_DISTANCE_DEFAULT = 6.0F;
    private static final float ADAPTIVE_QUARTER_DISTANCE_DEFAULT = 35.0F;
    private static final float ADAPTIVE_HALF_DISTANCE_DEFAULT = 96.0F;

    /**
     * Pretty printing writes one key per line into the saved file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once, during class initialization, against the Fabric config directory.
     */
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("sintel-client.json");
    /**
     * Set by load before it reads anything, so ensureLoaded reads the file at most once even when
     * that read fails.
     */
    private static boolean loaded = false;

    private ChimneySmokeSettings() {
    }

    /**
     * Readers such as downsample and resolutionLabel call this first, so the first read of a
     * setting pulls in the file.
     */
    public static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    /**
     * Only assigns fields and never writes the file. The literals here must match the field
     * initializers, or a reset gives values that differ from a fresh start.
     */
    public static void resetDefaults() {
        enabled = true;
        resolutionMode = ResolutionMode.ADAPTIVE;
        adaptiveDebugColors = false;
        volumetricLighting = true;
        adaptiveSixteenthDistance = ADAPTIVE_SIXTEENTH_DISTANCE_DEFAULT;
        adaptiveEighthDistance = ADAPTIVE_EIGHTH_DISTANCE_DEFAULT;
        adaptiveQuarterDistance = ADAPTIVE_QUARTER_DISTANCE_DEFAULT;
        adaptiveHalfDistance = ADAPTIVE_HALF_DISTANCE_DEFAULT;
        horizonBlendStart = HORIZON_BLEND_START_DEFAULT;
        horizonBlendEnd = HORIZON_BLEND_END_DEFAULT;
        skyHoleFillStrength = SKY_HOLE_FILL_STRENGTH_DEFAULT;
        maxRaySteps = 112;
        maxEmitters = 8;
        maxDistance = 72.0F;
        height = 6.4F;
        baseRadius = 0.34F;
        topRadius = 2.1F;
        heightExtra = 0.0F;
        baseRadiusExtra = 0.0F;
        topRadiusExtra = 0.0F;
        softness = 0.86F;
        density = 1.48F;
        plumeContrast = 1.25F;
        pocketContrast = 0.95F;
        topThinness = 1.65F;
        detachAmount = 1.15F;
        cloudiness = 1.45F;
        riseSpeed = 1.18F;
        flowSpeed = 1.0F;
        windX = 0.10F;
        windZ = 0.03F;
        swirl = 0.72F;
        noiseScale = 0.88F;
        colorR = 0.56F;
        colorG = 0.55F;
        colorB = 0.52F;
        brightness = 1.0F;
        nightBrightnessPercent = 55.0F;
    }

    /**
     * Defaults come first, so any key missing from the file, or not reached before an exception,
     * keeps its default value.
     */
    public static void load() {
        loaded = true;
        resetDefaults();
        // With no file present, defaults stay in memory and nothing is written until the next
        // save.
        if (!Files.exists(PATH)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(PATH)) {
            JsonObject json = GSON.fromJson(reader, JsonObject.class);
            // Gson returns null for an empty file, which is treated like a missing one.
            if (json == null) {
                return;
            }

            if (json.has("enabled")) enabled = json.get("enabled").getAsBoolean();
            // A name that matches no constant resets the mode to ADAPTIVE. A non-string value
            // throws some other exception, which the outer catch handles.
            if (json.has("resolutionMode")) {
                try {
                    resolutionMode = ResolutionMode.valueOf(json.get("resolutionMode").getAsString());
                } catch (IllegalArgumentException ignored) {
                    resolutionMode = ResolutionMode.ADAPTIVE;
                }
            }
            if (json.has("adaptiveDebugColors")) adaptiveDebugColors = json.get("adaptiveDebugColors").getAsBoolean();
            if (json.has("volumetricLighting")) volumetricLighting = json.get("volumetricLighting").getAsBoolean();
            // Each threshold is only range-clamped here. Ordering waits until all four are read,
            // because a later key can move an earlier bound.
            if (json.has("adaptiveSixteenthDistance")) adaptiveSixteenthDistance = clampDistance(json.get("adaptiveSixteenthDistance").getAsFloat());
            if (json.has("adaptiveEighthDistance")) adaptiveEighthDistance = clampDistance(json.get("adaptiveEighthDistance").getAsFloat());
            if (json.has("adaptiveQuarterDistance")) adaptiveQuarterDistance = clampDistance(json.get("adaptiveQuarterDistance").getAsFloat());
            if (json.has("adaptiveHalfDistance")) adaptiveHalfDistance = clampDistance(json.get("adaptiveHalfDistance").getAsFloat());
            // For example, a file with eighth 40 and quarter 20 ends with quarter raised to 40,
            // and half raised to 40 only if it was lower.
            normalizeAdaptiveDistances();
            if (json.has("horizonBlendStart")) horizonBlendStart = clampHorizonBlendDistance(json.get("horizonBlendStart").getAsFloat());
            if (json.has("horizonBlendEnd")) horizonBlendEnd = clampHorizonBlendDistance(json.get("horizonBlendEnd").getAsFloat());
            // For example, a file with start 120 and end 100 ends with end 121.
            normalizeHorizonBlendDistances();
            if (json.has("skyHoleFillStrength")) skyHoleFillStrength = clampSkyHoleFillStrength(json.get("skyHoleFillStrength").getAsFloat());

            // getAsInt on a fractional number may truncate it before the clamp.
            if (json.has("maxRaySteps")) maxRaySteps = clamp(json.get("maxRaySteps").getAsInt(), 16, 256);
            if (json.has("maxEmitters")) maxEmitters = clamp(json.get("maxEmitters").getAsInt(), 0, 32);
            if (json.has("maxDistance")) maxDistance = clamp(json.get("maxDistance").getAsFloat(), 8.0F, 2048.0F);
            // Values above the slider range spill over into the matching "Extra" field unless it is stored.
            if (json.has("height")) { float raw = json.get("height").getAsFloat(); height = clamp(raw, 0.75F, 32.0F); if (!json.has("heightExtra") && raw > 32.0F) { heightExtra = clamp(raw - 32.0F, 0.0F, 200.0F); } }
            // For example, baseRadius 10 with no baseRadiusExtra key gives baseRadius 8 and
            // baseRadiusExtra 2. A value of 300 gives Extra 200 after its own clamp.
            if (json.has("baseRadius")) { float raw = json.get("baseRadius").getAsFloat(); baseRadius = clamp(raw, 0.05F, 8.0F); if (!json.has("baseRadiusExtra") && raw > 8.0F) { baseRadiusExtra = clamp(raw - 8.0F, 0.0F, 200.0F); } }
            if (json.has("topRadius")) { float raw = json.get("topRadius").getAsFloat(); topRadius = clamp(raw, 0.10F, 16.0F); if (!json.has("topRadiusExtra") && raw > 16.0F) { topRadiusExtra = clamp(raw - 16.0F, 0.0F, 200.0F); } }
            // The spill above only runs when the Extra key is absent, so a stored Extra value is
            // never mixed with a spilled one.
            if (json.has("heightExtra")) heightExtra = clamp(json.get("heightExtra").getAsFloat(), 0.0F, 200.0F);
            if (json.has("baseRadiusExtra")) baseRadiusExtra = clamp(json.get("baseRadiusExtra").getAsFloat(), 0.0F, 200.0F);
            if (json.has("topRadiusExtra")) topRadiusExtra = clamp(json.get("topRadiusExtra").getAsFloat(), 0.0F, 200.0F);
            if (json.has("softness")) softness = clamp(json.get("softness").getAsFloat(), 0.0F, 1.0F);
            if (json.has("density")) density = clamp(json.get("density").getAsFloat(), 0.0F, 6.0F);
            if (json.has("plumeContrast")) plumeContrast = clamp(json.get("plumeContrast").getAsFloat(), 0.0F, 3.0F);
            if (json.has("pocketContrast")) pocketContrast = clamp(json.get("pocketContrast").getAsFloat(), 0.0F, 2.5F);
            if (json.has("topThinness")) topThinness = clamp(json.get("topThinness").getAsFloat(), 0.0F, 3.0F);
            if (json.has("detachAmount")) detachAmount = clamp(json.get("detachAmount").getAsFloat(), 0.0F, 3.0F);
            if (json.has("cloudiness")) cloudiness = clamp(json.get("cloudiness").getAsFloat(), 0.0F, 3.0F);
            if (json.has("riseSpeed")) riseSpeed = clamp(json.get("riseSpeed").getAsFloat(), 0.0F, 4.0F);
            if (json.has("flowSpeed")) flowSpeed = clamp(json.get("flowSpeed").getAsFloat(), 0.0F, 8.0F);
            if (json.has("windX")) windX = clamp(json.get("windX").getAsFloat(), -2.0F, 2.0F);
            if (json.has("windZ")) windZ = clamp(json.get("windZ").getAsFloat(), -2.0F, 2.0F);
            if (json.has("swirl")) swirl = clamp(json.get("swirl").getAsFloat(), 0.0F, 2.0F);
            if (json.has("noiseScale")) noiseScale = clamp(json.get("noiseScale").getAsFloat(), 0.10F, 3.0F);
            if (json.has("colorR")) colorR = clamp(json.get("colorR").getAsFloat(), 0.0F, 1.0F);
            if (json.has("colorG")) colorG = clamp(json.get("colorG").getAsFloat(), 0.0F, 1.0F);
            if (json.has("colorB")) colorB = clamp(json.get("colorB").getAsFloat(), 0.0F, 1.0F);
            if (json.has("brightness")) brightness = clamp(json.get("brightness").getAsFloat(), 0.0F, 4.0F);
            // When nightBrightnessPercent is absent, a darkBrightness key is read as a fraction
            // and scaled, so 0.4 becomes 40 percent.
            if (json.has("nightBrightnessPercent")) nightBrightnessPercent = clamp(json.get("nightBrightnessPercent").getAsFloat(), 0.0F, 100.0F);
            else if (json.has("darkBrightness")) nightBrightnessPercent = clamp(json.get("darkBrightness").getAsFloat() * 100.0F, 0.0F, 100.0F);
        } catch (IOException | RuntimeException e) {
            // Malformed JSON or a value of the wrong type lands here too. Fields assigned before
            // the failure keep their file values, and the rest stay at their defaults.
            MathiasFabricClient.LOGGER.warn("Failed to load smoke settings", e);
        }
    }

    /**
     * If nothing has loaded yet, ensureLoaded replaces every field with defaults and file values
     * before they are written. The normalize and clamp steps then bring the in-memory values into
     * range, so the file always holds a consistent and complete set.
     */
    public static void save() {
        ensureLoaded();
        normalizeAdaptiveDistances();
        normalizeHorizonBlendDistances();
        skyHoleFillStrength = clampSkyHoleFillStrength(skyHoleFillStrength);

        // Every field is written on each save, so the file always has every key and load never
        // needs its spill or fallback branches for files written here.
        JsonObject json = new JsonObject();
        json.addProperty("enabled", enabled);
        json.addProperty("resolutionMode", resolutionMode.name());
        json.addProperty("adaptiveDebugColors", adaptiveDebugColors);
        json.addProperty("volumetricLighting", volumetricLighting);
        json.addProperty("adaptiveSixteenthDistance", adaptiveSixteenthDistance);
        json.addProperty("adaptiveEighthDistance", adaptiveEighthDistance);
        json.addProperty("adaptiveQuarterDistance", adaptiveQuarterDistance);
        json.addProperty("adaptiveHalfDistance", adaptiveHalfDistance);
        json.addProperty("horizonBlendStart", horizonBlendStart);
        json.addProperty("horizonBlendEnd", horizonBlendEnd);
        json.addProperty("skyHoleFillStrength", skyHoleFillStrength);

        json.addProperty("maxRaySteps", maxRaySteps);
        json.addProperty("maxEmitters", maxEmitters);
        json.addProperty("maxDistance", maxDistance);
        json.addProperty("height", height);
        json.addProperty("baseRadius", baseRadius);
        json.addProperty("topRadius", topRadius);
        json.addProperty("heightExtra", heightExtra);
        json.addProperty("baseRadiusExtra", baseRadiusExtra);
        json.addProperty("topRadiusExtra", topRadiusExtra);
        json.addProperty("softness", softness);
        json.addProperty("density", density);
        json.addProperty("plumeContrast", plumeContrast);
        json.addProperty("pocketContrast", pocketContrast);
        json.addProperty("topThinness", topThinness);
        json.addProperty("detachAmount", detachAmount);
        json.addProperty("cloudiness", cloudiness);
        json.addProperty("riseSpeed", riseSpeed);
        json.addProperty("flowSpeed", flowSpeed);
        json.addProperty("windX", windX);
        json.addProperty("windZ", windZ);
        json.addProperty("swirl", swirl);
        json.addProperty("noiseScale", noiseScale);
        json.addProperty("colorR", colorR);
        json.addProperty("colorG", colorG);
        json.addProperty("colorB", colorB);
        json.addProperty("brightness", brightness);
        json.addProperty("nightBrightnessPercent", nightBrightnessPercent);

        try {
            // Creates the config directory if it is missing, since newBufferedWriter does not
            // create parents. An IOException from either step is logged, and the in-memory values
            // stay as set.
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(json, writer);
            }
        } catch (IOException e) {
            MathiasFabricClient.LOGGER.warn("Failed to save smoke settings", e);
        }
    }

    /**
     * Divisor for the currently selected mode; see downsampleFor.
     */
    public static int downsample() {
        ensureLoaded();
        return downsampleFor(resolutionMode);
    }

    /**
     * A null mode is treated as ADAPTIVE, which shares QUARTER's divisor of 4.
     */
    public static int downsampleFor(ResolutionMode mode) {
        ResolutionMode safeMode = mode == null ? ResolutionMode.ADAPTIVE : mode;
        return switch (safeMode) {
            case FULL -> 1;
            case HALF -> 2;
            case EIGHTH -> 8;
            case SIXTEENTH -> 16;
            case QUARTER, ADAPTIVE -> 4;
        };
    }

    /**
     * Text label for the current mode, loading settings first if needed.
     */
    public static String resolutionLabel() {
        ensureLoaded();
        return labelFor(resolutionMode);
    }

    /**
     * Labels are fixed strings per constant; null falls back to the ADAPTIVE label.
     */
    public static String labelFor(ResolutionMode mode) {
        ResolutionMode safeMode = mode == null ? ResolutionMode.ADAPTIVE : mode;
        return switch (safeMode) {
            case ADAPTIVE -> "ADAPTIVE";
            case FULL -> "FULL";
            case HALF -> "1/2";
            case QUARTER -> "1/4";
            case EIGHTH -> "1/8";
            case SIXTEENTH -> "1/16";
        };
    }

    /**
     * The step scale is picked by the current divisor: HALF (2) gives 0.75, QUARTER and ADAPTIVE
     * (4) give 0.55, EIGHTH gives 0.62, SIXTEENTH gives 0.48 and FULL gives 1.
     */
    public static float stepScaleForDownsample() {
        int d = downsample();
        if (d >= 16) return 0.48F;
        if (d >= 8) return 0.62F;
        if (d >= 4) return 0.55F;
        if (d >= 2) return 0.75F;
        return 1.0F;
    }

    /**
     * Like every setter below, this writes the whole file immediately.
     */
    public static void setEnabled(boolean value) { enabled = value; save(); }

    /**
     * A null value is stored as ADAPTIVE, so resolutionMode never holds null.
     */
    public static void setResolutionMode(ResolutionMode value) { resolutionMode = value == null ? ResolutionMode.ADAPTIVE : value; save(); }
    /**
     * Copies 24 plume-shape and colour values through their setters, so each is clamped and the
     * file is saved once per value. Ray steps, emitter count, distance, resolution and toggles are
     * left unchanged. A null profile changes nothing.
     */
    public static void applyProfile(ChimneySmokeEmitters.SmokeProfile profile) {
        if (profile == null) return;
        setHeight(profile.height); setBaseRadius(profile.baseRadius); setTopRadius(profile.topRadius);
        setHeightExtra(profile.heightExtra); setBaseRadiusExtra(profile.baseRadiusExtra); setTopRadiusExtra(profile.topRadiusExtra);
        setSoftness(profile.softness); setDensity(profile.density); setPlumeContrast(profile.plumeContrast);
        setPocketContrast(profile.pocketContrast); setTopThinness(profile.topThinness); setDetachAmount(profile.detachAmount);
        setCloudiness(profile.cloudiness); setRiseSpeed(profile.riseSpeed); setFlowSpeed(profile.flowSpeed);
        setWindX(profile.windX); setWindZ(profile.windZ); setSwirl(profile.swirl);
        setNoiseScale(profile.noiseScale); setColorR(profile.colorR); setColorG(profile.colorG);
        setColorB(profile.colorB); setBrightness(profile.brightness); setNightBrightnessPercent(profile.nightBrightnessPercent);
    }

    public static void setAdaptiveDebugColors(boolean value) { adaptiveDebugColors = value; save(); }
    public static void setVolumetricLighting(boolean value) { volumetricLighting = value; save(); }

    /**
     * Normalizing after the assignment can move the other thresholds. For example, setting
     * sixteenth to 50 with defaults raises eighth and quarter to 50. Setting half to 10 while
     * quarter is 35 leaves half at 35.
     */
    public static void setAdaptiveSixteenthDistance(double value) {
        adaptiveSixteenthDistance = clampDistance((float)value);
        normalizeAdaptiveDistances();
        save();
    }
    public static void setAdaptiveEighthDistance(double value) {
        adaptiveEighthDistance = clampDistance((float)value);
        normalizeAdaptiveDistances();
        save();
    }
    public static void setAdaptiveQuarterDistance(double value) {
        adaptiveQuarterDistance = clampDistance((float)value);
        normalizeAdaptiveDistances();
        save();
    }
    public static void setAdaptiveHalfDistance(double value) {
        adaptiveHalfDistance = clampDistance((float)value);
        normalizeAdaptiveDistances();
        save();
    }

    /**
     * If the new start reaches the end, the end moves past it. For example, start 150 with end 100
     * gives end 151, and start 256 ends as start 255 and end 256.
     */
    public static void setHorizonBlendStart(double value) {
        horizonBlendStart = clampHorizonBlendDistance((float)value);
        normalizeHorizonBlendDistances();
        save();
    }

    /**
     * An end at or below the start is pushed to start + 1. For example, end 50 with start 80 gives
     * end 81.
     */
    public static void setHorizonBlendEnd(double value) {
        horizonBlendEnd = clampHorizonBlendDistance((float)value);
        normalizeHorizonBlendDistances();
        save();
    }

    /**
     * Clamped to 0 to 5 like the loaded value.
     */
    public static void setSkyHoleFillStrength(double value) {
        skyHoleFillStrength = clampSkyHoleFillStrength((float)value);
        save();
    }

    /**
     * Restores only the four thresholds. The defaults are already ascending, so the normalize call
     * leaves them as set.
     */
    public static void resetAdaptiveDefaults() {
        adaptiveSixteenthDistance = ADAPTIVE_SIXTEENTH_DISTANCE_DEFAULT;
        adaptiveEighthDistance = ADAPTIVE_EIGHTH_DISTANCE_DEFAULT;
        adaptiveQuarterDistance = ADAPTIVE_QUARTER_DISTANCE_DEFAULT;
        adaptiveHalfDistance = ADAPTIVE_HALF_DISTANCE_DEFAULT;
        normalizeAdaptiveDistances();
        save();
    }

    /**
     * Also restores skyHoleFillStrength along with both blend distances. The defaults already
     * satisfy the end-after-start rule, so no normalize call is needed.
     */
    public static void resetHorizonBlendDefaults() {
        horizonBlendStart = HORIZON_BLEND_START_DEFAULT;
        horizonBlendEnd = HORIZON_BLEND_END_DEFAULT;
        skyHoleFillStrength = SKY_HOLE_FILL_STRENGTH_DEFAULT;
        save();
    }
    /**
     * Rounds before clamping, so 15.6 becomes 16 and 300 becomes 256.
     */
    public static void setMaxRaySteps(double value){ maxRaySteps = clamp((int)Math.round(value), 16, 256); save(); }
    public static void setMaxEmitters(double value){ maxEmitters = clamp((int)Math.round(value), 0, 32); save(); }
    public static void setMaxDistance(double value){ maxDistance = clamp((float)value, 8.0F, 2048.0F); save(); }

    /**
     * Unlike load, these setters never spill into the Extra fields, so setHeight(40) stores 32 and
     * leaves heightExtra unchanged.
     */
    public static void setHeight(double value){ height = clamp((float)value, 0.75F, 32.0F); save(); }
    public static void setBaseRadius(double value){ baseRadius = clamp((float)value, 0.05F, 8.0F); save(); }
    public static void setTopRadius(double value){ topRadius = clamp((float)value, 0.10F, 16.0F); save(); }
    public static void setHeightExtra(double value){ heightExtra = clamp((float)value, 0.0F, 200.0F); save(); }
    public static void setBaseRadiusExtra(double value){ baseRadiusExtra = clamp((float)value, 0.0F, 200.0F); save(); }
    public static void setTopRadiusExtra(double value){ topRadiusExtra = clamp((float)value, 0.0F, 200.0F); save(); }

    public static void setSoftness(double value){ softness = clamp((float)value, 0.0F, 1.0F); save(); }
    public static void setDensity(double value){ density = clamp((float)value, 0.0F, 6.0F); save(); }
    public static void setPlumeContrast(double value){ plumeContrast = clamp((float)value, 0.0F, 3.0F); save(); }
    public static void setPocketContrast(double value){ pocketContrast = clamp((float)value, 0.0F, 2.5F); save(); }
    public static void setTopThinness(double value){ topThinness = clamp((float)value, 0.0F, 3.0F); save(); }
    public static void setDetachAmount(double value){ detachAmount = clamp((float)value, 0.0F, 3.0F); save(); }
    public static void setCloudiness(double value){ cloudiness = clamp((float)value, 0.0F, 3.0F); save(); }
    public static void setRiseSpeed(double value){ riseSpeed = clamp((float)value, 0.0F, 4.0F); save(); }
    public static void setFlowSpeed(double value){ flowSpeed = clamp((float)value, 0.0F, 8.0F); save(); }

    public static void setWindX(double value){ windX = clamp((float)value, -2.0F, 2.0F); save(); }
    public static void setWindZ(double value){ windZ = clamp((float)value, -2.0F, 2.0F); save(); }
    public static void setSwirl(double value){ swirl = clamp((float)value, 0.0F, 2.0F); save(); }
    public static void setNoiseScale(double value){ noiseScale = clamp((float)value, 0.10F, 3.0F); save(); }

    public static void setColorR(double value){ colorR = clamp((float)value, 0.0F, 1.0F); save(); }
    public static void setColorG(double value){ colorG = clamp((float)value, 0.0F, 1.0F); save(); }
    public static void setColorB(double value){ colorB = clamp((float)value, 0.0F, 1.0F); save(); }
    public static void setBrightness(double value){ brightness = clamp((float)value, 0.0F, 4.0F); save(); }
    public static void setNightBrightnessPercent(double value){ nightBrightnessPercent = clamp((float)value, 0.0F, 100.0F); save(); }

    /**
     * Each threshold is raised to at least the one before it, giving sixteenth <= eighth <=
     * quarter <= half, all within 0 to 150. Lower thresholds are never reduced to fit.
     */
    private static void normalizeAdaptiveDistances() {
        adaptiveSixteenthDistance = clampDistance(adaptiveSixteenthDistance);
        adaptiveEighthDistance = Math.max(adaptiveSixteenthDistance, clampDistance(adaptiveEighthDistance));
        adaptiveQuarterDistance = Math.max(adaptiveEighthDistance, clampDistance(adaptiveQuarterDistance));
        adaptiveHalfDistance = Math.max(adaptiveQuarterDistance, clampDistance(adaptiveHalfDistance));
    }

    // Keeps the blend end at least one block past the start, within the allowed range.
    private static void normalizeHorizonBlendDistances() {
        horizonBlendStart = clampHorizonBlendDistance(horizonBlendStart);
        horizonBlendEnd = Math.max(horizonBlendStart + 1.0F, clampHorizonBlendDistance(horizonBlendEnd));
        // Only possible when the start is within 1 of the maximum. The end is capped at 256 and
        // the start pulled down to keep the 1-block gap.
        if (horizonBlendEnd > HORIZON_BLEND_DISTANCE_MAX) {
            horizonBlendEnd = HORIZON_BLEND_DISTANCE_MAX;
            horizonBlendStart = Math.min(horizonBlendStart, horizonBlendEnd - 1.0F);
        }
    }

    /**
     * Range for the adaptive thresholds: 0 to ADAPTIVE_DISTANCE_MAX.
     */
    private static float clampDistance(float value) {
        return clamp(value, 0.0F, ADAPTIVE_DISTANCE_MAX);
    }

    /**
     * Range for both horizon blend distances: 0 to HORIZON_BLEND_DISTANCE_MAX.
     */
    private static float clampHorizonBlendDistance(float value) {
        return clamp(value, 0.0F, HORIZON_BLEND_DISTANCE_MAX);
    }

    private static float clampSkyHoleFillStrength(float value) {
        return clamp(value, 0.0F, 5.0F);
    }

    /**
     * Takes the lower of value and max, then the higher of that and min. Callers always pass min
     * below max.
     */
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
}
