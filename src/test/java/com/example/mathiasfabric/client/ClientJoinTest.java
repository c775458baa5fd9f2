/*
 * A player without builder rights joins, is refused placement mode and sees only the
 * rendering-only view. After being added as a builder by command, they see Server Control, get
 * placement mode, place and select emitter 1. Leaving then clears the server flags, mode and
 * selection.
 */
package com.example.mathiasfabric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import host.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 8, 10, 11 and 19: joining, the two Sintel screen views, refused modes, leaving. */
class ClientJoinTest {
    @TempDir
    Path dir;

    @Test
    void joinSyncsAccessDecidesTheViewAndLeaveResets() throws Exception {
        Launcher game = Console.game(dir);
        game.run("join Alex");
        game.run("tick 3");
        assertTrue(ServerBuilderClientNetworking.serverAvailable());
        assertTrue(ServerBuilderClientNetworking.permissionSyncReceived());
        assertTrue(ChimneySmokeEmitters.isServerControlled());

        game.run("key P");
        // tick returns the overlay text printed during that tick, so the refusal is matched
        // exactly.
        assertEquals("[overlay] You do not have Sintel builder access on this server.\n", game.run("tick"));
        assertEquals(ChimneySmokeBuilder.Mode.OFF, ChimneySmokeBuilder.mode());

        game.run("key O");
        game.run("tick");
        // One tick after opening, the screen still waits for the permission reply; two more ticks
        // let it arrive.
        assertTrue(game.run("screen").contains("Checking server permissions..."));
        game.run("tick 2");
        String view = game.run("screen");
        assertTrue(view.contains("Rendering only: no builder permissions"));
        assertFalse(view.contains("Server Control"));

        game.run("/sintel builders add Alex");
        game.run("tick 2");
        assertTrue(game.run("screen").contains("Server Control"));
        game.run("key ESCAPE");
        game.run("key P");
        game.run("tick");
        assertEquals(ChimneySmokeBuilder.Mode.PLACE, ChimneySmokeBuilder.mode());
        game.run("aim 0 64 5");
        game.run("rightclick");
        game.run("tick 2");
        // Selecting the just placed emitter gives leaving a selection to clear, checked by the -1
        // id below.
        ChimneySmokeBuilder.select(ChimneySmokeEmitters.byId(1L));

        game.run("leave");
        game.run("tick");
        assertFalse(ServerBuilderClientNetworking.serverAvailable());
        assertFalse(ServerBuilderClientNetworking.canBuild());
        assertFalse(ChimneySmokeEmitters.isServerControlled());
        assertEquals(ChimneySmokeBuilder.Mode.OFF, ChimneySmokeBuilder.mode());
        assertEquals(-1L, ChimneySmokeBuilder.selectedEmitterId());
        game.run("stop");
    }
}
