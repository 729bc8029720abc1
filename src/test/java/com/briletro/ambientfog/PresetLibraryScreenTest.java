/*
 * Runs scripted sessions through StandInConsole against a temporary game folder whose config is
 * reset before each test. It then checks three things: the printed screen and gui lines, the files
 * left in the local presets folder, and the config written back. The cases are saving, renaming
 * and applying with a preview; refusing an empty name and confirming delete and link; and
 * scrolling a long list with the wheel.
 */
package com.briletro.ambientfog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletro.ambientfog.config.BiomeFogSettings;
import com.briletro.ambientfog.config.FogConfig;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The preset library saves the current config as a local preset with its author and a preview JPG taken
// from the frame, shows it, renames, applies local and bundled presets, and asks before deleting or opening a link.
// The name field is at y=430..450.
class PresetLibraryScreenTest {
    @TempDir
    Path gameDir;

    /**
     * The local presets folder, resolved in setup. Presets are stored here as JSON, each with an
     * optional JPG preview, and tests write into it or list it.
     */
    Path presets;

    /**
     * The 0x123456 plains colour marks the starting config. Only the preset saved from it carries
     * that colour, so the last check of the first test can tell it was applied after the bundled
     * one.
     */
    @BeforeEach
    void plainsFogColour() throws Exception {
        FogConfig config = new FogConfig();
        BiomeFogSettings plains = new BiomeFogSettings();
        plains.fogColor = 0x123456;
        config.biomes.put("minecraft:plains", plains);
        StandInConsole.writeConfig(gameDir, config);
        presets = gameDir.resolve("config/ambientfog/presets");
    }

