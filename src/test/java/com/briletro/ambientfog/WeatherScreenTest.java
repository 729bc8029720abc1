/*
 * Opens the weather screen with B and then Weather, and edits the rain and thunder darkening
 * profiles. The edits go through the value fields, a slider drag and the Reset and tab buttons.
 * The tests then check the widget lines printed by `widgets`, the screen reached afterwards, and
 * the profiles saved to the config. The @BeforeEach step writes a default FogConfig, so every
 * unedited value in the assertions is a default.
 */
package com.briletro.ambientfog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.briletro.ambientfog.config.FogConfig;
import com.briletro.ambientfog.config.WeatherDarkeningProfile;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The weather screen edits the rain and thunder profiles with sliders and fields, resets one, saves.
// Value fields (x 315..370) left of the sliders: fog y=193, sky 217, clouds 241, fog start 265, fog end 289.
class WeatherScreenTest {
    @TempDir
    Path gameDir;

    @BeforeEach
    void defaultWeather() throws Exception {
        StandInConsole.writeConfig(gameDir, new FogConfig());
    }

    @Test
    void rainAndThunderAreEditedResetAndSaved() throws Exception {
        // Rain fog is typed as 0.5, and the drag across the clouds row sets rain clouds. On
        // Thunder, sky is typed as 0.9, then Reset runs, then fog end is typed as 12. Finally Rain
        // is shown again before `widgets`.
        List<String> out = StandInConsole.run(gameDir, """
                world minecraft:plains
                key B
                tick
                press Weather
                click 340 203
                type 0.5
                drag 500 251
                drag 645 251
                release
                press Thunder
                click 340 227
                type 0.9
                press Reset
                click 340 299
                type 12
                press Rain
                widgets
                press Done
                screen
                """);

        // Widget 0 is the Rain tab button, inactive because Rain is the tab being shown.
        assertEquals("0 button 315 165 162 20 active=false visible=true Rain", StandInConsole.line(out, "0 "));
        assertEquals("Fog darkening: 0.50", StandInConsole.line(out, "3 slider").split("visible=true ")[1]);
        // The drag ends at x 645, far enough right to give the top value, 1.00.
        assertEquals("Cloud darkening: 1.00", StandInConsole.line(out, "7 slider").split("visible=true ")[1]);
        assertEquals("screen FogConfigScreen \"Atmospherics\"", StandInConsole.line(out, "screen "));
        FogConfig saved = StandInConsole.readConfig(gameDir);
        assertProfile(saved.weather.rain, 0.5f, 0.15f, 1.0f, 1.0f, 1.0f);
        // Fog end was typed after Reset, so 12 survives the reset.
        assertProfile(saved.weather.thunder, 0.18f, 0.18f, 0.20f, 1.0f, 12.0f); // sky 0.9 was reset
    }

    @Test
    void fieldTextOutOfRangeIsHeldToTheRangeAndANonNumberLeavesTheValue() throws Exception {
        // Typing 5 into fog and -3 into fog start tests both ends of the range. "abc" goes into
        // sky, and BACKSPACE clears the clouds field before 0.4 is typed.
        List<String> out = StandInConsole.run(gameDir, """
                world minecraft:plains
                key B
                tick
                press Weather
                click 340 203
                type 5
                click 340 227
                type abc
                click 340 275
                type -3
                click 340 251
                key BACKSPACE
                type 0.4
                widgets
                key ESCAPE
                """);

        assertEquals("Fog darkening: 1.00", StandInConsole.line(out, "3 slider").split("visible=true ")[1]);
        assertEquals("Sky darkening: 0.15", StandInConsole.line(out, "5 slider").split("visible=true ")[1]);
        // Fog start is held at 0.0 from -3, and fog 1.0 comes from 5.
        assertProfile(StandInConsole.readConfig(gameDir).weather.rain, 1.0f, 0.15f, 0.4f, 0.0f, 1.0f); // clouds cleared, then typed
    }

    /**
     * All five values are compared as one list, so a failure shows the whole profile.
     */
    private static void assertProfile(WeatherDarkeningProfile p, float fog, float sky, float clouds, float start, float end) {
        assertEquals(List.of(fog, sky, clouds, start, end), List.of(p.fog, p.sky, p.clouds, p.fogStart, p.fogEnd));
    }
}
