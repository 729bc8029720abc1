/*
 * Opens the sky, clouds and haze screen at a given time of day and runs scripted steps, rendering
 * once after each. steps() splits the output into frames, each starting at a fog line, and asserts
 * that each step changed its named render line from one frame to the next. The three runs share
 * one game folder, so the final config read holds every setting made across them. Further tests
 * check that out-of-range text is held to the sanitize ranges and that the stars switch is saved.
 */
package com.briletro.ambientfog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletro.ambientfog.config.FogConfig;
import com.briletro.ambientfog.config.HazeSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The sky, clouds and haze screen; and the field rules it shares with the fog and night fog screens.
class SkyConfigScreenTest {
    // Each step: console commands, then the render line it must change at once ("" = not drawn, config only). The
    // night blend is smoothed over real time, so each time of day gets its own run, starting at that time.
    private static final String[][] NIGHT = {
            {"press Sky tint: OFF", "sky "},
            {"click 500 86\ntype 0.2", "sky "},
            {"press Night sky: ON", "sky "},
            {"press Clouds\npress Cloud tint: OFF", "clouds "},
            {"press Night clouds: ON", "clouds "},
            {"press Night clouds: OFF", "clouds "},
            {"click 500 110\ntype 0.5", "clouds "},
    };
    /**
     * Run at time 12500; its one step expects the twilight line to change.
     */
    private static final String[][] SUNSET = {
            {"press Disable twilight ring: OFF", "twilight "},
    };
    /**
     * The first and third steps move the camera below the void and back without a compared line,
     * so the void toggle between them changes the sunmoon line. Colour fields are clicked at x=190
     * and numbers at x=500, with rows 24 pixels apart. The story cloud steps come after a tick 2
     * so the clouds are active.
     */
    private static final String[][] DAY = {
            {"pos 32 -100 0\ntick", ""},
            {"press Remove sky in the void: OFF", "sunmoon "},
            {"pos 32 80 0\ntick", ""},
            {"click 190 182\ntype FF0000", "sky "},
            {"click 500 62\ntype 1", "sky "},
            {"click 500 110\ntype 900", "sky "},
            {"click 500 134\ntype 3", "skydisc "},
            {"click 500 158\ntype 3", "skydisc "},
            {"click 500 182\ntype 0.2", "skydisc "},
            {"click 500 206\ntype 30", "skydisc "},
            {"press Clouds\npress Vanilla cloud shading: ON", "clouds "},
            {"click 190 182\ntype FF0000", "clouds "},
            {"click 500 62\ntype 0.3", "clouds "},
            {"click 500 86\ntype 0.5", "clouds "},
            {"click 500 134\ntype 0.5", "clouds "},
            {"click 500 158\ntype 100", "clouds "},
            {"press Automatic horizon fog blend: OFF", "clouds "},
            {"widgets\npress Story clouds: OFF\ntick 2", "clouds "},
            {"click 500 182\ntype 6", "clouds "},
            {"click 500 206\ntype 30", "clouds "},
            {"click 500 230\ntype 0.5", "clouds "},
            {"click 500 254\ntype 5", ""},
            {"click 500 278\ntype 2", "clouds "},
            {"click 500 302\ntype 2.5", "clouds "},
            {"press Haze\npress Horizon haze: ON", "haze "},
            {"press Horizon haze: OFF", "haze "},
            {"press Biome haze: ON", "haze "},
            {"press Biome haze: OFF", "haze "},
            {"click 190 110\ntype 00FF00", "haze "},
            {"click 500 62\ntype 1", "haze "},
            {"click 500 86\ntype 0.5", "haze "},
            {"click 500 110\ntype 0\nclick 500 134\ntype 20\nclick 500 158\ntype 60\nclick 500 182\ntype 300", ""},
    };

    @TempDir
    Path gameDir;

    @Test
    void everyControlOfTheThreeTabsChangesTheConfigAndItsRenderLineAtOnce() throws Exception {
        // The pack's cloud shader lets the story clouds step log its diagnostic and show the
        // conflict line checked below.
        Path shader = gameDir.resolve("resourcepacks/mypack/assets/minecraft/shaders/core/rendertype_clouds.vsh");
        Files.createDirectories(shader.getParent());
        Files.writeString(shader, "void main() {}\n");
        // Runs night first, then dusk, then day, each on the config the previous run saved.
        steps(18000, NIGHT);
        steps(12500, SUNSET);
        List<String> out = steps(6000, DAY);

        assertTrue(out.contains("INFO atmospherics - Shader diagnostic: minecraft:shaders/core/rendertype_clouds.vsh source=file/mypack"));
        assertTrue(out.contains("gui Story clouds conflict with mypack"));
        // The Exit button at y=316 with height 20 still falls inside the 540-pixel-high window.
        assertTrue(StandInConsole.line(out, "32 button").endsWith(" 316 300 20 active=true visible=true Exit"), "clouds tab fits 960x540");

        FogConfig c = StandInConsole.readConfig(gameDir);
        HazeSettings haze = c.biomes.get("minecraft:plains").haze;
        // The expected booleans are listed in the same order as the fields beside them. Each one
        // is the state left after that toggle was pressed an odd or even number of times in the
        // scripts.
        assertEquals(List.of(true, false, true, true, true, false, true, true, true, true, true),
                List.of(c.sky.enabled, c.sky.renderNightSky, c.disableTwilightRing, c.removeSkyInVoid, c.clouds.enabled,
                        c.clouds.vanillaShading, c.clouds.renderNightClouds, c.clouds.autoHorizonFogBlend, c.clouds.storeModeCloud,
                        c.haze.enabled, haze.enabled));
        assertEquals(List.of(0xFF0000, 0xFF0000, 0x00FF00),
                List.of(c.biomes.get("minecraft:plains").skyColor, c.biomes.get("minecraft:plains").cloudColor, haze.color));
        // These values come from the typed steps: tint 1, night darkening 0.2 (night run), then
        // blend strength 900, horizon 3, radius 3, gradient 0.2 and shift 30.
        assertEquals(List.of(1f, 0.2f, 900f, 3f, 3f, 0.2f, 30f),
                List.of(c.sky.tintStrength, c.sky.nightDarkening, c.sky.fogBlendStrength, c.sky.fogBlendHorizon,
                        c.sky.fogBlendHorizonRadius, c.sky.fogBlendHorizonGradient, c.sky.fogBlendHorizonShift));
        assertEquals(List.of(0.3f, 0.5f, 0.5f, 0.5f, 100f, 6f, 30f, 0.5f, 5f, 2f, 2.5f),
                List.of(c.clouds.tintStrength, c.clouds.fogColorMixStrength, c.clouds.nightDarkening, c.clouds.renderDistanceScale,
                        c.clouds.horizonFogBlend, c.clouds.storeModeCloudHeight, c.clouds.storeModeCloudLayerHeight,
                        c.clouds.storeModeCloudOpacity, c.clouds.storeModeCloudSpeed, c.clouds.storeModeCloudWidth,
                        c.clouds.storeModeCloudLength));
        assertEquals(List.of(1f, 0.5f, 0f, 20f, 60f, 300f),
                List.of(haze.strength, haze.brightness, haze.bottomY, haze.middleY, haze.topY, haze.radius));
    }

