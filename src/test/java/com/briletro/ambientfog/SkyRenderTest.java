package com.briletro.ambientfog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.briletro.ambientfog.config.BiomeFogSettings;
import com.briletro.ambientfog.config.FogConfig;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The `render` sky line: the sky tint (open sky vs cave, night, weather) and the sunrise colour in caves.
// Each case joins a fresh world (which resets the mod's smoothing) and sets time one tick early: `tick` adds one.
class SkyRenderTest {
    private static final int VANILLA_DAY_SKY = 0x78A7FF;

    @TempDir
    Path gameDir;

    @Test
    void skySettingsTintTheVanillaSky() throws Exception {
        FogConfig cfg = config();
        // At noon the sunrise colour has alpha 0.
        assertEquals("sky color=#" + tinted(VANILLA_DAY_SKY, 1, 1) + " sunrise=#00FF9933", sky(cfg, "world minecraft:plains").get(0));

        cfg.sky.enabled = false;
        assertEquals("sky color=#78A7FF sunrise=#00FF9933", sky(cfg, "world minecraft:plains").get(0));
    }

    @Test
    void theTintFadesToTheVanillaSkyAwayFromOpenSky() throws Exception {
        List<String> sky = sky(config(), "world minecraft:plains\nskylight 0", "world minecraft:plains\nskylight 7");
        assertEquals("#78A7FF", color(sky.get(0)));
        assertEquals("#" + tinted(VANILLA_DAY_SKY, 0.5, 1), color(sky.get(1))); // smoothstep(2, 12, 7) = 0.5
    }

    @Test
    void nightDimsTheTintOrBlacksTheSkyWithoutNightSky() throws Exception {
        FogConfig cfg = config();
        // vanilla night sky is black; the tint is then dimmed by 1 - nightDarkening
        assertEquals("#" + tinted(0, 1, 1 - 0.75), color(sky(cfg, "world minecraft:plains\ntime 17999").get(0)));

        cfg.sky.renderNightSky = false;
        // Each time lands on 18000 and 13000 after the tick.
        List<String> sky = sky(cfg, "world minecraft:plains\ntime 17999", "world minecraft:plains\ntime 12999");
        assertEquals("#000000", color(sky.get(0)));
        assertEquals("#" + tinted(0, 1, 1 - 0.5), color(sky.get(1))); // 13000: night blend 0.5
    }

    @Test
    void weatherDarkensTheSkyByItsProfiles() throws Exception {
        FogConfig cfg = config();
        cfg.weather.rain.sky = 0.4f;
        cfg.weather.thunder.sky = 0.2f;
        List<String> sky = sky(cfg, "world minecraft:plains\nweather 1 0", "world minecraft:plains\nweather 1 1");
        // the stand-in dims vanilla by 0.25 per storm: 0x78A7FF * 0.75 = 0x5A7DBF, * 0.5 = 0x3C5480
        assertEquals("#" + tinted(0x5A7DBF, 1, 1 - 0.4), color(sky.get(0)));
        // The rain and thunder profiles add up: scale 1 - 0.4 - 0.2 = 0.4.
        assertEquals("#" + tinted(0x3C5480, 1, 1 - 0.4 - 0.2), color(sky.get(1)));
    }

    @Test
    void sunriseInNoTwilightBiomesCarriesTheFogColourWithoutAlpha() throws Exception {
        FogConfig cfg = config();
        cfg.masterEnabled = true;
        List<String> out = run(cfg, "world minecraft:deep_dark\ntime 11999", "world minecraft:plains\ntime 11999");
        List<String> sky = StandInConsole.lines(out, "sky ");
        List<String> fog = StandInConsole.lines(out, "fog ");
        // 12000 is night at once in the deep dark: the night fog colour, alpha 0
        assertEquals("fog color=#00A000", fog.get(0).substring(0, 17));
        // Sunrise is printed alpha first (#AARRGGBB): alpha 00, then the night fog colour.
        assertEquals("#0000A000", sky.get(0).substring(sky.get(0).indexOf("sunrise=") + 8));
        // plains keeps the vanilla glow at its peak
        assertEquals("#FFFF9933", sky.get(1).substring(sky.get(1).indexOf("sunrise=") + 8));
    }

    /** Sky on at tint 0.5 with no fog blend; plains sky and fog white, so every step moves toward white. */
    private static FogConfig config() {
        FogConfig cfg = new FogConfig();
        cfg.sky.enabled = true;
        cfg.sky.tintStrength = 0.5f;
        cfg.sky.nightDarkening = 0.75f;
        cfg.sky.fogBlendStrength = 0;
        BiomeFogSettings plains = new BiomeFogSettings();
        plains.skyColor = 0xFFFFFF;
        plains.fogColor = 0xFFFFFF;
        plains.nightFogColor = 0x00A000;
        cfg.biomes.put("minecraft:plains", plains);
        return cfg;
    }

    /**
     * A vanilla channel c becomes 255 - (255 - c) * kept, where the tint keeps 1 - 0.5*surface of the distance to
     * white, the lift 1 - 0.08*surface and the desaturation 1 - 0.025*surface; then night/weather scale it.
     */
    private static String tinted(int vanilla, double surface, double scale) {
        // At surface 1, kept = 0.4485. Vanilla red 0x78 = 120 becomes 255 - 135 * 0.4485 = 194.5,
        // which rounds to 194 = C2.
        double kept = (1 - 0.5 * surface) * (1 - 0.08 * surface) * (1 - 0.025 * surface);
        StringBuilder hex = new StringBuilder();
        // Red first, so the string reads RRGGBB like the printed colour.
        for (int shift = 16; shift >= 0; shift -= 8) {
            double c = (vanilla >> shift) & 0xFF;
            hex.append(String.format("%02X", Math.round((255 - (255 - c) * kept) * scale)));
        }
        return hex.toString();
    }

    /** What the console printed for the cases, each a script that joins a world, then one tick and a render. */
    private List<String> run(FogConfig cfg, String... cases) throws Exception {
        StandInConsole.writeConfig(gameDir, cfg);
        // The trailing tick and render give the last case its frame too, so every case gets
        // exactly one tick and one render.
        return StandInConsole.run(gameDir, String.join("\ntick\nrender\n", cases) + "\ntick\nrender");
    }

    private List<String> sky(FogConfig cfg, String... cases) throws Exception {
        return StandInConsole.perCase(gameDir, cfg, "tick\nrender", "sky ", cases);
    }

    private static String color(String skyLine) {
        // The '#' and six hex digits after "sky color=".
        return skyLine.substring("sky color=".length(), "sky color=".length() + 7);
    }
}
