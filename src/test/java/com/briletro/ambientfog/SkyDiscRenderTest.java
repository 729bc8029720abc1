/*
 * Writes a config and joins a plains world at time 12000, then renders and reads the skydisc,
 * twilight and sunmoon lines. One test parses horizon radius, gradient and shift back out of the
 * skydisc line's modulator and offset tuples. The others check that the twilight switch hides only
 * the twilight, and that the void switch hides the sky bodies only below the void.
 */
package com.briletro.ambientfog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.briletro.ambientfog.config.FogConfig;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Sky disc horizon values, twilight ring off, sun/moon/twilight hidden below the void
// (overworld min Y -64: hidden when the camera, player Y + 1.62, is below -65.5).
class SkyDiscRenderTest {
    @TempDir
    Path gameDir;

    /**
     * The config is rewritten on every call, so each run starts from the config given.
     */
    private List<String> run(FogConfig cfg, String script) throws Exception {
        StandInConsole.writeConfig(gameDir, cfg);
        return StandInConsole.run(gameDir, "world minecraft:plains\ntick\ntime 12000\n" + script);
    }

    /**
     * Arguments come in pairs, twilight then sunmoon for each render; the count is checked against
     * the twilight lines.
     */
    private static void assertSkyParts(List<String> out, String... twilightThenSunMoon) {
        List<String> twilight = StandInConsole.lines(out, "twilight ");
        List<String> sunMoon = StandInConsole.lines(out, "sunmoon ");
        assertEquals(twilightThenSunMoon.length / 2, twilight.size(), String.join("\n", out));
        for (int i = 0; i < twilight.size(); i++) {
            assertEquals("twilight " + twilightThenSunMoon[2 * i], twilight.get(i));
            assertEquals("sunmoon " + twilightThenSunMoon[2 * i + 1], sunMoon.get(i));
        }
    }

    @Test
    void skyDiscCarriesTheHorizonRadiusGradientAndShift() throws Exception {
        FogConfig cfg = new FogConfig();
        cfg.sky.fogBlendHorizonRadius = 2.5f;
        cfg.sky.fogBlendHorizonGradient = 0.4f;
        cfg.sky.fogBlendHorizonShift = -12.5f;
        String line = StandInConsole.line(run(cfg, "render"), "skydisc ");

        // The regex keeps the text inside the parentheses after modulator=, and the fourth value
        // is the radius. The offset tuple holds the gradient, the shift and 0.
        String[] modulator = line.replaceAll(".*modulator=\\((.*?)\\).*", "$1").split(",");
        assertEquals(2.5f, Float.parseFloat(modulator[3]), 1e-5f, line);
        String[] offset = line.replaceAll(".*offset=\\((.*?)\\).*", "$1").split(",");
        assertEquals(0.4f, Float.parseFloat(offset[0]), 1e-5f, line);
        assertEquals(-12.5f, Float.parseFloat(offset[1]), 1e-5f, line);
        assertEquals(0f, Float.parseFloat(offset[2]), 1e-5f, line);
    }

    @Test
    void twilightRingSwitchHidesOnlyTheTwilight() throws Exception {
        FogConfig cfg = new FogConfig();
        assertSkyParts(run(cfg, "render"), "drawn", "drawn");
        cfg.disableTwilightRing = true;
        assertSkyParts(run(cfg, "render"), "hidden", "drawn");
    }

    @Test
    void skyBodiesAndTwilightAreHiddenOnlyWithTheCameraBelowTheVoid() throws Exception {
        FogConfig cfg = new FogConfig();
        cfg.removeSkyInVoid = true;
        // The camera sits 1.62 above the player: -67.2 + 1.62 = -65.58 is below -65.5, so it is
        // hidden, while -67 + 1.62 = -65.38 is above it, so it is drawn.
        List<String> out = run(cfg, "pos 32 -67.2 0\nrender\npos 32 -67 0\nrender");
        assertSkyParts(out, "hidden", "hidden", "drawn", "drawn");
    }
}
