/*
 * Starts a game with the blur mod, runs one tick, and checks that BlurConfig's exclusion list
 * holds the live editor screen's class name.
 */
package com.example.mathiasfabric.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tterrag.blur.config.BlurConfig;

import java.nio.file.Path;

import host.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 21: with Blur loaded, the live editor is on Blur's exclusion list. */
class BlurTest {
    @TempDir
    Path dir;

    @Test
    void liveEditorIsExcludedFromBlur() throws Exception {
        Launcher game = Console.game(dir, "--mods", "blur");
        game.run("tick");
        assertTrue(BlurConfig.blurExclusions.contains(ChimneySmokeLiveEditorScreen.class.getName()));
        game.run("stop");
    }
}
