/*
 * Works in two stages. The first is a once-per-tick retry loop that adds the live editor screen's
 * names to a list field found by reflection in one of two possible Blur config classes. The second
 * is a one-time reflective refresh, in case that editor is already open. Presence is checked only
 * once and cached. The applied flag ends all further work, whether Blur is absent, the exclusion
 * succeeded, or the retry cap was reached.
 */
package com.example.mathiasfabric.client;

import com.example.mathiasfabric.MathiasFabricClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Optional compatibility hook for the client-only Blur mod.
 *
 * <p>Registers {@link ChimneySmokeLiveEditorScreen} with Blur's screen exclusion list through
 * reflection. The integration is guarded with {@link FabricLoader#isModLoaded(String)} and
 * reflection, so clients without Blur load normally.
 */
public final class BlurCompat {
    private static final String BLUR_MOD_ID = "blur";
    private static final String[] BLUR_CONFIG_CLASSES = {
            "com.tterrag.blur.config.BlurConfig",
            "eu.midnightdust.blur.config.BlurConfig"
    };
    private static final String[] EXCLUSION_FIELDS = {
            "blurExclusions",
            "forceDisabledScreens"
    };
    /**
     * Both the fully qualified and the simple class name are added, and containsAll requires both
     * to be present.
     */
    private static final String[] SINTEL_LIVE_EDITOR_EXCLUSIONS = {
            "com.example.mathiasfabric.client.ChimneySmokeLiveEditorScreen",
            "ChimneySmokeLiveEditorScreen"
    };

    /**
     * checkedPresence guards the one-time isModLoaded lookup, and blurPresent caches its result.
     */
    private static boolean checkedPresence;
    private static boolean blurPresent;
    /**
     * Once set, clientTick returns immediately for the rest of the session.
     */
    private static boolean applied;
    /**
     * Counts clientTick calls that reached the cap check, across ticks.
     */
    private static int attempts;

    private BlurCompat() {
    }

    public static void clientTick() {
        if (applied) {
            return;
        }
        if (!isBlurPresent()) {
            // Without Blur, marking the work as applied keeps later ticks from doing anything.
            applied = true;
            return;
        }

        // Config classes may not be available during the very first client ticks even when Blur exists,
        // so keep attempting briefly.
        if (attempts++ > 240) {
            // The post-increment means applyExclusion runs for attempts 0 through 240, which is
            // 241 tries. On the next call attempts goes from 241 to 242, so the warning logs 242.
            MathiasFabricClient.LOGGER.warn("Sintel could not auto-disable Blur for its live editor after {} attempts.", attempts);
            applied = true;
            return;
        }

        // A false result leaves applied unset, so the exclusion is attempted again on the next
        // tick.
        if (applyExclusion()) {
            applied = true;
            refreshBlurIfLiveEditorOpen();
            MathiasFabricClient.LOGGER.info("Sintel live editor registered with Blur's screen exclusion list.");
        }
    }

    private static boolean isBlurPresent() {
        if (!checkedPresence) {
            checkedPresence = true;
            blurPresent = FabricLoader.getInstance().isModLoaded(BLUR_MOD_ID);
        }
        return blurPresent;
    }

    @SuppressWarnings("unchecked")
    private static boolean applyExclusion() {
        // Tries each config class in order and, inside each one, each public static field name.
        // The method returns at the first field whose value is a List, without looking at later
        // fields or classes; fields holding anything else are skipped. A missing class or field
        // moves on to the next candidate. Any other Throwable, such as add failing on an
        // unmodifiable list, is logged at debug level and returns false.
        for (String className : BLUR_CONFIG_CLASSES) {
            try {
                Class<?> configClass = Class.forName(className);
                for (String fieldName : EXCLUSION_FIELDS) {
                    try {
                        Field field = configClass.getField(fieldName);
                        Object value = field.get(null);
                        if (!(value instanceof List<?> list)) {
                            continue;
                        }

                        boolean changed = false;
                        for (String screenName : SINTEL_LIVE_EDITOR_EXCLUSIONS) {
                            if (!list.contains(screenName)) {
                                ((List<String>) list).add(screenName);
                                changed = true;
                            }
                        }
                        return changed || containsAll(list);
                    } catch (NoSuchFieldException ignored) {
                        // Try the next field or the next Blur config class.
                    }
                }
            } catch (ClassNotFoundException ignored) {
                // Try the next Blur config class.
            } catch (Throwable throwable) {
                MathiasFabricClient.LOGGER.debug("Failed while applying Blur compatibility hook", throwable);
                return false;
            }
        }
        return false;
    }

    /**
     * Acts only when ChimneySmokeLiveEditorScreen is the current screen. It then calls the static
     * onScreenChange(class_437) on com.tterrag.blur.Blur through reflection, and any failure is
     * swallowed.
     */
    private static void refreshBlurIfLiveEditorOpen() {
        try {
            class_437 screen = class_310.method_1551().field_1755;
            if (!(screen instanceof ChimneySmokeLiveEditorScreen)) {
                return;
            }

            Class<?> blurClass = Class.forName("com.tterrag.blur.Blur");
            Method onScreenChange = blurClass.getMethod("onScreenChange", class_437.class);
            onScreenChange.invoke(null, screen);
        } catch (Throwable ignored) {
            // Best-effort only; the config exclusion itself is enough for future opens.
        }
    }

    /**
     * Returns true only when every name in SINTEL_LIVE_EDITOR_EXCLUSIONS is in the list; an empty
     * list gives false.
     */
    private static boolean containsAll(List<?> list) {
        for (String screenName : SINTEL_LIVE_EDITOR_EXCLUSIONS) {
            if (!list.contains(screenName)) {
                return false;
            }
        }
        return true;
    }
}
