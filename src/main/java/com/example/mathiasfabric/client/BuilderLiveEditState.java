/*
 * Tracks whether the smoke free-camera mode is on, along with the last polled right-button state.
 * Each client tick, tickFreeCameraReturn looks for a fresh right-button press. If it finds one
 * while in free camera, in EDIT mode and with no screen open, it reopens
 * ChimneySmokeLiveEditorScreen. Leaving the world, or having no player, clears both flags.
 */
package com.example.mathiasfabric.client;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

public final class BuilderLiveEditState {
    private static boolean smokeFreeCamera = false;
    private static boolean rightMouseWasDown = false;

    private BuilderLiveEditState() {
    }

    public static boolean smokeFreeCamera() {
        return smokeFreeCamera;
    }

    public static boolean freeCameraActive() {
        return smokeFreeCamera;
    }

    public static void enterSmokeFreeCamera() {
        smokeFreeCamera = true;
        // Seeds the button state with its current value, so a right button still held when free
        // camera starts is not taken as a new click on the next tick.
        rightMouseWasDown = isRightMouseDown(class_310.method_1551());
    }

    public static void markSmokeEditorVisible() {
        smokeFreeCamera = false;
        rightMouseWasDown = false;
    }

    public static void clearSmoke() {
        smokeFreeCamera = false;
        rightMouseWasDown = false;
    }

    public static boolean handleRightClickToReopenEditor() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1755 != null) {
            return false;
        }
        if (smokeFreeCamera && ChimneySmokeBuilder.mode() == ChimneySmokeBuilder.Mode.EDIT) {
            smokeFreeCamera = false;
            rightMouseWasDown = false;
            // Opening the screen is deferred through client.execute rather than done inline. The
            // flags are cleared first, so the next tick does not trigger it again.
            client.execute(() -> client.method_1507(new ChimneySmokeLiveEditorScreen()));
            return true;
        }
        return false;
    }

    public static void tickFreeCameraReturn() {
        class_310 client = class_310.method_1551();
        // Without a world or player, both flags are cleared so free camera does not carry over
        // into the next world.
        if (client.field_1687 == null || client.field_1724 == null) {
            smokeFreeCamera = false;
            rightMouseWasDown = false;
            return;
        }

        boolean rightMouseDown = isRightMouseDown(client);
        if (smokeFreeCamera && ChimneySmokeBuilder.mode() == ChimneySmokeBuilder.Mode.EDIT && client.field_1755 == null && rightMouseDown && !rightMouseWasDown) {
            handleRightClickToReopenEditor();
        }
        // Updated on every tick, even when no reopen happens, so only an up-to-down transition
        // counts as a press.
        rightMouseWasDown = rightMouseDown;
    }

    private static boolean isRightMouseDown(class_310 client) {
        if (client.method_22683() == null) {
            return false;
        }
        return GLFW.glfwGetMouseButton(client.method_22683().method_4490(), GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
    }
}
