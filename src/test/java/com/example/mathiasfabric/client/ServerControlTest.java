/*
 * Walks an op through the Server Control screen opened with O. Granting a name that is not online
 * makes a pending entry, which Revoke removes. Granting an online player by a lowercase spelling
 * allows that player's UUID at once and tells them in chat. The test then selects a Nether emitter
 * added straight into the server state, checks its owner line, teleports to it and deletes it,
 * with an extra emitter added before Refresh to show that a sync keeps the selection on the same
 * emitter.
 */
package com.example.mathiasfabric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mathiasfabric.server.ServerBuilderState;

import java.nio.file.Path;

import host.Launcher;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 17: builders granted and revoked, emitters teleported to and deleted from Server Control. */
class ServerControlTest {
    @TempDir
    Path dir;

    @Test
    void adminManagesBuildersAndEmitters() throws Exception {
        Launcher game = Console.game(dir);
        game.run("join Alex op");
        game.run("tick 3");
        ServerBuilderState state = ServerBuilderState.get(game.server());
        // Placed in the Nether as the place handler does for a builder standing there.
        state.add("smoke", "minecraft:the_nether", 20.5, 70, 4.5, game.server().method_3760().method_14566("Alex").method_5667(), "{}");
        game.run("key O");
        game.run("tick 3");
        Console.click(game, "Server Control");
        game.run("tick 2");

        Console.click(game, "Player name or UUID");
        game.run("type Steve");
        Console.click(game, "Grant");
        // A name that is not online can only be stored as pending.
        assertEquals("[overlay] Added pending builder Steve (pending). They will get access when that name joins.\n", game.run("tick 2"));
        assertTrue(state.hasPendingBuilder("Steve"));
        Console.click(game, "Steve (pending)");
        Console.click(game, "Revoke");
        assertEquals("[overlay] Removed Steve (pending).\n", game.run("tick 2"));
        assertFalse(state.hasPendingBuilder("Steve"));
        game.run("player Mia");
        game.run("tick");
        // Clicking the text Steve focuses the field that still holds it, and the five BACKSPACE
        // presses clear its five letters.
        Console.click(game, "Steve");
        for (int i = 0; i < 5; i++) game.run("key BACKSPACE");
        game.run("type mia");
        Console.click(game, "Grant");
        // The lowercase input must match the online player, whose own spelling appears in both
        // messages.
        assertEquals("[chat Mia] You can now use Sintel on this server.\n[overlay] Allowed Mia to use Sintel.\n", game.run("tick 2"));
        // Access is checked by UUID, not by the typed name.
        assertTrue(state.isAllowedBuilder(game.server().method_3760().method_14566("Mia").method_5667()));

        // The list label names the dimension without its namespace.
        Console.click(game, "Emitter 1 @ the_nether");
        assertTrue(game.run("screen").contains("Owner: Alex"));
        Console.click(game, "Teleport");
        assertEquals("[overlay] Teleported to Emitter 1.\n", game.run("tick 2"));
        class_310 client = class_310.method_1551();
        assertEquals("minecraft:the_nether", client.field_1687.method_27983().method_29177().toString());
        // The player must arrive one above the stored y: 70 + 1 gives 71.0.
        assertEquals(71.0, client.field_1724.method_19538().field_1351);

        // An emitter that sorts before the selected one arrives with a sync; the selection stays put.
        state.add("smoke", "minecraft:overworld", 0.5, 65, 5.5, client.field_1724.method_5667(), "{}");
        Console.click(game, "Refresh");
        game.run("tick 2");
        Console.click(game, "Delete");
        assertEquals("[overlay] Deleted server Emitter 1.\n", game.run("tick 2"));
        // Only the overworld emitter remains, so Delete removed the selected Nether emitter and
        // not whichever one now sorts first.
        assertEquals("minecraft:overworld", state.all().get(0).dimension);
        game.run("stop");
    }
}
