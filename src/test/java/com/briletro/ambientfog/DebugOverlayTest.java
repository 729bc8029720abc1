/*
 * Renders a midday frame with the debug biome overlay on or off and takes a screenshot. The HUD
 * line is compared with the text in the lang file. A pixel inside the overlay box is compared with
 * one in open sky at the same height.
 */
package com.briletro.ambientfog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletro.ambientfog.config.FogConfig;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The debug biome overlay on the HUD (a translucent black box at GUI 2,16 under the text).
class DebugOverlayTest {
    @TempDir
    Path gameDir;

    private List<String> run(boolean overlay, Path shot) throws Exception {
        FogConfig cfg = new FogConfig();
        cfg.debugBiomeOnly = overlay;
        StandInConsole.writeConfig(gameDir, cfg);
        // Position x 96 lies in desert, which is the biome the HUD is expected to name.
        return StandInConsole.run(gameDir, "world minecraft:plains minecraft:desert\npos 96 80 0\ntime 6000\ntick\nrender\nscreenshot " + shot);
    }

    private static int sum(int rgb) {
        // Adds the three colour channels into one brightness value.
        return ((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF);
    }

    @Test
    void overlayNamesTheBiomeOnTheHudAndInTheScreenshot() throws Exception {
        Path shot = gameDir.resolve("overlay.png");
        List<String> out = run(true, shot);

        // The expected text is the bundled English label, formatted with the biome id.
        String label = JsonParser.parseReader(new InputStreamReader(getClass().getResourceAsStream(
                "/assets/atmospherics/lang/en_us.json"), StandardCharsets.UTF_8)).getAsJsonObject()
                .get("screen.ambientfog.debug.biome_overlay").getAsString();
        assertEquals(List.of("hud " + String.format(label, "minecraft:desert")), StandInConsole.lines(out, "hud "));
        BufferedImage image = ImageIO.read(shot.toFile());
        // The pixel at (5,33) falls inside the box, while (1900,33) is open sky at the same
        // height.
        int box = sum(image.getRGB(5, 33));
        int sky = sum(image.getRGB(1900, 33));
        // The sky must not be black, and the box must be less than half as bright, which shows the
        // translucent black box was drawn.
        assertTrue(sky > 0 && box < sky / 2, "box " + box + " sky " + sky);
    }

    @Test
    void noOverlayWhenSwitchedOff() throws Exception {
        Path shot = gameDir.resolve("plain.png");
        assertEquals(List.of(), StandInConsole.lines(run(false, shot), "hud "));
        BufferedImage image = ImageIO.read(shot.toFile());
        // With the overlay off, both points show the same sky colour.
        assertEquals(image.getRGB(1900, 33), image.getRGB(5, 33));
    }
}
