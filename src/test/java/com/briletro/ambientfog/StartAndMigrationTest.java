package com.briletro.ambientfog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletro.ambientfog.config.FogConfig;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The first start creates the config from the source preset; an old config is upgraded.
class StartAndMigrationTest {
    @TempDir
    Path gameDir;

    @Test
    void firstStartCreatesTheConfigFromTheSourcePreset() throws Exception {
        // No config is written first, so the client takes its first-start path.
        StandInConsole.run(gameDir, "");

        FogConfig created = StandInConsole.readConfig(gameDir);
        var source = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/assets/atmospherics/presets/source_biome_fog.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(source.getAsJsonObject("biomes").keySet(), created.biomes.keySet());
        // writeConfig is never called in this test, so nothing fills in 2.5; the field keeps the
        // value the client wrote.
        assertEquals("", created.lastSeenModVersion);
    }

    @Test
    void anOldConfigIsMigratedToVersion27() throws Exception {
        Path file = StandInConsole.configFile(gameDir);
        Files.createDirectories(file.getParent());
        // The raw JSON bypasses writeConfig. Desert has sky and cloud colours of 0 and night
        // density 0, so the expected values can only come from the migration. Both biomes are
        // disabled, which the v18 step turns into all enabled.
        Files.writeString(file, """
                {"version": 1, "fogDensity": 2.5, "transitionColorTau": 0, "haze": {"color": 1122867, "radius": 100},
                 "clouds": {"nightDarkening": 0.65}, "stars": {"amount": 300, "brightness": 1.5, "twinkle": 0.8},
                 "biomes": {
                   "minecraft:plains": {"enabled": false, "fogColor": 5886702, "intensity": 1.0, "startDistance": 5.0, "endDistance": 31.0},
                   "minecraft:desert": {"enabled": false, "fogColor": 16711680, "skyColor": 0, "cloudColor": 0, "nightFogDensity": 0}
                 }}
                """);

        StandInConsole.run(gameDir, "");

        FogConfig migrated = StandInConsole.readConfig(gameDir);
        assertEquals(27, migrated.version);
        var desert = migrated.biomes.get("minecraft:desert");
        assertEquals(0xFF0000, desert.skyColor, "v3: sky colour from the fog colour");
        assertEquals(0xFF0000, desert.cloudColor, "v8: cloud colour from the sky colour");
        assertEquals(1.0f, desert.nightFogDensity, "v14");
        assertEquals(2.5f, desert.fogDensity, "v16: the global density moves to every biome");
        assertTrue(desert.enabled, "v18: a config with no enabled biome enables them all");
        assertEquals(2.0f, migrated.transitionColorTau, "v4");
        assertEquals(0.95f, migrated.clouds.nightDarkening, 1e-6f, "v9-v11: 0.65 becomes 0.82 becomes 0.95");
        // The global haze colour 1122867 is 0x112233.
        assertEquals(List.of(0x112233, 100f), List.of(desert.haze.color, desert.haze.radius), "v27: every biome gets the global haze");
        // Set.of ignores which day field holds which value. It throws on duplicate elements, so
        // two equal migrated values would fail with an exception rather than an assertion.
        assertEquals(Set.of(300f, 1.5f, 0.8f), Set.of(migrated.stars.dayAmount, migrated.stars.dayBrightness, migrated.stars.dayTwinkle), "v19");
    }
}
