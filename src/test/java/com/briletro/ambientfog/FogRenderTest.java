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

// The `render` fog line per biome: 3x3 blend, night fog, rain/thunder profiles, caves without twilight.
// Each case joins a fresh world (which resets the mod's smoothing) and sets time one tick early: `tick` adds one.
class FogRenderTest {
    /**
     * The colour is exactly six hex digits, so an alpha byte would fail the match.
     */
    private static final Pattern FOG = Pattern.compile("fog color=#(\\w{6}) start=(\\S+) end=(\\S+)");

    @TempDir
    Path gameDir;

    @Test
    void fogFollowsTheBiomeAndTheMasterSwitch() throws Exception {
        FogConfig cfg = config();
        BiomeFogSettings desert = biome(0x806040, 20, 200, 1);
        desert.intensity = 1.5f;
        cfg.biomes.put("minecraft:desert", desert);
        // The first case stays at spawn in plains, and the second moves to 96 80 0 in desert.
        List<String> fog = fog(cfg, "world minecraft:plains minecraft:desert", "world minecraft:plains minecraft:desert\npos 96 80 0");
        assertFog(fog.get(0), "406080", 10 / 2.0, 100 / 2.0); // plains: start/end divided by density 2
        assertFog(fog.get(1), "C09060", 20, 200); // desert: 0x80,0x60,0x40 times intensity 1.5

        cfg.masterEnabled = false;
        fog = fog(cfg, "world minecraft:plains minecraft:desert", "world minecraft:plains minecraft:desert\npos 96 80 0");
        assertFog(fog.get(0), "C0D8FF", 176, 192); // the stand-in's vanilla day fog
        assertFog(fog.get(1), "C0D8FF", 176, 192);
    }

    @Test
    void samplesFourBlocksApartAreBlendedByDistanceAtAStripBorder() throws Exception {
        FogConfig cfg = config();
        cfg.biomes.put("minecraft:plains", biome(0x000000, 0, 70, 1));
        cfg.biomes.put("minecraft:desert", biome(0xFFFFFF, 70, 140, 1));
        List<String> fog = fog(cfg, "world minecraft:plains minecraft:desert\npos 62 80 0",
                "world minecraft:plains minecraft:desert\npos 66 80 0");
        // weights 1/(1+dx²+dz²): the centre column (dx=0) sums 1/2+1+1/2, each side column 1/3+1/2+1/3
        double centre = 0.5 + 1 + 0.5;
        // Worked numbers: centre 2 and side about 1.1667, so desertAt62 is about 0.269. That gives
        // grey 0x45 and start about 18.85.
        double side = 1 / 3.0 + 0.5 + 1 / 3.0;
        // The strip border lies between x 62 and 66, so each position takes its nine samples from
        // both strips.
        double desertAt62 = side / (centre + 2 * side); // x=58,62 plains, x=66 desert
        double desertAt66 = (centre + side) / (centre + 2 * side); // x=62 plains, x=66,70 desert
        assertFog(fog.get(0), grey(255 * desertAt62), 70 * desertAt62, 70 + 70 * desertAt62);
        assertFog(fog.get(1), grey(255 * desertAt66), 70 * desertAt66, 70 + 70 * desertAt66);
    }

    @Test
    void nightFogUsesTheNightColourAndDistancesDividedByNightDensity() throws Exception {
        // Times are one tick early: 18000 is full night and 13000 is mid-dusk.
        List<String> fog = fog(config(), "world minecraft:plains\ntime 17999", "world minecraft:plains\ntime 12999");
        assertFog(fog.get(0), "00A000", 8 / 2.0, 60 / 2.0);
        // 13000: smoothstep(12000, 14000) = 0.5, halfway from day (0x406080, 5, 50) to night (0x00A000, 4, 30)
        assertFog(fog.get(1), "208040", (5 + 4) / 2.0, (50 + 30) / 2.0);
    }

