/*
 * Places an emitter at density 3.5 on x 0 and one at 0.5 on x 10, copies the first into the brush
 * from its editor and applies that to the second. It then checks that both the server's stored
 * profile JSON and the client's profile carry density 3.5.
 */
package com.example.mathiasfabric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mathiasfabric.server.ServerBuilderState;

import java.nio.file.Path;

import host.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16: the brush copies one emitter's settings and applies them to another. */
class BrushTest {
    @TempDir
    Path dir;

    @Test
    void copySelectedThenApplyToAnother() throws Exception {
        Launcher game = Console.game(dir);
        game.run("join Alex op");
        game.run("tick 3");
        ChimneySmokeSettings.setDensity(3.5);
        Console.place(game, "0 64 5");
        ChimneySmokeSettings.setDensity(0.5);
        Console.place(game, "10 64 5");
        // From off, the first P gives placement mode and the second the editing mode that select
        // relies on.
        game.run("key P");
        game.run("key P");
        game.run("tick");

        select(game, 0);
        game.run("key O");
        game.run("tick 3");
        Console.click(game, "Copy selected");
        assertTrue(ChimneySmokeBuilder.brushIsCustom());
        game.run("key ESCAPE");
        select(game, 10);
        game.run("key O");
        game.run("tick 3");
        Console.click(game, "Apply template");
        game.run("tick 2");

        // The id read here is the emitter on x 10, since it was the last one selected.
        long target = ChimneySmokeBuilder.selectedEmitterId();
        assertTrue(ServerBuilderState.get(game.server()).byId("smoke", target).profileJson.contains("\"density\":3.5"));
        assertEquals(3.5F, ChimneySmokeEmitters.byId(target).profile().density);
        game.run("stop");
    }

    /** Editing mode's right click selects the emitter and opens its editor, which is closed again. */
    private static void select(Launcher game, int x) {
        game.run("aim " + x + " 64 5");
        game.run("rightclick");
        game.run("tick");
        game.run("key ESCAPE");
    }
}
