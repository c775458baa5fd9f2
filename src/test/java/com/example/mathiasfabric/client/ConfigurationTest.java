/*
 * An operator places one emitter, opens its configuration from Server Control, renames it, adds
 * and removes a pending editor, clears editors and turns public editing off. Each step's overlay
 * message is checked after two ticks. Bob, then made a builder but no editor of it, is refused
 * when he tries to delete it, and the emitter remains.
 */
package com.example.mathiasfabric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mathiasfabric.server.ServerBuilderEffect;
import com.example.mathiasfabric.server.ServerBuilderState;

import java.nio.file.Path;

import host.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18: rename, editors and public editing, after which a builder who is no editor is refused. */
class ConfigurationTest {
    @TempDir
    Path dir;

    @Test
    void adminConfiguresAnEmitterThenItIsLocked() throws Exception {
        Launcher game = Console.game(dir);
        game.run("join Alex op");
        game.run("tick 3");
        Console.place(game, "0 64 5");
        game.run("key O");
        game.run("tick 3");
        Console.click(game, "Server Control");
        game.run("tick 2");
        Console.click(game, "Emitter 1 @ overworld");
        Console.click(game, "Configuration");
        game.run("tick 2");

        Console.click(game, "Emitter 1");
        // Deletes the nine characters of the default name before typing the new one.
        for (int i = 0; i < "Emitter 1".length(); i++) game.run("key BACKSPACE");
        game.run("type Chimney");
        Console.click(game, "Apply");
        assertEquals("[overlay] Smoke emitter renamed to 'Chimney'.\n", game.run("tick 2"));

        Console.click(game, "Player name or UUID");
        game.run("type Bob");
        Console.click(game, "Add editor");
        assertEquals("[overlay] Added pending editor Bob (pending). They will be linked when that name joins.\n", game.run("tick 2"));
        ServerBuilderEffect effect = ServerBuilderState.get(game.server()).all().get(0);
        // The pending editor is keyed by the lower-case name, so Bob is stored as bob.
        assertTrue(effect.pendingEditorNames.containsKey("bob"));
        Console.click(game, "Remove selected");
        assertEquals("[overlay] Removed pending editor Bob (pending) from smoke emitter.\n", game.run("tick 2"));
        Console.click(game, "Add editor");
        Console.click(game, "Remove all");
        // Both messages are printed within the same two ticks, in the order of the clicks.
        assertEquals("[overlay] Added pending editor Bob (pending). They will be linked when that name joins.\n"
                + "[overlay] Cleared all editors from this smoke emitter.\n", game.run("tick 2"));
        // The button shows the current state, so clicking ON turns public editing off.
        Console.click(game, "Public editing: ON");
        assertEquals("[overlay] Smoke emitter public editing: false.\n", game.run("tick 2"));
        assertFalse(effect.publicEditable);
        assertTrue(game.run("screen").contains("Public editing: OFF"));

        game.run("/sintel builders add Bob");
        game.run("leave");
        game.run("join Bob");
        game.run("tick 3");
        // Three P presses from off reach the mode in which right click on the emitter tries to
        // delete it.
        for (int i = 0; i < 3; i++) game.run("key P");
        game.run("tick");
        game.run("aim 0 64 5");
        game.run("rightclick");
        assertTrue(game.run("hud").contains("You are not allowed to delete this smoke emitter."));
        // One emitter still stored shows the refused delete removed nothing.
        assertEquals(1, ServerBuilderState.get(game.server()).all().size());
        game.run("stop");
    }
}
