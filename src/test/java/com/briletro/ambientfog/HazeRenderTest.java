package com.briletro.ambientfog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletro.ambientfog.config.BiomeFogSettings;
import com.briletro.ambientfog.config.FogConfig;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The horizon haze band per biome with its time fade, weather fade and twilight tint. Each case joins
// a fresh world, so the first render shows the target values (no smoothing).
class HazeRenderTest {
    /**
     * The four groups are vertex count, colour hex, lowest alpha and highest alpha. matches()
     * needs the whole line to fit, so any extra field in the haze line fails the test.
     */
    private static final Pattern HAZE = Pattern.compile("haze vertices=(\\d+) color=#(\\p{XDigit}{6}) alpha=(\\d+)\\.\\.(\\d+)");

    @TempDir
    Path gameDir;

    // sky.fogBlendHorizon 3: strength = 3/4 * biome strength * time fade * weather fade, clamped to 1.
    // plains: #402010 lifted by brightness 0.8 * 0.25 -> #664D40, 0.75 * 0.4 = 0.3 -> alpha 0..76.
    private static FogConfig config() {
        FogConfig cfg = new FogConfig();
        // Level 3 gives the 3/4 factor in every expected alpha. Level 0 removes the haze entirely
        // (see the second test).
        cfg.sky.fogBlendHorizon = 3;
        cfg.biomes.put("minecraft:plains", biome(0x402010, 0.8f, 0.4f));
        // Strength 2 pushes 0.75 * 2 = 1.5 past the clamp, so the desert band reaches alpha 255.
        cfg.biomes.put("minecraft:desert", biome(0x112233, 0, 2));
        cfg.biomes.put("minecraft:forest", biome(0x112233, 0, 2));
        // Only this biome's haze is off. The global haze switch stays on.
        cfg.biomes.get("minecraft:forest").haze.enabled = false;
        return cfg;
    }

    private static BiomeFogSettings biome(int color, float brightness, float strength) {
        BiomeFogSettings biome = new BiomeFogSettings();
        biome.haze.color = color;
        biome.haze.brightness = brightness;
        biome.haze.strength = strength;
        return biome;
    }

    private List<String> haze(FogConfig cfg, String... cases) throws Exception {
        // Callers read the result by index, one line per case, in the order the cases are given.
        return StandInConsole.perCase(gameDir, cfg, "render", "haze ", cases);
    }

    /**
     * Each channel may be off by 1 to absorb rounding, as may the top alpha. The vertex count must
     * be exactly 512 and the lowest alpha exactly 0.
     */
    private static void assertBand(String line, int rgb, int maxAlpha) {
        Matcher m = HAZE.matcher(line);
        assertTrue(m.matches(), line);
        assertEquals(512, Integer.parseInt(m.group(1)), line);
        int printed = Integer.parseInt(m.group(2), 16);
        // Shifts 0, 8 and 16 check blue, green and red.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals((rgb >> shift) & 0xFF, (printed >> shift) & 0xFF, 1, line);
        }
        assertEquals(0, Integer.parseInt(m.group(3)), line);
        assertEquals(maxAlpha, Integer.parseInt(m.group(4)), 1, line);
    }

    @Test
    void eachBiomeDrawsItsOwnHaze() throws Exception {
        List<String> lines = haze(config(), "world minecraft:plains\ntime 6000", "world minecraft:desert\ntime 6000",
                "world minecraft:forest\ntime 6000");
        assertBand(lines.get(0), 0x664D40, 76);
        assertBand(lines.get(1), 0x112233, 255); // 0.75 * 2 clamped to 1
        assertEquals("haze none", lines.get(2)); // the biome's haze is off
    }

    @Test
    void globalSwitchOrNoHorizonBlendRemovesTheHaze() throws Exception {
        FogConfig cfg = config();
        cfg.haze.enabled = false;
        assertEquals("haze none", haze(cfg, "world minecraft:desert").get(0));
        cfg = config();
        cfg.sky.fogBlendHorizon = 0;
        assertEquals("haze none", haze(cfg, "world minecraft:desert").get(0));
    }

    @Test
    void hazeFadesAtNightAndTintsTowardTheSunAtDuskAndDawn() throws Exception {
        List<String> lines = haze(config(), "world minecraft:plains\ntime 18000",
                "world minecraft:plains\ntime 12500\nlook 90 0", "world minecraft:plains\ntime 12500",
                "world minecraft:plains\ntime 23999\nlook -90 0", "world minecraft:plains\ntime 0\nlook -90 0");
        // At time 18000 the time fade is 0, so the band keeps its colour at alpha 0.
        assertBand(lines.get(0), 0x664D40, 0);
        // dusk: time fade 0.5 -> alpha 38; facing the sun (yaw 90) the colour moves toward (1, 1, 0.451)
        // by 0.667 * 0.85 = 0.567 -> #BDB25D; facing away (yaw 0) it keeps its colour
        assertBand(lines.get(1), 0xBDB25D, 38);
        assertBand(lines.get(2), 0x664D40, 38);
        // dawn, on both sides of the day's wrap: fading in halfway, the tint at its peak 0.85 -> #E8E46B
        assertBand(lines.get(3), 0xE8E46B, 38);
        assertBand(lines.get(4), 0xE8E46B, 38);
    }

    @Test
    void rainAndThunderFadeTheHaze() throws Exception {
        List<String> lines = haze(config(), "world minecraft:plains\ntime 6000\nweather 0.175 0",
                "world minecraft:plains\ntime 6000\nweather 1 0", "world minecraft:plains\ntime 6000\nweather 0 1");
        assertBand(lines.get(0), 0x664D40, 38); // fade 1 - 0.175/0.35 = 0.5, smoothstep 0.5
        // Full rain (1) or full thunder (1) alone each fade the band to alpha 0.
        assertBand(lines.get(1), 0x664D40, 0);
        assertBand(lines.get(2), 0x664D40, 0);
    }
}
