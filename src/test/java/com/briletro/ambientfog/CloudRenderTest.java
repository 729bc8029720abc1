/*
 * Checks the `clouds` line that the console prints on `render`: colour, height, ticks, camera,
 * cell size and in-cell offset. Extra metadata is packed into the cell vector's Y component. Each
 * case builds a config from config(), runs `tick` then `render` through StandInConsole.perCase,
 * and reads fields back with field, vec and packedY.
 */
package com.briletro.ambientfog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.briletro.ambientfog.config.BiomeFogSettings;
import com.briletro.ambientfog.config.FogConfig;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The `render` clouds line: colour and packed metadata, night clouds hidden, story clouds.
// Time is set one tick early: `tick` adds one.
class CloudRenderTest {
    @TempDir
    Path gameDir;

    @Test
    void cloudsAreTintedAndCarryPackedMetadata() throws Exception {
        FogConfig cfg = config();
        String line = clouds(cfg, "world minecraft:plains").get(0);
        // white * 0x3377BB at tint 0.5: (255 + c) / 2 = 0x99, 0xBB, 0xDD; alpha 0x80 | round(0.6*7)<<3 | round(0.2*7)
        assertEquals("#" + Integer.toHexString(0x80 | 4 << 3 | 1).toUpperCase() + "99BBDD", field(line, "color"));
        assertEquals(15 | 1 << 4 | 13 << 5, packedY(line)); // visible, vanilla shading, haze round(0.2*63)
        assertEquals("192.33", field(line, "height"));
        // One `tick` has run, so the line reports one tick.
        assertEquals("1", field(line, "ticks"));

        // With clouds switched off, the colour is plain opaque white. The cell is (12,4,12), whose
        // Y of exactly 4 means nothing is packed.
        cfg.clouds.enabled = false;
        line = clouds(cfg, "world minecraft:plains").get(0);
        assertEquals("#FFFFFFFF", field(line, "color"));
        assertEquals("(12.0,4.0,12.0)", field(line, "cell"));
    }

    @Test
    void nightCloudsAreHiddenOnlyAtFullNightWhenSwitchedOff() throws Exception {
        FogConfig cfg = config();
        cfg.clouds.renderNightClouds = false;
        // After the added tick, these cases are at times 18000 (full night), 1000 (day) and 12500
        // (dusk).
        List<String> clouds = clouds(cfg, "world minecraft:plains\ntime 17999", "world minecraft:plains\ntime 999",
                "world minecraft:plains\ntime 12499");
        // At full night the whole clouds render is cancelled rather than drawn faded.
        assertEquals("clouds cancelled", clouds.get(0));
        // By day the visibility field is the full 15.
        assertEquals(15 | 1 << 4 | 13 << 5, packedY(clouds.get(1)));
        // 12500: visibility 1 - smoothstep(12000, 14000) = 1 - 0.15625, index round(0.84375*15) = 13
        assertEquals(13 | 1 << 4 | 13 << 5, packedY(clouds.get(2)));

        cfg.clouds.renderNightClouds = true;
        // With night clouds on, full night draws at full visibility.
        assertEquals(15 | 1 << 4 | 13 << 5, packedY(clouds(cfg, "world minecraft:plains\ntime 17999").get(0)));
    }

