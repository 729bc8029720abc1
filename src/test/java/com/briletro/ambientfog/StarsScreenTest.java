package com.briletro.ambientfog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.briletro.ambientfog.config.FogConfig;
import com.briletro.ambientfog.config.StarsSettings;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The stars screen's day and night tabs, the three sliders' fields and the day-stars switch are saved,
// and the stars drawn follow them; a cleared field takes the number typed next. Value fields (x 315..348):
// amount y=202, brightness 226, twinkle 250.
class StarsScreenTest {
    @TempDir
    Path gameDir;

    @BeforeEach
    void starsOn() throws Exception {
        // Stars are switched on here, so the printed draw lines depend only on the values edited
        // on the screen.
        FogConfig config = new FogConfig();
        config.stars.enabled = true;
        StandInConsole.writeConfig(gameDir, config);
    }

    @Test
    void nightAndDayStarsAreSetSavedAndDrawn() throws Exception {
        // The first render runs at time 6000 before any edit, with day stars off. The second runs
        // at time 18000 while the stars screen is open with the night values. The last runs after
        // Done, back at time 6000, with the day values.
        List<String> out = StandInConsole.run(gameDir, """
                world minecraft:plains
                time 6000
                render
                time 18000
                key B
                tick
                press Stars
                click 330 212
                type 250
                click 330 236
                type 0.5
                click 330 260
                type 0
                screen
                render
                press Day
                press Day stars: OFF
                click 330 212
                type 50
                click 330 236
                key BACKSPACE
                type 0.8
                click 330 260
                type 0
                press Done
                time 6000
                screen
                render
                """);

        // Each `screen` command prints the current screen, so these two indexes cut the output
        // into before, during and after the edits.
        int night = out.indexOf("screen StarsConfigScreen \"Stars\"");
        int day = out.indexOf("screen FogConfigScreen \"Atmospherics\"");
        assertEquals(List.of(), StandInConsole.lines(out.subList(0, night), "stars "), "no day stars while switched off");
        // `line` keeps only the first match; amount 250 draws extra layers after it, which this
        // check does not look at.
        assertEquals("stars brightness=0.5 indices=9000", StandInConsole.line(out.subList(night, day), "stars "));
        // Day amount 50 gives half of the 9000 indices.
        assertEquals(List.of("stars brightness=0.8 indices=4500"), StandInConsole.lines(out.subList(day, out.size()), "stars "));

        StarsSettings saved = StandInConsole.readConfig(gameDir).stars;
        assertEquals(List.of(250f, 0.5f, 0f), List.of(saved.amount, saved.brightness, saved.twinkle));
        assertEquals(List.of(50f, 0.8f, 0f), List.of(saved.dayAmount, saved.dayBrightness, saved.dayTwinkle));
        assertEquals(true, saved.dayStars);
    }

    /**
     * Typed 12.6 is saved as 13, and 7 is saved as the top of the range, 2. The text "x" leaves
     * twinkle at 0.35. ESCAPE still writes the file that is read back afterwards.
     */
    @Test
    void amountIsWholeFieldsAreHeldToTheRangeAndTheTabsKeepTheirOwnValues() throws Exception {
        List<String> out = StandInConsole.run(gameDir, """
                world minecraft:plains
                key B
                tick
                press Stars
                click 330 212
                type 12.6
                click 330 236
                type 7
                click 330 260
                type x
                press Day
                widgets
                key ESCAPE
                """);

        // Widget 3 on the Day tab shows that tab's own amount, 100, not the 13 typed on the night
        // tab.
        assertEquals("Amount: 100", StandInConsole.line(out, "3 slider").split("visible=true ")[1]);
        StarsSettings saved = StandInConsole.readConfig(gameDir).stars;
        assertEquals(List.of(13f, 2f, 0.35f), List.of(saved.amount, saved.brightness, saved.twinkle));
        assertEquals(100f, saved.dayAmount);
    }
}
