/*
 * Drives the main config screen through console scripts and checks widget dumps, the fog lines
 * printed by `render`, the `screen` lines of each screen switch, the saved config and the
 * file-dialog results. open writes a starter config only when none exists yet, so several runs in
 * one test build on what earlier runs saved. Any "no widget" or "error" line fails the test. The
 * short overload joins a plains/desert world and presses B between two ticks, and the field
 * constants give the click points of the edit fields, each followed by a `type` command.
 */
package com.briletro.ambientfog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletro.ambientfog.config.BiomeFogSettings;
import com.briletro.ambientfog.config.FogConfig;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The main config screen that B opens, driven through the console.
class FogConfigScreenTest {
    // Field centres on the 960x540 screen: colour, intensity, density, start, end.
    static final String COLOUR = "click 200 86\n";
    static final String INTENSITY = "click 200 110\n";
    static final String DENSITY = "click 200 134\n";
    static final String START = "click 200 158\n";
    static final String END = "click 200 182\n";

    @TempDir
    Path gameDir;

    /** Writes a config with the mod switched on and starts the console script in a world of the biomes. */
    static List<String> open(Path gameDir, Map<String, String> env, String world, String script) throws Exception {
        // Only the first run in a test writes this config; later runs reuse the saved file.
        if (!Files.exists(StandInConsole.configFile(gameDir))) {
            FogConfig config = new FogConfig();
            config.masterEnabled = true;
            config.biomes.put("minecraft:plains", new BiomeFogSettings());
            StandInConsole.writeConfig(gameDir, config);
        }
        List<String> out = StandInConsole.run(gameDir, env, "world " + world + "\n" + script);
        // An unknown widget name or a console error fails the test, with the full output shown.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("no widget") || l.startsWith("error")), String.join("\n", out));
        return out;
    }

    static List<String> open(Path gameDir, String script) throws Exception {
        // The player joins at the default position, then B is pressed between two ticks before the
        // script runs.
        return open(gameDir, Map.of(), "minecraft:plains minecraft:desert", "tick\nkey B\ntick\n" + script);
    }

    @Test
    void bOpensOnThePlayersBiomeWhoseEditsReachTheFogLineAndTheConfig() throws Exception {
        // Builds a script that opens each sub-screen, dumps it, leaves by its Done or Back button
        // and dumps again. Each visit therefore logs one sub-screen followed by FogConfigScreen.
        String back = "";
        for (String[] pair : new String[][] {{"Sky, clouds, haze...", "Done"}, {"Night fog...", "Done"}, {"Weather", "Done"},
                {"Stars", "Done"}, {"Preset Library", "Back"}, {"What's New", "Back"}, {"Biome: minecraft:desert", "Back"}}) {
            back += "press " + pair[0] + "\nscreen\npress " + pair[1] + "\nscreen\n";
        }
        // Moving to x 96 puts the player in desert before B is pressed. Each field edit is
        // followed by a render that prints a fog line, and the last colour "12345G" is not valid
        // hex.
        List<String> out = open(gameDir, Map.of(), "minecraft:plains minecraft:desert", "pos 96 80 0\ntick\nkey B\ntick\nwidgets\n"
                + COLOUR + "type 404040\nrender\n" + INTENSITY + "type 2\nrender\n" + DENSITY + "type 2\nrender\n"
                + START + "type 10\nrender\n" + END + "type 80\nrender\n" + COLOUR + "type 12345G\nrender\n" + back);

        // The top button names the biome the player stands in.
        assertEquals("0 button 174 28 300 20 active=true visible=true Biome: minecraft:desert", StandInConsole.line(out, "0 button"));
        // Intensity 2 doubles 0x404040 to 0x808080. Density 2 halves 2..150 to 1..75. Start 10 and
        // end 80 show as 5 and 40 after that same halving. The invalid colour changes nothing.
        assertEquals(List.of("fog color=#404040 start=2.0 end=150.0", "fog color=#808080 start=2.0 end=150.0",
                "fog color=#808080 start=1.0 end=75.0", "fog color=#808080 start=5.0 end=75.0",
                "fog color=#808080 start=5.0 end=40.0", "fog color=#808080 start=5.0 end=40.0"), StandInConsole.lines(out, "fog"));
        // The saved settings hold the typed values, without the density halving seen in the fog
        // lines.
        BiomeFogSettings desert = StandInConsole.readConfig(gameDir).biomes.get("minecraft:desert");
        assertEquals(List.of(0x404040, 2.0f, 2.0f, 10.0f, 80.0f),
                List.of(desert.fogColor, desert.intensity, desert.fogDensity, desert.startDistance, desert.endDistance));
        // The second word of each screen line is the screen's class name.
        List<String> screens = StandInConsole.lines(out, "screen ").stream().map(l -> l.split(" ")[1]).toList();
        assertEquals(List.of("SkyConfigScreen", "NightFogScreen", "WeatherConfigScreen", "StarsConfigScreen", "PresetLibraryScreen",
                "WhatsNewScreen", "BiomeListScreen"), screens.stream().filter(s -> !s.equals("FogConfigScreen")).toList());
        // One return to the main screen for each of the seven visits.
        assertEquals(7, screens.stream().filter(s -> s.equals("FogConfigScreen")).count());
    }