    @Test
    void storyCloudsMoveAndResizeTheLayer() throws Exception {
        FogConfig cfg = config();
        cfg.clouds.storeModeCloud = true;
        cfg.clouds.storeModeCloudLayerHeight = 20;
        cfg.clouds.storeModeCloudHeight = 2;
        cfg.clouds.storeModeCloudOpacity = 0.5f;
        cfg.clouds.storeModeCloudSpeed = 2;
        cfg.clouds.storeModeCloudWidth = 1.5f;
        cfg.clouds.storeModeCloudLength = 2;
        StandInConsole.writeConfig(gameDir, cfg);
        // The player is placed at x 32, z 5, and ten ticks pass before the render.
        String line = StandInConsole.line(StandInConsole.run(gameDir, "world minecraft:plains\npos 32 80 5\ntick 10\nrender"), "clouds ");

        assertEquals("#" + Integer.toHexString(0xC0 | 31).toUpperCase() + "99BBDD", field(line, "color")); // opacity round(0.5*62)
        // Story clouds raise the height by the layer height of 20.
        assertEquals(192.33 + 20, Double.parseDouble(field(line, "height")), 1e-3);
        // In story mode the line reports zero ticks, because drift is carried in the camera
        // instead.
        assertEquals("0", field(line, "ticks"));
        // drift: (gameTime 10 + partial tick 1) * 0.03 * speed 2, less the vanilla 0.03 of the partial tick
        double cameraX = 32 + (10 + 1) * 0.03 * 2 - 0.03;
        double[] camera = vec(field(line, "camera"));
        assertEquals(cameraX, camera[0], 1e-3);
        double[] cell = vec(field(line, "cell"));
        // The cell is widened by storeModeCloudWidth 1.5 along x.
        assertEquals(12 * 1.5, cell[0], 1e-4);
        // The cell is lengthened by storeModeCloudLength 2 along z.
        assertEquals(12 * 2, cell[2], 1e-4);
        // the vanilla in-cell offset (camera + 0.03 drift of ticks 0, partial 1) scaled by the cell size
        double[] offset = vec(field(line, "offset"));
        assertEquals((cameraX + 0.03) % 12 * 1.5, offset[0], 1e-3);
        // There is no drift on z, so the offset is just 5 mod 12 = 5, times 2 = 10.
        assertEquals(5 % 12 * 2, offset[2], 1e-3);
        // distance round(0.6*7), haze round(0.2*15), height round((2 - 0.5) / 0.5), visibility 15
        assertEquals(4 | 3 << 3 | 3 << 7 | 15 << 11, packedY(line));
    }

    /** Clouds on at tint 0.5, distance scale 0.6, horizon fog blend 200; plains clouds 0x3377BB. */
    private static FogConfig config() {
        FogConfig cfg = new FogConfig();
        cfg.clouds.enabled = true;
        cfg.clouds.tintStrength = 0.5f;
        // A zero fog mix leaves the expected colour from the tint alone.
        cfg.clouds.fogColorMixStrength = 0;
        cfg.clouds.renderDistanceScale = 0.6f;
        cfg.clouds.horizonFogBlend = 200;
        BiomeFogSettings plains = new BiomeFogSettings();
        plains.cloudColor = 0x3377BB;
        cfg.biomes.put("minecraft:plains", plains);
        return cfg;
    }

    private List<String> clouds(FogConfig cfg, String... cases) throws Exception {
        // Each case is followed by one tick and a render, and the first line starting "clouds " is
        // kept.
        return StandInConsole.perCase(gameDir, cfg, "tick\nrender", "clouds ", cases);
    }

    private static String field(String line, String key) {
        // The word boundary stops a key from matching inside a longer one. \S+ stops the value at
        // the next space.
        Matcher m = Pattern.compile("\\b" + key + "=(\\S+)").matcher(line);
        if (!m.find()) {
            throw new AssertionError("no " + key + " in: " + line);
        }
        return m.group(1);
    }

    private static double[] vec(String tuple) {
        // Strips the parentheses, so "(12.0,4.0,12.0)" becomes 12.0, 4.0 and 12.0.
        String[] parts = tuple.substring(1, tuple.length() - 1).split(",");
        return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2])};
    }

    /** The metadata in the cell's Y slot: 4 + packed / 32768. */
    private static int packedY(String line) {
        double[] cell = vec(field(line, "cell"));
        // For example, 15 | 1<<4 | 13<<5 = 447 gives a cell Y of 4 + 447/32768, which maps back to
        // 447.
        double packed = (cell[1] - 4) * 32768;
        // The value must lie within 0.05 of a whole number, which shows it was packed exactly.
        assertEquals(Math.round(packed), packed, 0.05, line);
        return (int) Math.round(packed);
    }
}