    /** Opens the screen at the time of day, runs the steps with a frame after each, checks each step's line changed. */
    private List<String> steps(int time, String[][] steps) throws Exception {
        // Sets the time, ticks, opens with B, enters the sub-screen and renders once. That first
        // render is frame 0, the baseline for the first step.
        StringBuilder script = new StringBuilder("time " + time + "\ntick\nkey B\ntick\npress Sky, clouds, haze...\nrender\n");
        for (String[] step : steps) {
            script.append(step[0]).append("\nrender\n");
        }
        List<String> out = FogConfigScreenTest.open(gameDir, Map.of(), "minecraft:plains", script.toString());
        // Each fog line starts a new frame, and lines before the first fog line belong to no
        // frame.
        List<List<String>> frames = new ArrayList<>();
        for (String line : out) {
            if (line.startsWith("fog ")) {
                frames.add(new ArrayList<>());
            }
            if (!frames.isEmpty()) {
                // The camera, tick count and drift offset of the clouds move with time on their own.
                frames.get(frames.size() - 1).add(line.startsWith("clouds ") ? line.replaceAll(" (camera|ticks|offset)=\\S+", "") : line);
            }
        }
        // One frame comes from the opening render and one from each step; a mismatch means a
        // render or fog line is missing.
        assertEquals(steps.length + 1, frames.size());
        for (int i = 0; i < steps.length; i++) {
            String kind = steps[i][1];
            if (!kind.isEmpty()) {
                // Frame i is before step i and frame i+1 is after it; the step's own command text
                // is the failure message.
                assertNotEquals(StandInConsole.line(frames.get(i), kind), StandInConsole.line(frames.get(i + 1), kind), steps[i][0]);
            }
        }
        return out;
    }

    @Test
    void outOfRangeFieldTextIsHeldToTheSanitizeRanges() throws Exception {
        // Intensity 9 is held to 4. End 200 is raised to 501, one above the start of 500. Haze
        // bottom 30 pushes middle and top to 32 and 34, each 2 above the one below. Night start
        // -500 is held to -100.
        List<String> out = FogConfigScreenTest.open(gameDir, FogConfigScreenTest.INTENSITY + "type 9\n"
                + FogConfigScreenTest.START + "type 500\n" + FogConfigScreenTest.END + "type 200\nrender\n"
                + "press Sky, clouds, haze...\npress Haze\nclick 500 110\ntype 30\nrender\n"
                + "press Done\npress Night fog...\nclick 330 244\ntype -500\nrender\n");

        for (String label : List.of("Intensity: 4.00", "End distance: 501.00", "Haze middle Y: 32.00", "Haze top Y: 34.00",
                "Night start distance: -100.00")) {
            assertTrue(out.contains("gui " + label), label);
        }
        var plains = StandInConsole.readConfig(gameDir).biomes.get("minecraft:plains");
        assertEquals(List.of(4f, 500f, 501f, -100f, 30f, 32f, 34f), List.of(plains.intensity, plains.startDistance,
                plains.endDistance, plains.nightStartDistance, plains.haze.bottomY, plains.haze.middleY, plains.haze.topY));
    }

    @Test
    void theStarsSwitchTurnsTheStarSettingsOnAndOffAndIsSaved() throws Exception {
        // A non-zero star amount ensures the stars line reflects the switch.
        FogConfig config = new FogConfig();
        config.stars.amount = 50;
        StandInConsole.writeConfig(gameDir, config);
        List<String> out = FogConfigScreenTest.open(gameDir, Map.of(), "minecraft:plains", "time 18000\ntick\nkey B\ntick\n"
                + "press Sky, clouds, haze...\npress Stars: OFF\nrender\npress Stars: ON\nrender\npress Stars: OFF\n");

        // Each label shows the current state, so pressing OFF turns the stars on. Two renders
        // print stars lines with different index counts, and the third press leaves the saved
        // switch on.
        assertEquals(List.of("4500", "9000"), StandInConsole.lines(out, "stars ").stream().map(l -> l.split("indices=")[1]).toList());
        assertTrue(StandInConsole.readConfig(gameDir).stars.enabled);
    }
}