    @Test
    void everyWidgetIsOnTheScreenAtGuiScale2And3() throws Exception {
        // Two dumps are taken: one at the starting scale (960x540) and one after switching to GUI
        // scale 3 (640x360).
        List<List<String>> scales = StandInConsole.perScreen(open(gameDir, "screen\nwidgets\nguiscale 3\nscreen\nwidgets\n"));

        assertEquals(2, scales.size());
        for (int i = 0; i < 2; i++) {
            int width = i == 0 ? 960 : 640;
            int height = i == 0 ? 540 : 360;
            // Widget lines start with an index and a kind, and words 2 to 5 are x, y, width and
            // height.
            List<String> widgets = scales.get(i).stream().filter(l -> l.matches("\\d+ \\w+ .*")).toList();
            assertEquals(31, widgets.size());
            assertTrue(widgets.stream().allMatch(l -> {
                String[] w = l.split(" ");
                // Each widget must lie wholly inside the screen on both axes.
                return Integer.parseInt(w[2]) >= 0 && Integer.parseInt(w[2]) + Integer.parseInt(w[4]) <= width
                        && Integer.parseInt(w[3]) >= 0 && Integer.parseInt(w[3]) + Integer.parseInt(w[5]) <= height;
            }), String.join("\n", widgets));
        }
    }

    @Test
    void choosingABiomeSendsATeleportToTheNearestOneInItsDimension() throws Exception {
        // Desert is listed first, so the player starts there. Pressing Plains teleports within the
        // overworld, then the NETHER tab's Nether Wastes teleports to the nether, and B is pressed
        // again after Escape.
        List<String> out = open(gameDir, Map.of(), "minecraft:desert minecraft:plains minecraft:nether_wastes",
                "cheats on\ngamemode creative\ntick\nkey B\ntick\npress Biome: minecraft:desert\npress Plains\nrender\n"
                        + "press Biome: minecraft:plains\npress NETHER\npress Nether Wastes\nkey ESCAPE\nkey B\ntick\nscreen\nwidgets\n");

        // Both teleports land at the same coordinates, but each in its biome's own dimension.
        assertEquals(List.of("server: teleported Player to 64 80 0 in minecraft:overworld",
                "server: teleported Player to 64 80 0 in minecraft:the_nether"), StandInConsole.lines(out, "server: teleported"));
        assertTrue(out.contains("gui Teleporting to the nearest minecraft:plains"));
        // After the nether teleport, B opens on the player's new biome.
        assertTrue(StandInConsole.line(out, "0 button").endsWith("Biome: minecraft:nether_wastes"), "B opens where the player is now");
    }

