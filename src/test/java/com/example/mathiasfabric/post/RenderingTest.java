/*
 * Renders still red plumes and judges screenshots either by counting pixels far from the sky
 * colour or by comparing whole images pixel by pixel. One game and the static ChimneySmokeSettings
 * are shared by all seven tests, which run in @Order sequence, so each test that changes a setting
 * sets it again before it ends. Later tests also see the emitters that earlier ones placed. Before
 * each test the player returns to the starting position and view.
 */
package com.example.mathiasfabric.post;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mathiasfabric.client.ChimneySmokeSettings;
import com.example.mathiasfabric.client.Console;
import com.example.mathiasfabric.server.ServerBuilderEffect;
import com.example.mathiasfabric.server.ServerBuilderState;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import host.Launcher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 20 and the rendering settings of job 10. Two red plumes stand 10 m in front of the player,
 * one on each side; they are still (no rise, no inner motion), so equal settings give equal images.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RenderingTest {
    /**
     * Every pixel test measures against this sky colour; a pixel counts as smoke when its distance
     * from it exceeds 40.
     */
    private static final int SKY = 0x78A6FF;

    @TempDir
    static Path dir;
    static Launcher game;
    static int shots;

    @BeforeAll
    static void placeTwoPlumes() throws Exception {
        game = Console.game(dir);
        game.run("join Alex op");
        game.run("tick 3");
        ChimneySmokeSettings.setRiseSpeed(0);
        ChimneySmokeSettings.setFlowSpeed(0);
        // Red 0.9 against 0.15 for green and blue is why tests 1 and 3 can require red to exceed
        // blue by more than 40.
        ChimneySmokeSettings.setColorR(0.9);
        ChimneySmokeSettings.setColorG(0.15);
        ChimneySmokeSettings.setColorB(0.15);
        // Block centres x -3.5 and 4.5 lie on either side of the player at x 0.5, one plume in
        // each screen half.
        Console.place(game, "-4 64 10", "4 64 10");
    }

    @AfterAll
    static void stop() {
        game.run("stop");
    }

    @BeforeEach
    void faceThePlumes() {
        // Tests 3, 4 and 5 move or turn the player, so every test starts again from here.
        game.run("pos 0.5 64 0.5 0 -15");
    }

    @Test
    @Order(1)
    void twoPlumesOverTheSkyInTheirColour() throws Exception {
        BufferedImage image = shot();
        int width = image.getWidth();
        // Each half, split at width / 2, must hold over 500 non-sky pixels.
        assertTrue(smoke(image, 0, width / 2) > 500);
        assertTrue(smoke(image, width / 2, width) > 500);
        int strongest = strongest(image);
        // The pixel farthest from the sky must keep the red tint, with red above blue by more than
        // 40.
        assertTrue((strongest >> 16 & 0xFF) > (strongest & 0xFF) + 40, Integer.toHexString(strongest));
        List<ServerBuilderEffect> placed = ServerBuilderState.get(game.server()).all();
        assertNotEquals(placed.get(0).seed, placed.get(1).seed);
    }

    @Test
    @Order(2)
    void stepsLightingAndResolutionChangeTheImage() throws Exception {
        int[] reference = pixels(shot());
        // Two shots with unchanged settings must match exactly, and the later comparisons rely on
        // this.
        assertTrue(Arrays.equals(reference, pixels(shot())));
        ChimneySmokeSettings.setMaxRaySteps(40);
        // Each change must move at least one pixel beyond the tolerance of 6, and the setting is
        // restored before the next change so each shot differs from the reference in one setting
        // only.
        assertNotEquals(diff(reference, pixels(shot())), 0);
        ChimneySmokeSettings.setMaxRaySteps(112);
        ChimneySmokeSettings.setVolumetricLighting(false);
        assertNotEquals(diff(reference, pixels(shot())), 0);
        ChimneySmokeSettings.setVolumetricLighting(true);
        ChimneySmokeSettings.setResolutionMode(ChimneySmokeSettings.ResolutionMode.EIGHTH);
        assertNotEquals(diff(reference, pixels(shot())), 0);
        ChimneySmokeSettings.setResolutionMode(ChimneySmokeSettings.ResolutionMode.ADAPTIVE);
        // Steps 112, volumetric lighting on and ADAPTIVE must reproduce the reference exactly, so
        // these were the reference settings.
        assertEquals(0, diff(reference, pixels(shot())));
    }

    /** From (4, 64, 5.5) the plume at x 4.5 (on the left) is 2.9 m outside its bounds (1/8, red), the other 6.9 m (1/4, blue). */
    @Test
    @Order(3)
    void resColorsTintEachPlumeByItsTier() throws Exception {
        ChimneySmokeSettings.setAdaptiveDebugColors(true);
        game.run("pos 4 64 5.5 25 -15");
        BufferedImage image = shot();
        // Debug colours go off right after the shot and before any assertion can fail, so later
        // tests never inherit them.
        ChimneySmokeSettings.setAdaptiveDebugColors(false);
        // The halves split at width / 2; with 854 columns, they are 0 to 426 and 427 to 853.
        int left = strongest(image.getSubimage(0, 0, image.getWidth() / 2, image.getHeight()));
        int right = strongest(image.getSubimage(image.getWidth() / 2, 0, image.getWidth() / 2, image.getHeight()));
        assertTrue((left >> 16 & 0xFF) > (left & 0xFF) + 40, "red " + Integer.toHexString(left));
        assertTrue((right & 0xFF) > (right >> 16 & 0xFF) + 40, "blue " + Integer.toHexString(right));
    }

    @Test
    @Order(4)
    void noSmokeWhenOffOrWithoutDensity() throws Exception {
        ChimneySmokeSettings.setEnabled(false);
        // 854 serves as the full screenshot width here and below.
        assertEquals(0, smoke(shot(), 0, 854));
        ChimneySmokeSettings.setEnabled(true);

        ChimneySmokeSettings.setDensity(0);
        // This emitter is placed while density is 0 and stays in the world; test 5 faces it again
        // at 180 and still expects no smoke.
        Console.place(game, "0 64 -10");
        game.run("pos 0.5 64 0.5 180 -15");
        assertEquals(0, smoke(shot(), 0, 854));
        ChimneySmokeSettings.setDensity(1.48);
    }

    @Test
    @Order(5)
    void placementShowsTheGhost() throws Exception {
        game.run("pos 0.5 64 0.5 180 -15");
        game.run("aim 0 64 -6");
        game.run("key P");
        game.run("tick");
        assertTrue(smoke(shot(), 0, 854) > 200);
        // With the press above, this makes four presses, and the mode reached must show no ghost.
        for (int i = 0; i < 3; i++) game.run("key P");
        game.run("tick");
        assertEquals(0, smoke(shot(), 0, 854));
        // Clears the aim so it does not carry into later tests.
        game.run("aim none");
    }

    /**
     * Ten plumes in a row at 20 m, all to the player's left: the render limit keeps the nearest
     * eight, so the farthest (at the screen's left edge) is missing; No limit draws it in a second batch.
     */
    @Test
    @Order(6)
    void renderLimitAndBatches() throws Exception {
        ChimneySmokeSettings.setResolutionMode(ChimneySmokeSettings.ResolutionMode.SIXTEENTH);
        Console.place(game, "0 64 20", "2 64 20", "4 64 20", "6 64 20", "8 64 20", "10 64 20", "12 64 20", "14 64 20", "16 64 20", "18 64 20");
        BufferedImage limited = shot();
        // 0 selects No limit, and 8 is set again right after the shot.
        ChimneySmokeSettings.setMaxEmitters(0);
        BufferedImage unlimited = shot();
        ChimneySmokeSettings.setMaxEmitters(8);
        ChimneySmokeSettings.setResolutionMode(ChimneySmokeSettings.ResolutionMode.ADAPTIVE);
        // The assertions come after the settings are restored, so a failure cannot leave SIXTEENTH
        // or the unlimited count for test 7.
        assertEquals(0, smoke(limited, 0, 120));
        assertTrue(smoke(unlimited, 0, 120) > 100);
    }

    @Test
    @Order(7)
    void leavingAndJoiningAgainRendersAgain() throws Exception {
        game.run("leave");
        game.run("tick");
        game.run("join Alex op");
        game.run("tick 3");
        game.run("pos 0.5 64 0.5 0 -15");
        // After leaving and joining again, the plumes placed earlier must draw again, with over
        // 1000 non-sky pixels.
        assertTrue(smoke(shot(), 0, 854) > 1000);
    }

    private static BufferedImage shot() throws Exception {
        // shots++ gives each file a new name (shot0.png, shot1.png and so on), so a read never
        // sees an older image.
        Path file = dir.resolve("shot" + shots++ + ".png");
        game.run("screenshot " + file);
        return ImageIO.read(file.toFile());
    }

    private static int[] pixels(BufferedImage image) {
        // Returns the pixels row by row as packed RGB, at index y * width + x.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private static int distance(int rgb, int other) {
        // Sums the absolute red, green and blue differences, from 0 to 765; for 0x102030 and
        // 0x0F2232 the result is 1 + 2 + 2 = 5.
        return Math.abs((rgb >> 16 & 0xFF) - (other >> 16 & 0xFF)) + Math.abs((rgb >> 8 & 0xFF) - (other >> 8 & 0xFF)) + Math.abs((rgb & 0xFF) - (other & 0xFF));
    }

    /**
     * a and b come from same-size shots; a shorter b would throw.
     */
    private static int diff(int[] a, int[] b) {
        int differing = 0;
        for (int i = 0; i < a.length; i++) {
            // Pixels within a distance of 6 count as equal.
            if (distance(a[i], b[i]) > 6) differing++;
        }
        return differing;
    }

    /** Pixels of columns [from, to) that are not sky. */
    private static int smoke(BufferedImage image, int from, int to) {
        int count = 0;
        for (int x = from; x < to; x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // More than 40 from the sky counts as smoke; a distance of 40 or less counts as
                // sky.
                if (distance(image.getRGB(x, y), SKY) > 40) count++;
            }
        }
        return count;
    }

    /** The pixel farthest from the sky colour. */
    private static int strongest(BufferedImage image) {
        // Starting from SKY with a strict > means an all-sky image returns SKY, and on a tie the
        // first pixel found wins.
        int best = SKY;
        for (int rgb : pixels(image)) {
            if (distance(rgb, SKY) > distance(best, SKY)) best = rgb;
        }
        return best;
    }
}
