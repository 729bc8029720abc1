/*
 * Drives the night fog screen at time 18000 through FogConfigScreenTest.open, types a value into
 * each of its four fields with a render after each, then presses Done. It checks that each edit
 * reaches the next fog line, that Done returns to the main config screen, and that the saved
 * plains settings hold the typed values.
 */
package com.briletro.ambientfog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.briletro.ambientfog.config.BiomeFogSettings;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The biome's night fog, seen in the fog line at night.
class NightFogScreenTest {
    @TempDir
    Path gameDir;

    @Test
    void nightFogEditsReachTheFogLineAtNightAndTheConfig() throws Exception {
        // Rows at x=330, y=220, 244, 268 and 292 are the colour, start, end and density fields, in
        // the order the assertions below expect.
        List<String> out = FogConfigScreenTest.open(gameDir, Map.of(), "minecraft:plains",
                "time 18000\ntick\nkey B\ntick\npress Night fog...\nrender\nclick 330 220\ntype FF0000\nrender\n"
                        + "click 330 244\ntype 20\nrender\nclick 330 268\ntype 60\nrender\nclick 330 292\ntype 2\nrender\n"
                        + "press Done\nscreen\n");

        // There are five fog lines: one before the edits and one after each edit. Density 2 halves
        // the drawn distances (20 to 10, 60 to 30), while the saved start and end stay 20 and 60.
        assertEquals(List.of("fog color=#3A4D66 start=2.0 end=120.0", "fog color=#FF0000 start=2.0 end=120.0",
                "fog color=#FF0000 start=20.0 end=120.0", "fog color=#FF0000 start=20.0 end=60.0",
                "fog color=#FF0000 start=10.0 end=30.0"), StandInConsole.lines(out, "fog "));
        assertEquals("screen FogConfigScreen \"Atmospherics\"", StandInConsole.line(out, "screen "));
        BiomeFogSettings plains = StandInConsole.readConfig(gameDir).biomes.get("minecraft:plains");
        assertEquals(List.of(0xFF0000, 20f, 60f, 2f),
                List.of(plains.nightFogColor, plains.nightStartDistance, plains.nightEndDistance, plains.nightFogDensity));
    }
}