    @Test
    void exportImportAndImportIntoTheLibraryGoThroughTheFileDialog() throws Exception {
        String files = "press Export...\npress Import...\npress Import into preset library...\n";
        // No PRESET_DIALOG_PATH is set, so the dialogs pick nothing: no status message appears,
        // but the colour edit is still saved.
        List<String> cancelled = open(gameDir, COLOUR + "type 123456\n" + files + "render\n");
        assertTrue(cancelled.stream().noneMatch(l -> l.matches("gui (Exported|Imported|Added|Failed).*")));
        assertEquals(0x123456, StandInConsole.readConfig(gameDir).biomes.get("minecraft:plains").fogColor);
        assertFalse(Files.exists(gameDir.resolve("config/ambientfog/presets")), "no preset imported");

        // The file the dialog returns, given through PRESET_DIALOG_PATH.
        Path picked = gameDir.resolve("picked/my_fog.json");
        // Exports 0x404040, edits the colour to 0x654321, imports the export back, adds it to the
        // library and opens the library.
        List<String> out = open(gameDir, Map.of("PRESET_DIALOG_PATH", picked.toString()), "minecraft:plains",
                "tick\nkey B\ntick\n" + COLOUR + "type 404040\npress Export...\nrender\n" + COLOUR + "type 654321\n"
                        + "press Import...\nrender\npress Import into preset library...\nrender\npress Preset Library\nwidgets\n");

        assertTrue(out.contains("gui Exported to my_fog.json"));
        assertEquals(0x404040, new Gson().fromJson(Files.readString(picked), FogConfig.class).biomes.get("minecraft:plains").fogColor);
        // The second fog line is the render after the import, which shows the exported colour
        // again instead of 0x654321.
        assertEquals("fog color=#404040 start=2.0 end=150.0", StandInConsole.lines(out, "fog").get(1), "imported back");
        assertEquals(0x404040, StandInConsole.readConfig(gameDir).biomes.get("minecraft:plains").fogColor);
        assertTrue(out.contains("gui Added my_fog to the preset library"));
        // The library copy is byte-for-byte the picked file.
        assertEquals(Files.readString(picked), Files.readString(gameDir.resolve("config/ambientfog/presets/my_fog.json")));
        // The file name appears in the library list with its underscore shown as a space.
        assertTrue(out.stream().anyMatch(l -> l.matches("\\d+ button .* my fog")), "listed as a local preset");
    }

    @Test
    void aMalformedFileFailsToImportAndChangesNothing() throws Exception {
        Path picked = gameDir.resolve("picked/cut.json");
        Files.createDirectories(picked.getParent());
        // JSON cut off mid-object.
        Files.writeString(picked, "{\"version\": 27, \"biomes\": {\"minecraft:plains\": {\"fogColor\": 12");

        List<String> out = open(gameDir, Map.of("PRESET_DIALOG_PATH", picked.toString()), "minecraft:plains",
                "tick\nkey B\ntick\n" + COLOUR + "type 123456\npress Import...\nrender\n");

        assertTrue(out.contains("gui Failed: cut.json"));
        // The failed import leaves the earlier colour edit in place.
        assertEquals(0x123456, StandInConsole.readConfig(gameDir).biomes.get("minecraft:plains").fogColor);
    }

    @Test
    void bothResetsRewriteTheConfigOnlyAfterYes() throws Exception {
        // Pressing No on both resets leaves the saved edit unchanged.
        open(gameDir, COLOUR + "type 123456\npress Reset to defaults\npress No\npress Reset to source preset\npress No\n");
        assertEquals(0x123456, StandInConsole.readConfig(gameDir).biomes.get("minecraft:plains").fogColor);

        List<String> out = open(gameDir, "press Reset to defaults\npress Yes\nscreen\nrender\n");
        FogConfig defaults = StandInConsole.readConfig(gameDir);
        // After Reset to defaults only the plains entry remains, and the master switch is off.
        assertEquals(List.of("minecraft:plains"), List.copyOf(defaults.biomes.keySet()));
        assertEquals(List.of(false, 0x96C8FA), List.of(defaults.masterEnabled, defaults.biomes.get("minecraft:plains").fogColor));
        // The main screen is back, and its status text shows fog OFF.
        assertTrue(out.contains("screen FogConfigScreen \"Atmospherics\"") && out.contains("gui Atmospherics fog: OFF"));

        out = open(gameDir, "press Continue\ntick\npress Reset to source preset\npress Yes\nrender\n");
        var source = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/assets/atmospherics/presets/source_biome_fog.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        // Reset to source preset writes the same biome keys as the bundled source preset file.
        assertEquals(source.getAsJsonObject("biomes").keySet(), StandInConsole.readConfig(gameDir).biomes.keySet());
        assertTrue(out.contains("gui Config reset to the source preset"));
    }
}
