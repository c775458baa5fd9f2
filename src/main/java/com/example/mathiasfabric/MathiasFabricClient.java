/*
 * Client entry point: it loads smoke settings and emitters, registers client networking, and adds
 * world-render, HUD, use-block and use-item hooks. It also registers two key bindings (O opens
 * ChimneySmokeScreen, P cycles the builder mode) and two end-of-tick listeners. Right-clicks can
 * reach MathiasBuilderState.handleRightClick either through the use callbacks or through raw GLFW
 * polling in tickEditMarkerRightClick. The shared rightMouseWasDown flag keeps one physical press
 * from being handled by both paths.
 */
package com.example.mathiasfabric;

import com.example.mathiasfabric.client.BlurCompat;
import com.example.mathiasfabric.client.BuilderLiveEditState;
import com.example.mathiasfabric.client.ChimneySmokeBuilder;
import com.example.mathiasfabric.client.ChimneySmokeEmitters;
import com.example.mathiasfabric.client.ChimneySmokeScreen;
import com.example.mathiasfabric.client.ChimneySmokeSettings;
import com.example.mathiasfabric.client.MathiasBuilderState;
import com.example.mathiasfabric.client.ServerBuilderClientNetworking;
import com.example.mathiasfabric.client.SmokeEmitterEditOverlay;
import com.example.mathiasfabric.post.ChimneyPostProcessor;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MathiasFabricClient implements ClientModInitializer {
    public static final String MOD_ID = "mathiasfabric";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static class_304 chimneyUiKey;
    private static class_304 chimneyModeKey;
    /**
     * Holds the right button state from the last poll. The use callbacks also set it to true, so a
     * press they already handled shows up at the next poll as "still held" rather than as a new
     * press.
     */
    private static boolean rightMouseWasDown = false;

    @Override
    public void onInitializeClient() {
        ChimneySmokeSettings.load();
        ChimneySmokeEmitters.load();
        ServerBuilderClientNetworking.register();

        WorldRenderEvents.END.register(context -> {
            // The post-processor renders before the emitter edit overlay in the same END pass, so
            // the overlay is drawn over the smoke.
            ChimneyPostProcessor.render(context);
            SmokeEmitterEditOverlay.render(context);
        });
        HudRenderCallback.EVENT.register((context, tickDelta) -> MathiasBuilderState.renderHud(context));

        // Keep plain right-click available for the smoke placement builder, but do not swallow right-clicks
        // for other held items/actions.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // The click is claimed only when world.field_9236 holds and the builder accepts it. In
            // that case the callback returns field_5812; otherwise it returns field_5811.
            if (world.field_9236 && MathiasBuilderState.handleRightClick()) {
                rightMouseWasDown = true;
                return class_1269.field_5812;
            }
            return class_1269.field_5811;
        });
        UseItemCallback.EVENT.register((player, world, hand) -> {
            if (world.field_9236 && MathiasBuilderState.handleRightClick()) {
                rightMouseWasDown = true;
                // The item variant wraps the hand's stack, using method_22427 when the builder
                // took the click and method_22430 otherwise.
                return class_1271.method_22427(player.method_5998(hand));
            }
            return class_1271.method_22430(player.method_5998(hand));
        });

        chimneyUiKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.mathiasfabric.smoke_ui",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_O,
                "key.category.mathiasfabric"
        ));

        chimneyModeKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.mathiasfabric.smoke_cycle_mode",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_P,
                "key.category.mathiasfabric"
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            BuilderLiveEditState.tickFreeCameraReturn();
            ServerBuilderClientNetworking.clientTick();
            BlurCompat.clientTick();
            // The while loop calls method_1436 until it returns false. Presses that arrive while
            // client.field_1755 is non-null are drained without opening anything.
            while (chimneyUiKey.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new ChimneySmokeScreen(null));
                }
            }
            while (chimneyModeKey.method_1436()) {
                if (client.field_1755 == null) {
                    ChimneySmokeBuilder.cycleMode();
                }
            }

            // Runs after the key handling on every tick, so a mode change made by P in this same
            // tick already applies to the right-click check.
            tickEditMarkerRightClick(client);
        });

        // Clear transient live scene state when leaving a world so the next world starts clean.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // This check runs on every tick while field_1687 is null, so resetTransientWorldState
            // is called repeatedly, not once, outside a world.
            if (client.field_1687 == null) {
                ChimneyPostProcessor.resetTransientWorldState();
            }
        });

        LOGGER.info("Sintel client initialized.");
    }

    /**
     * Detects a rising edge of the right mouse button by polling GLFW. For polls of false, true,
     * true, only the second one counts as a press. Presses are ignored while a screen is open or
     * while there is no world or player. PLACE mode always forwards the press to the builder. EDIT
     * and DELETE forward it only when the overlay reports a hovered editable emitter, and every
     * other mode does nothing.
     */
    private static void tickEditMarkerRightClick(class_310 client) {
        long handle = client.method_22683().method_4490();
        boolean rightDown = GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
        boolean pressed = rightDown && !rightMouseWasDown;
        // The stored state is updated before the early returns, so a press blocked by an open
        // screen is not re-detected once the screen closes while the button is still held.
        rightMouseWasDown = rightDown;
        if (!pressed) {
            return;
        }
        if (client.field_1755 != null || client.field_1687 == null || client.field_1724 == null) {
            return;
        }

        ChimneySmokeBuilder.Mode mode = ChimneySmokeBuilder.mode();
        if (mode == ChimneySmokeBuilder.Mode.PLACE) {
            // Keep plain place-mode clicks flowing into MathiasBuilderState.
            MathiasBuilderState.handleRightClick();
            return;
        }

        if (mode != ChimneySmokeBuilder.Mode.EDIT && mode != ChimneySmokeBuilder.Mode.DELETE) {
            return;
        }
        if (!SmokeEmitterEditOverlay.hasHoveredEditableEmitter()) {
            return;
        }

        // Use the same state entrypoint as normal builders for a targeted existing emitter.
        MathiasBuilderState.handleRightClick();
    }

    /**
     * Falls back to "minecraft:overworld" when client.field_1687 is null. Otherwise it returns the
     * string form of method_27983().method_29177().
     */
    public static String currentDimensionKey() {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return "minecraft:overworld";
        }
        return client.field_1687.method_27983().method_29177().toString();
    }

}
