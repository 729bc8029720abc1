package com.briletro.ambientfog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletro.ambientfog.config.FogConfig;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// After a version change B shows What's New first and its Continue marks the version seen;
// from the config screen What's New shows the changelog, which scrolls, and Back returns.
class WhatsNewScreenTest {
    private static final String WHATS_NEW = "screen WhatsNewScreen \"What's New\"";
    private static final String CONFIG = "screen FogConfigScreen \"Atmospherics\"";

    @TempDir
    Path gameDir;

    @Test
    void afterAVersionChangeBShowsWhatsNewAndContinueMarksTheVersionSeen() throws Exception {
        FogConfig config = new FogConfig();
        // "2.3" differs from the 2.5 that writeConfig would fill in, so this run counts as a
        // version change.
        config.lastSeenModVersion = "2.3";
        StandInConsole.writeConfig(gameDir, config);

        List<String> out = StandInConsole.run(gameDir, """
                world minecraft:plains
                key B
                tick
                screen
                press Continue
                screen
                key ESCAPE
                key B
                tick
                screen
                """);

        // The three `screen` commands come after the first B, after Continue, and after ESCAPE and
        // a second B.
        assertEquals(List.of(WHATS_NEW, CONFIG, CONFIG), StandInConsole.lines(out, "screen "));
        assertEquals("2.5", StandInConsole.readConfig(gameDir).lastSeenModVersion);
    }

    @Test
    void fromTheConfigScreenTheChangelogScrollsAndBackReturns() throws Exception {
        StandInConsole.writeConfig(gameDir, new FogConfig());

        // Forty steps of -1 are enough to scroll to the oldest section, which the `bottom` checks
        // rely on.
        List<String> out = StandInConsole.run(gameDir, """
                world minecraft:plains
                key B
                tick
                press What's New
                screen
                render
                """ + "scroll 480 200 -1\n".repeat(40) + """
                screen
                render
                press Back
                screen
                """);

        // The parts start at each `screen` line: the first is before scrolling, the second after
        // it, and the third after Back.
        List<List<String>> parts = StandInConsole.perScreen(out);
        List<String> top = parts.get(0);
        List<String> bottom = parts.get(1);
        assertEquals(WHATS_NEW, top.get(0));
        assertTrue(top.containsAll(List.of("gui Changelog", "gui 2.5", "gui NEW", "gui Back")), String.join("\n", top));
        assertTrue(top.contains("gui 2.3"), "each bullet beside its item: the 2.5 items leave room for the next section");
        assertFalse(top.contains("gui 1.1"));
        assertTrue(bottom.contains("gui 1.1"), "scrolled to the oldest section:\n" + String.join("\n", bottom));
        assertFalse(bottom.contains("gui 2.5"));
        assertEquals(CONFIG, parts.get(2).get(0));
    }
}
