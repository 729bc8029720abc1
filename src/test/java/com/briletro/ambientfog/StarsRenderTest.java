package com.briletro.ambientfog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.briletro.ambientfog.config.FogConfig;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Star brightness and twinkle, count, extra layers above 100, day stars (vanilla: 9000 indices,
// brightness 1 at night, 0.5 at time 12500, 0 by day; game time = ticks).
class StarsRenderTest {
    @TempDir
    Path gameDir;

    /**
     * Always turns stars on and runs one tick in plains before the script, so game time is 1 when
     * the script starts.
     */
    private List<String> stars(FogConfig cfg, String script) throws Exception {
        cfg.stars.enabled = true;
        StandInConsole.writeConfig(gameDir, cfg);
        return StandInConsole.lines(StandInConsole.run(gameDir, "world minecraft:plains\ntick\n" + script), "stars ");
    }

    private List<String> night(float amount, float brightness, float twinkle, String script) throws Exception {
        FogConfig cfg = new FogConfig();
        cfg.stars.amount = amount;
        cfg.stars.brightness = brightness;
        cfg.stars.twinkle = twinkle;
        return stars(cfg, script + "\nrender");
    }

    /**
     * Arguments come in pairs of brightness and index count; passing none expects no draws.
     * Splitting on space and '=' puts the brightness in parts[2] and the indices in parts[4].
     */
    private static void assertDraws(List<String> lines, float... brightnessThenIndices) {
        assertEquals(brightnessThenIndices.length / 2, lines.size(), String.join("\n", lines));
        for (int i = 0; i < lines.size(); i++) {
            String[] parts = lines.get(i).split("[ =]");
            assertEquals(brightnessThenIndices[2 * i], Float.parseFloat(parts[2]), 1e-4f, lines.get(i));
            assertEquals((int) brightnessThenIndices[2 * i + 1], Integer.parseInt(parts[4]), lines.get(i));
        }
    }

    @Test
    void enabledStarsAtNightUseTheSettings() throws Exception {
        assertDraws(night(50, 0.5f, 0, "time 18000"), 0.5f, 4500);
    }

    @Test
    void countScalesBelow100AndAddsLayersAbove() throws Exception {
        // 9000 * 10.1 / 100 = 909, cut to a multiple of 6 indices per quad.
        assertDraws(night(10.1f, 1, 0, "time 18000"), 1, 906); // 909 rounded down to whole quads
        // each extra layer starts from the brightness renderStars was called with, not the changed one
        assertDraws(night(250, 0.6f, 0, "time 18000"), 0.6f, 9000, 0.6f, 9000, 0.6f, 4500);
    }

    @Test
    void brightnessMultipliesTheVanillaValueTwinklesPerLayerAndIsClampedTo1() throws Exception {
        // 1.5 * 0.5 (vanilla at time 12500) = 0.75.
        assertDraws(night(100, 1.5f, 0, "time 12500"), 0.75f, 9000);
        // flicker 1 + (sin(t + p) * 0.24 + sin(1.91t + 0.6p) * 0.12) * twinkle * k, t = game time * (0.22 + 0.05 layer),
        // p = 1.73 layer, k = 0.65 + 0.35 * (37 layer % 100) / 100: 1.06586 at time 1 (layer 0);
        // at time 6: 1.19647 (layer 0, clamped to 1) and 0.88306 (layer 1)
        assertDraws(night(100, 0.5f, 1, "time 18000"), 0.53293f, 9000);
        // Five more ticks bring game time to 6.
        assertDraws(night(200, 1, 1, "tick 5\ntime 18000"), 1, 9000, 0.88306f, 9000);
    }

    @Test
    void dayStarsDrawWithTheDayValuesOnlyWhenSwitchedOn() throws Exception {
        FogConfig cfg = new FogConfig();
        cfg.stars.brightness = 0.5f;
        cfg.stars.twinkle = 0;
        cfg.stars.dayStars = true;
        cfg.stars.dayAmount = 50;
        cfg.stars.dayBrightness = 0.5f;
        cfg.stars.dayTwinkle = 0;
        // the day brightness applies once, to the vanilla night pass's full brightness
        assertDraws(stars(cfg, "time 6000\nrender\ntime 18000\nrender"), 0.5f, 4500, 0.5f, 9000);

        cfg.stars.dayStars = false;
        assertDraws(stars(cfg, "time 6000\nrender"));
    }
}
