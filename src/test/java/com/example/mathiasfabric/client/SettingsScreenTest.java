/*
 * Starts from a truncated client settings file, clicks through the settings screen and its
 * Adaptive Settings sub-view, and reads the saved JSON after each group of clicks. Each button
 * label shows the value before the click, so the assertions look for the flipped values. The test
 * also scrolls the Help text to its end and closes the screen with Done.
 */
package com.example.mathiasfabric.client;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Launcher;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10: the rendering controls of the Sintel screen, their sub-views, and the saved settings. */
class SettingsScreenTest {
    @TempDir
    Path dir;

    @Test
    void renderingControlsAreSaved() throws Exception {
        // A settings file cut off mid-write loads as the defaults.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/sintel-client.json"), "{\"enabled\": fal");
        Launcher game = Console.game(dir);
        game.run("join Alex");
        game.run("tick 3");
        game.run("key O");
        game.run("tick 3");
        // The truncated file loaded as defaults, so these three clicks turn the plumes off, set
        // FULL and switch volumetric lighting off.
        Console.click(game, "Smoke: ON");
        Console.click(game, "Res: ADAPTIVE");
        Console.click(game, "Light: VOL");
        Console.click(game, "Adaptive Settings");
        // Res Colors goes from OFF to on, saved as adaptiveDebugColors true.
        Console.click(game, "Res Colors: OFF");
        Console.click(game, "Horizon Fix");
        Console.click(game, "Leaf sky fill: 2.00x");
        Path settings = dir.resolve("config/sintel-client.json");
        String saved = Files.readString(settings);
        // The test reads the file with no save step, so each click must already have written it.
        assertTrue(saved.contains("\"enabled\": false") && saved.contains("\"resolutionMode\": \"FULL\"") && saved.contains("\"volumetricLighting\": false"), saved);
        // After the click, the leaf sky fill must no longer be saved as 2.0.
        assertTrue(saved.contains("\"adaptiveDebugColors\": true") && !saved.contains("\"skyHoleFillStrength\": 2.0"), saved);

        Console.click(game, "Reset shader defaults");
        // Reset must write 2.0 back.
        assertTrue(Files.readString(settings).contains("\"skyHoleFillStrength\": 2.0"));
        Console.click(game, "Back");
        Console.click(game, "Back");
        Console.click(game, "Help / Info");
        String top = game.run("screen");
        game.run("scroll 200 120 -5");
        // A small scroll must change the shown text, and the top must show the Help heading.
        assertTrue(!game.run("screen").equals(top) && top.contains("Smoke Help"));
        game.run("scroll 200 120 -200");
        // A scroll far larger than the text must reach its last line.
        assertTrue(game.run("screen").contains("player joins; UUIDs always target exactly."));
        Console.click(game, "Back");
        Console.click(game, "Done");
        assertNull(class_310.method_1551().field_1755);
        game.run("stop");
    }
}