    @Test
    void rainAndThunderUseTheirProfiles() throws Exception {
        FogConfig cfg = config();
        cfg.biomes.put("minecraft:plains", biome(0xC8643C, 10, 100, 1));
        cfg.biomes.get("minecraft:plains").nightFogColor = 0x0064C8;
        cfg.weather.rain.fog = 0.2f;
        cfg.weather.rain.fogStart = 4;
        cfg.weather.rain.fogEnd = 40;
        cfg.weather.thunder.fog = 0.3f;
        cfg.weather.thunder.fogStart = 0;
        cfg.weather.thunder.fogEnd = 20;
        // Arguments are rain then thunder strength. With rain 1 the rain profile's 4..40 replaces
        // the biome distances.
        List<String> fog = fog(cfg, "world minecraft:plains\nweather 1 0", "world minecraft:plains\nweather 1 0.5",
                "world minecraft:plains\nweather 0 0.5", "world minecraft:plains\ntime 17999\nweather 1 0");
        // colour 200,100,60 darkened by rain*rain.fog + thunder*thunder.fog; thunder lerps the distances
        assertFog(fog.get(0), rgb(200 * 0.8, 100 * 0.8, 60 * 0.8), 4, 40);
        // Colour factor 1 - 0.2 - 0.5 * 0.3 = 0.65. Thunder 0.5 lands halfway from the rain
        // distances to thunder's 0..20.
        assertFog(fog.get(1), rgb(200 * 0.65, 100 * 0.65, 60 * 0.65), (4 + 0) / 2.0, (40 + 20) / 2.0);
        // With no rain, thunder lerps from the biome's own 10..100 at density 1. The colour factor
        // is 1 - 0.15 = 0.85.
        assertFog(fog.get(2), rgb(200 * 0.85, 100 * 0.85, 60 * 0.85), (10 + 0) / 2.0, (100 + 20) / 2.0);
        // 0x0064C8 is 0,100,200, darkened by the full rain factor of 0.8.
        assertFog(fog.get(3), rgb(0, 100 * 0.8, 200 * 0.8), 4, 40); // rain at night darkens the night colour
    }

    @Test
    void deepDarkAndLushCavesHaveNoTwilight() throws Exception {
        // neither cave is configured: both take the plains settings but keep their own night rule
        List<String> fog = fog(config(), "world minecraft:deep_dark\ntime 12499", "world minecraft:lush_caves\ntime 12499",
                "world minecraft:plains\ntime 12499", "world minecraft:deep_dark\ntime 22001");
        // At 12500 both caves already use full night, while plains is still in twilight.
        assertFog(fog.get(0), "00A000", 4, 30);
        assertFog(fog.get(1), "00A000", 4, 30);
        double s = 0.25 * 0.25 * (3 - 2 * 0.25); // plains at 12500: smoothstep = 0.15625
        // At s = 0.15625 red is 64 - 10 = 54, and start is 5 - 0.15625.
        assertFog(fog.get(2), rgb(64 - 64 * s, 96 + 64 * s, 128 - 128 * s), 5 - s, 50 - 20 * s);
        assertFog(fog.get(3), "406080", 5, 50); // past 22000 the cave is day at once
    }

    @Test
    void disabledOrMissingBiomesFallBackToPlains() throws Exception {
        FogConfig cfg = config();
        BiomeFogSettings desert = biome(0xFFFFFF, 0, 10, 1);
        desert.enabled = false;
        cfg.biomes.put("minecraft:desert", desert);
        List<String> fog = fog(cfg, "world minecraft:desert", "world minecraft:forest");
        assertFog(fog.get(0), "406080", 5, 50);
        assertFog(fog.get(1), "406080", 5, 50);

        cfg.biomes.get("minecraft:plains").enabled = false;
        // With plains disabled as well, no configured fog is left and the vanilla values return.
        assertFog(fog(cfg, "world minecraft:desert").get(0), "C0D8FF", 176, 192); // nothing left: vanilla
    }

    /** Master on; plains: day 0x406080 10..100 at density 2, night 0x00A000 8..60 at night density 2. */
    private static FogConfig config() {
        FogConfig cfg = new FogConfig();
        cfg.masterEnabled = true;
        BiomeFogSettings plains = biome(0x406080, 10, 100, 2);
        plains.nightFogColor = 0x00A000;
        plains.nightStartDistance = 8;
        plains.nightEndDistance = 60;
        plains.nightFogDensity = 2;
        cfg.biomes.put("minecraft:plains", plains);
        return cfg;
    }

    private static BiomeFogSettings biome(int color, float start, float end, float density) {
        BiomeFogSettings b = new BiomeFogSettings();
        b.fogColor = color;
        b.startDistance = start;
        b.endDistance = end;
        b.fogDensity = density;
        return b;
    }

    /** The fog line of the first render after each case (a script that joins a world) and one tick. */
    private List<String> fog(FogConfig cfg, String... cases) throws Exception {
        // Each case joins its world, then one tick and a render, and the first line starting with
        // "fog " is kept.
        return StandInConsole.perCase(gameDir, cfg, "tick\nrender", "fog ", cases);
    }

    private static void assertFog(String line, String color, double start, double end) {
        Matcher m = FOG.matcher(line);
        assertTrue(m.matches(), line);
        assertEquals(color, m.group(1), line);
        assertEquals(start, Double.parseDouble(m.group(2)), 1e-3, line);
        assertEquals(end, Double.parseDouble(m.group(3)), 1e-3, line);
    }

    private static String rgb(double r, double g, double b) {
        // Math.round of a double gives a long, which %02X formats. Any value over 255 would print
        // three digits and fail the match.
        return String.format("%02X%02X%02X", Math.round(r), Math.round(g), Math.round(b));
    }

    private static String grey(double v) {
        return rgb(v, v, v);
    }
}