    @Test
    void saveCurrentWithAPreviewThenRenameAndApplyBundledAndLocalPresets() throws Exception {
        // Clicking at 600,440 focuses the name field. The first screen command comes right after
        // Save current, while the preview is taken. After three ticks the library is back and the
        // preset can be renamed. Then the bundled preset and the renamed local one are applied in
        // turn.
        List<String> out = StandInConsole.run(gameDir, """
                world minecraft:plains
                render
                key B
                tick
                press Preset Library
                click 600 440
                type My Look
                press Save current
                screen
                tick 3
                screen
                render
                click 600 440
                type Renamed
                press Rename
                press Bare Bones
                press Apply
                screen
                render
                press Preset Library
                press Renamed
                press Apply
                """);

        List<String> screens = StandInConsole.lines(out, "screen ");
        assertEquals("screen none", screens.get(0), "the library closes while the preview is taken");
        // The two indexOf calls find the first library screen and the first return to the main
        // screen. The lines between them are everything the library printed before the bundled
        // preset was applied.
        int library = out.indexOf("screen PresetLibraryScreen \"Preset Library\"");
        int applied = out.indexOf("screen FogConfigScreen \"Atmospherics\"");
        List<String> shown = out.subList(library, applied);
        assertTrue(shown.containsAll(List.of("gui > My Look", "gui Type: Local", "gui Author: Player", "gui Saved as My Look.json")),
                String.join("\n", shown));
        assertFalse(shown.contains("gui No preview"), "the library shows the preview");

        // Renamed with its preview; the preview is the frame: the sky above, the fog below.
        assertFalse(Files.exists(presets.resolve("My Look.json")));
        // The saved JSON keeps its author under presetAuthor, and the rename moved it to
        // Renamed.json.
        assertEquals("Player", JsonParser.parseString(Files.readString(presets.resolve("Renamed.json")))
                .getAsJsonObject().get("presetAuthor").getAsString());
        // The preview is read back at 1920x1080. The point 960,270 is the centre of the top half
        // (the sky) and 960,810 is the centre of the bottom half (the fog).
        BufferedImage preview = ImageIO.read(presets.resolve("Renamed.jpg").toFile());
        assertEquals(List.of(1920, 1080), List.of(preview.getWidth(), preview.getHeight()));
        assertColour(StandInConsole.line(out, "sky color=#"), preview.getRGB(960, 270));
        assertColour(StandInConsole.line(out, "fog color=#"), preview.getRGB(960, 810));

        // The bundled preset is read from the classpath, so the expected plains colour comes from
        // the resource itself and is not written into the test.
        var bareBones = JsonParser.parseReader(new InputStreamReader(getClass().getResourceAsStream(
                "/assets/atmospherics/presets/bare_bones.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        int bareBonesPlains = bareBones.getAsJsonObject("biomes").getAsJsonObject("minecraft:plains").get("fogColor").getAsInt();
        // Output from the first return to the main screen onward covers both applies. The bundled
        // colour is printed as six upper-case hex digits.
        List<String> afterBundled = out.subList(applied, out.size());
        assertTrue(afterBundled.contains("gui Applied: Bare Bones"));
        assertTrue(afterBundled.contains(String.format("gui %06X", bareBonesPlains)), String.join("\n", afterBundled));
        // Renamed was applied after the bundled preset, so the config ends with the colour it was
        // saved from.
        assertEquals(0x123456, StandInConsole.readConfig(gameDir).biomes.get("minecraft:plains").fogColor, "the local preset applied last");
    }

    @Test
    void anEmptyNameIsRefusedAndDeleteAndLinkAskFirst() throws Exception {
        // Mine.json is a default config with no JPG beside it, so selecting it prints "No
        // preview".
        Files.createDirectories(presets);
        Files.writeString(presets.resolve("Mine.json"), new Gson().toJson(new FogConfig()));

        // Save current is pressed with the name field empty. Delete is answered No and then Yes,
        // and Link is answered No and then Yes. No screen command follows the last Yes, so only
        // five screens are printed.
        List<String> out = StandInConsole.run(gameDir, """
                world minecraft:plains
                key B
                tick
                press Preset Library
                press Save current
                screen
                render
                press Mine
                press Delete
                screen
                press No
                screen
                widgets
                render
                press Delete
                press Yes
                screen
                widgets
                press Link
                screen
                press No
                press Link
                press Yes
                """);

        List<List<String>> parts = StandInConsole.perScreen(out);
        String library = "screen PresetLibraryScreen \"Preset Library\"";
        // Each part begins with its screen line: the library after the refused save, the delete
        // prompt, the library after No, the library after Yes, and the link prompt.
        assertEquals(List.of(library, "screen ConfirmScreen \"Delete preset?\"", library, library, "screen ConfirmScreen \"Open link?\""),
                parts.stream().map(part -> part.get(0)).toList());
        assertTrue(parts.get(0).containsAll(List.of("gui Enter a valid preset name", "gui Folder: " + presets.toAbsolutePath(),
                "gui Bundled preset: it can be applied, not renamed or deleted")), String.join("\n", parts.get(0)));
        assertTrue(parts.get(2).stream().anyMatch(l -> l.endsWith("visible=true > Mine")), "kept after No");
        assertTrue(parts.get(2).contains("gui No preview"), "a preset without a JPG");
        assertFalse(parts.get(3).stream().anyMatch(l -> l.endsWith("Mine")), "gone after Yes");
        // Exactly one open line appears, so the link is opened only after Yes, and the No before
        // it opens nothing.
        assertEquals(List.of("open https://modrinth.com/resourcepack/atmospheric-skies-fog"), StandInConsole.lines(out, "open "));
        // Files.list holds the folder open, so it sits in try-with-resources. An empty listing
        // shows both that the empty name wrote nothing and that Mine.json was removed.
        try (var files = Files.list(presets)) {
            assertEquals(List.of(), files.toList(), "nothing saved under an empty name, Mine deleted");
        }
    }

    @Test
    void theWheelScrollsTheListPastTheSelectedEntry() throws Exception {
        Files.createDirectories(presets);
        // With 14 local presets the list exceeds the 15 visible rows, so one wheel notch has room
        // to scroll.
        for (int i = 0; i < 14; i++) { // 4 bundled and 14 local presets, 15 rows shown
            Files.writeString(presets.resolve("Local " + i + ".json"), new Gson().toJson(new FogConfig()));
        }

        List<String> out = StandInConsole.run(gameDir, "world minecraft:plains\nkey B\ntick\npress Preset Library\nscroll 700 200 -1\nwidgets");

        // Widget 0 is the top list row after scrolling, and it is no longer the selected first
        // entry.
        assertEquals("0 button 524 36 222 20 active=true visible=true Atmospheric Skies & Fog", StandInConsole.line(out, "0 "),
                "the selected first entry scrolled out of view");
    }

    /**
     * Takes the six hex digits after '#' in the printed line and compares blue, green and red
     * against the pixel. Each channel may differ by up to 6, since JPG is lossy.
     */
    private static void assertColour(String rendered, int argb) {
        int expected = Integer.parseInt(rendered.substring(rendered.indexOf('#') + 1, rendered.indexOf('#') + 7), 16);
        for (int shift = 0; shift <= 16; shift += 8) {
            // Shift binds tighter than &, so this reads (argb >> shift) & 0xFF.
            int channel = argb >> shift & 0xFF;
            assertTrue(Math.abs(channel - (expected >> shift & 0xFF)) <= 6, rendered + " vs " + Integer.toHexString(argb));
        }
    }
}
