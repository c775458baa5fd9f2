/*
 * Checks placement end to end: one P press shows the Placement HUD, and the ghost preview follows
 * the aimed block. A right click stores the effect on the server with its owner, and the client
 * keeps a mirrored emitter under the same id. Two more P presses and a right click with nothing
 * aimed then delete it on both sides.
 */
package com.example.mathiasfabric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mathiasfabric.server.ServerBuilderEffect;
import com.example.mathiasfabric.server.ServerBuilderState;

import java.nio.file.Path;

import host.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 12, 13 and 15: the HUD, placing through the server, deleting the nearest emitter. */
class PlacementAndDeleteTest {
    @TempDir
    Path dir;

    @Test
    void placeShowsEverywhereThenDeleteRemovesIt() throws Exception {
        Launcher game = Console.game(dir);
        game.run("join Alex op");
        game.run("tick 3");
        game.run("key P");
        game.run("tick");
        game.run("aim 10 64 -3");
        // The preview sits at the block centre: block x 10 plus 0.5 gives 10.5.
        assertEquals(10.5, ChimneySmokeBuilder.previewEmitter().x());
        float ghostSeed = ChimneySmokeBuilder.previewEmitter().seed();
        game.run("aim 3 64 8");
        // A different aimed block must give the ghost a different seed.
        assertNotEquals(ghostSeed, ChimneySmokeBuilder.previewEmitter().seed());
        // The player aims back at 10 64 -3 so the click places there, which is why z is -3 + 0.5 =
        // -2.5 below.
        game.run("aim 10 64 -3");
        assertEquals("[hud]\n8 30 Sintel: Placement [builder]\n8 40 Right click: place ghost preview\n"
                + "8 50 Selected: none   Brush: defaults\n8 60 Placement mode: ghost preview visible. Right click to place.\n", game.run("hud"));

        game.run("rightclick");
        assertEquals("[overlay] Placed server Emitter 1.\n", game.run("tick 2"));
        ServerBuilderEffect placed = ServerBuilderState.get(game.server()).all().get(0);
        assertEquals(-2.5, placed.z);
        assertEquals("Alex", placed.ownerName);
        ChimneySmokeEmitters.Emitter mirrored = ChimneySmokeEmitters.byId(placed.id);
        // The mirror stands one above the aimed block: 64 + 1 gives 65.0.
        assertEquals(65.0, mirrored.y());
        // The mirrored profile carries the density setting in force when the emitter was placed.
        assertEquals(ChimneySmokeSettings.density, mirrored.profile().density);

        game.run("key P");
        game.run("key P");
        game.run("tick");
        // With nothing aimed, the player stands at z -6, 3.5 blocks from the emitter at z -2.5,
        // which the click must then delete.
        game.run("aim none");
        game.run("pos 10 64 -6");
        game.run("rightclick");
        assertEquals("[overlay] Deleted server Emitter 1.\n", game.run("tick 2"));
        assertTrue(ServerBuilderState.get(game.server()).all().isEmpty());
        // The client mirror must empty as well as the server list.
        assertEquals(0, ChimneySmokeEmitters.countCurrentDimension());
        game.run("stop");
    }
}
