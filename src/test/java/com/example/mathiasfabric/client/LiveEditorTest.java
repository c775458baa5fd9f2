/*
 * An operator places an emitter, aims at its marker and opens the live editor by right click.
 * Dragging the density slider raises density above 3 on both client and server. Free camera closes
 * the screen and right click reopens it. After public editing is turned off, Bob, a builder who is
 * no editor, gets only a hint and the density stays unchanged.
 */
package com.example.mathiasfabric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mathiasfabric.server.ServerBuilderEffect;
import com.example.mathiasfabric.server.ServerBuilderState;

import java.nio.file.Path;

import host.Launcher;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 14: the live editor opens on a hovered marker, edits live, leaves for free camera and returns. */
class LiveEditorTest {
    @TempDir
    Path dir;

    @Test
    void editLiveThenLockAgainstOtherBuilders() throws Exception {
        Launcher game = Console.game(dir);
        game.run("join Alex op");
        game.run("tick 3");
        Console.place(game, "0 64 5");
        game.run("key P");
        game.run("key P");
        game.run("tick");
        // Eyes at 64 + 1.62 look at x 0.5, z 5.5, height 65.4, the centre above the block at 0 64
        // 5, so the marker is hovered.
        Console.face(game, 0.5, 64, 0.5, 0.5, 65.4, 5.5);
        assertTrue(SmokeEmitterEditOverlay.hasHoveredEditableEmitter());
        game.run("rightclick");
        game.run("tick");
        class_310 client = class_310.method_1551();
        assertInstanceOf(ChimneySmokeLiveEditorScreen.class, client.field_1755);

        // The slider is found by its label text and dragged 60 pixels right of its left edge,
        // which the next assertion expects to raise density above 3.
        for (String line : game.run("screen").split("\n")) {
            if (line.contains("Density: 1.48")) {
                String[] at = line.split(" ");
                game.run("drag " + at[0] + " " + at[1] + " " + (Integer.parseInt(at[0]) + 60) + " " + at[1]);
            }
        }
        game.run("tick 2");
        ServerBuilderEffect effect = ServerBuilderState.get(game.server()).all().get(0);
        float density = ChimneySmokeEmitters.byId(effect.id).profile().density;
        assertTrue(density > 3.0F, "density " + density);
        // The server's stored JSON holds the same float text as the client profile, so both sides
        // agree after the drag.
        assertTrue(effect.profileJson.contains("\"density\":" + density));

        // Free camera closes the screen and turns the free camera on; right click then opens the
        // editor again.
        Console.click(game, "Free camera");
        assertNull(client.field_1755);
        assertTrue(BuilderLiveEditState.smokeFreeCamera());
        game.run("rightclick");
        game.run("tick");
        assertInstanceOf(ChimneySmokeLiveEditorScreen.class, client.field_1755);

        Console.click(game, "Configuration");
        game.run("tick 2");
        // Public editing is switched off, so Bob, added below as a builder but never as an editor,
        // may not edit.
        Console.click(game, "Public editing: ON");
        game.run("tick 2");
        game.run("/sintel builders add Bob");
        game.run("leave");
        game.run("join Bob");
        game.run("tick 3");
        game.run("key P");
        game.run("key P");
        game.run("tick");
        Console.face(game, 0.5, 64, 0.5, 0.5, 65.4, 5.5);
        game.run("rightclick");
        game.run("tick");
        // The editor stays closed, a hint appears on the HUD, and density keeps the value Alex
        // set.
        assertNull(client.field_1755);
        assertTrue(game.run("hud").contains("Aim at an editable emitter marker to select it."));
        assertEquals(density, ChimneySmokeEmitters.byId(effect.id).profile().density);
        game.run("stop");
    }
}
