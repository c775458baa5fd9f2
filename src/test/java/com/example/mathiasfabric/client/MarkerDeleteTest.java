/*
 * Drives a game through text commands: it places two emitters, presses P to step the builder
 * through its modes, and reads the centre pixel of a screenshot after each step to check the
 * marker colour. A right click in Delete mode must then remove the second emitter and leave the
 * first.
 */
package com.example.mathiasfabric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mathiasfabric.server.ServerBuilderState;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import host.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 15 and 20: markers in Editing and Delete modes; Delete takes the aimed marker, not the nearest emitter. */
class MarkerDeleteTest {
    @TempDir
    Path dir;

    @Test
    void markersAreColouredByModeAndDeleteTakesTheAimedOne() throws Exception {
        Launcher game = Console.game(dir);
        // Smoke is off, so a plume cannot tint the sampled centre pixel.
        ChimneySmokeSettings.setEnabled(false);
        game.run("join Alex op");
        game.run("tick 3");
        Console.place(game, "0 64 2", "4 64 8");
        game.run("key P");
        game.run("key P");
        game.run("tick");
        // The target 4.5, 65.4, 8.5 lies over block 4 64 8, half a block into it in x and z, so
        // the marker at screen centre belongs to the second emitter.
        Console.face(game, 0.5, 64, 0.5, 4.5, 65.4, 8.5);
        int edit = centre(game, "edit.png");
        // & 0xFF takes blue and >> 16 & 0xFF takes red, so the Editing marker must be bluer than
        // it is red.
        assertTrue((edit & 0xFF) > (edit >> 16 & 0xFF), Integer.toHexString(edit));

        game.run("key P");
        game.run("tick");
        int delete = centre(game, "delete.png");
        assertTrue((delete >> 16 & 0xFF) > (delete & 0xFF) + 60, Integer.toHexString(delete));

        game.run("rightclick");
        assertEquals("[overlay] Deleted server Emitter 2.\n", game.run("tick 2"));
        // The first emitter remains, at block z 2 plus half, which gives 2.5.
        assertEquals(2.5, ServerBuilderState.get(game.server()).all().get(0).z);
        game.run("stop");
    }

    /**
     * Saves a screenshot and returns the packed RGB at (width / 2, height / 2); for an odd width
     * such as 5, that is column 2, the middle one.
     */
    private int centre(Launcher game, String name) throws Exception {
        game.run("screenshot " + dir.resolve(name));
        BufferedImage image = ImageIO.read(dir.resolve(name).toFile());
        return image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
    }
}
