/*
 * Drives the biome list screen with console scripts and checks the widget dumps and the saved
 * config. Each test writes a default config, joins a world whose first listed biome is the one the
 * player stands in, presses B, and then presses the biome button to reach the list. The output is
 * split into one part per `screen` dump, and biome rows are picked out by their 330x20 size.
 */
package com.briletro.ambientfog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletro.ambientfog.config.FogConfig;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The biome list sorts the world's biomes into Overworld, Nether and End tabs, scrolls, and keeps the
// completed marks in completedBiomes.
class BiomeListScreenTest {
    // 22 overworld biomes (18 rows are shown), three nether and two end ones.
    static final String BIOMES = """
            minecraft:the_end minecraft:nether_wastes minecraft:plains minecraft:bamboo_jungle \
            minecraft:beach minecraft:birch_forest minecraft:cherry_grove minecraft:cold_ocean minecraft:dark_forest \
            minecraft:desert minecraft:flower_forest minecraft:forest minecraft:grove minecraft:ice_spikes minecraft:jungle \
            minecraft:meadow minecraft:mushroom_fields minecraft:ocean minecraft:river minecraft:savanna minecraft:snowy_plains \
            minecraft:swamp minecraft:crimson_forest minecraft:basalt_deltas minecraft:end_highlands""";

    @TempDir
    Path gameDir;

    @Test
    void biomesAreSortedIntoTabsScrollAndTheirMarksAreSaved() throws Exception {
        // Start from a known config file, so the completedBiomes list read back at the end
        // reflects only this script's clicks.
        StandInConsole.writeConfig(gameDir, new FogConfig());

        // The player stands in badlands.
        List<String> out = StandInConsole.run(gameDir, "world minecraft:badlands minecraft:taiga " + BIOMES + """

                key B
                tick
                press Biome: minecraft:badlands
                screen
                widgets
                scroll 600 200 -3
                screen
                widgets
                press NETHER
                screen
                widgets
                click 428 62
                press END
                click 428 85
                press OVERWORLD
                click 428 62
                click 428 62
                drag 785 60
                drag 785 480
                release
                screen
                widgets
                press END
                screen
                widgets
                """);

        // The script has five `screen` commands, so five dumps are expected. On a mismatch the
        // whole output is shown.
        List<List<String>> parts = StandInConsole.perScreen(out);
        assertEquals(5, parts.size(), String.join("\n", out));

        // The OVERWORLD tab button is inactive while its own tab is the one on view.
        assertTrue(parts.get(0).contains("0 button 418 24 114 20 active=false visible=true OVERWORLD"));
        // Rows sort by display name, so Badlands leads the overworld tab.
        assertEquals(List.of("Badlands", "Bamboo Jungle", "Beach"), names(parts.get(0), " 330 20 ").subList(0, 3));
        // Scrolling -3 over the list moves the view three rows down, from Badlands to the fourth
        // row, Birch Forest.
        assertEquals("Birch Forest", names(parts.get(1), " 330 20 ").get(0));
        // The Nether tab holds only the three nether biomes, again in name order.
        assertEquals(List.of("Basalt Deltas", "Crimson Forest", "Nether Wastes"), names(parts.get(2), " 330 20 "));
        List<String> end = names(parts.get(3), " 330 20 ");
        // Taiga sorts last of the overworld rows, so seeing it last means the drag reached the
        // bottom.
        assertEquals("Taiga", end.get(end.size() - 1), "the scroll bar dragged to the bottom");
        assertEquals(List.of("End Highlands", "The End"), names(parts.get(4), " 330 20 "));
        // In the End tab, the click on the second row (y 85) marked The End with X, while End
        // Highlands keeps "-".
        assertEquals(List.of("-", "X"), names(parts.get(4), " 20 20 "));
        // The two overworld clicks on the first row toggled a mark on and then off again, so only
        // the Nether and End marks are saved.
        assertEquals(List.of("minecraft:basalt_deltas", "minecraft:the_end"), StandInConsole.readConfig(gameDir).completedBiomes);
    }

    @Test
    void itOpensWithThePlayersBiomeInViewTheListFullAndItsTitleShown() throws Exception {
        // Default config, as in the test above.
        StandInConsole.writeConfig(gameDir, new FogConfig());

        // The player starts in taiga this time, with badlands as the second biome.
        List<String> out = StandInConsole.run(gameDir, "world minecraft:taiga minecraft:badlands " + BIOMES
                + "\nkey B\ntick\npress Biome: minecraft:taiga\nwidgets\nrender");

        List<String> shown = names(out, " 330 20 ");
        // 22 overworld rows exceed the 18 visible ones, so the view is full.
        assertEquals(18, shown.size(), String.join(", ", shown));
        // Taiga is row 22 of 22, so bringing it into view scrolls to the end: rows 5 to 22 are
        // shown, and row 5 is Cherry Grove.
        assertEquals(List.of("Cherry Grove", "Taiga"), List.of(shown.get(0), shown.get(17)));
        // Both texts appear as `gui` lines printed by the final `render`.
        assertTrue(out.containsAll(List.of("gui Biomes", "gui Pick a biome to edit it and teleport to the nearest one")), "title and subtitle drawn");
    }

    // The messages of the listed widgets with that size: " 330 20 " biome buttons, " 20 20 " their marks.
    private static List<String> names(List<String> widgets, String size) {
        // A widget line's message is everything after "visible=true ".
        return widgets.stream().filter(l -> l.contains(size)).map(l -> l.split("visible=true ")[1]).toList();
    }
}
