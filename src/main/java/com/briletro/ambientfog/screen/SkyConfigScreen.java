/*
 * Edits sky, cloud and haze settings under three tabs. Pressing a tab stores it in mode and
 * rebuilds the widgets through init, and the current tab's button is disabled. Each tab puts
 * switches and one colour field in the left column and sliders in the right, then places Done and
 * Exit under the taller column. Global sky, cloud and haze values share a tab with the biome's
 * colours and haze. apply sanitizes those global sections before the base class saves, then marks
 * the sky or the clouds for instant apply.
 */
package com.briletro.ambientfog.screen;

import com.briletro.ambientfog.AmbientFogClient;
import com.briletro.ambientfog.config.FogConfigManager;
import com.briletro.ambientfog.util.ShaderConflictDetector;

import java.util.Locale;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SkyConfigScreen extends SliderConfigScreen {
    private static final int COLUMN_WIDTH = 300;
    private static final int COLUMN_GAP = 12;

    /**
     * The tab being edited; it decides which widgets init builds and which target apply marks.
     */
    private enum Mode {
        SKY,
        CLOUDS,
        HAZE
    }

    /**
     * A new screen always opens on the sky tab.
     */
    private Mode mode = Mode.SKY;

    public SkyConfigScreen(Screen parent, String biomeId) {
        super(Component.translatable("screen.ambientfog.sky.title", biomeId), parent, biomeId);
    }

    @Override
    protected void init() {
        clearWidgets();
        FogConfigManager.ensureBiome(config, biomeId);

        contentWidth = COLUMN_WIDTH * 2 + COLUMN_GAP;
        left = (width - contentWidth) / 2;
        int right = left + COLUMN_WIDTH + COLUMN_GAP;
        int top = 28;

        // With contentWidth 612, tabWidth = (612 - 12) / 3 = 200, so the tabs start at left, left
        // + 206 and left + 412, and the last one ends at left + 612.
        int tabWidth = (contentWidth - 12) / 3;
        for (Mode tab : Mode.values()) {
            Button tabButton = addRenderableWidget(Button.builder(
                    Component.translatable("screen.ambientfog.sky.tab." + tab.name().toLowerCase(Locale.ROOT)), button -> {
                        mode = tab;
                        // Rebuilding through init clears the old tab's widgets and builds the new
                        // tab's.
                        init();
                    }).pos(left + tab.ordinal() * (tabWidth + 6), top).size(tabWidth, ROW_HEIGHT).build());
            // The button of the tab already shown is inactive.
            tabButton.active = mode != tab;
        }

        // Switches and the colour on the left, sliders on the right.
        int l = top + ROW_HEIGHT + ROW_GAP;
        // l and r track the next free row of the left and right columns separately, so the columns
        // can end at different heights.
        int r = l;
        if (mode == Mode.SKY) {
            l = toggle(left, l, COLUMN_WIDTH, "screen.ambientfog.sky.enabled", () -> config.sky.enabled, v -> config.sky.enabled = v);
            l = toggle(left, l, COLUMN_WIDTH, "screen.ambientfog.stars.enabled", () -> config.stars.enabled, v -> config.stars.enabled = v);
            l = toggle(left, l, COLUMN_WIDTH, "screen.ambientfog.sky.night_sky", () -> config.sky.renderNightSky, v -> config.sky.renderNightSky = v);
            l = toggle(left, l, COLUMN_WIDTH, "screen.ambientfog.sky.twilight_ring_off", () -> config.disableTwilightRing, v -> config.disableTwilightRing = v);
            l = toggle(left, l, COLUMN_WIDTH, "screen.ambientfog.sky.remove_in_void", () -> config.removeSkyInVoid, v -> config.removeSkyInVoid = v);
            // The base class keeps only one colour preview, so each tab builds exactly one colour
            // field.
            l = colorField(left, l, "screen.ambientfog.sky.color", () -> biome().skyColor, c -> biome().skyColor = c);
            r = slider(right, r, COLUMN_WIDTH, 0.0D, 1.0D, () -> config.sky.tintStrength, "screen.ambientfog.sky.tint", v -> config.sky.tintStrength = (float) v);
            r = slider(right, r, COLUMN_WIDTH, 0.0D, 1.0D, () -> config.sky.nightDarkening, "screen.ambientfog.sky.night_darkening", v -> config.sky.nightDarkening = (float) v);
            r = slider(right, r, COLUMN_WIDTH, 0.0D, 1000.0D, () -> config.sky.fogBlendStrength, "screen.ambientfog.sky.fog_blend", v -> config.sky.fogBlendStrength = (float) v);
            r = slider(right, r, COLUMN_WIDTH, 0.0D, 4.0D, () -> config.sky.fogBlendHorizon, "screen.ambientfog.sky.horizon", v -> config.sky.fogBlendHorizon = (float) v);
            r = slider(right, r, COLUMN_WIDTH, 0.25D, 4.0D, () -> config.sky.fogBlendHorizonRadius, "screen.ambientfog.sky.horizon_radius", v -> config.sky.fogBlendHorizonRadius = (float) v);
            r = slider(right, r, COLUMN_WIDTH, 0.0D, 2.0D, () -> config.sky.fogBlendHorizonGradient, "screen.ambientfog.sky.horizon_gradient", v -> config.sky.fogBlendHorizonGradient = (float) v);
            r = slider(right, r, COLUMN_WIDTH, -50.0D, 50.0D, () -> config.sky.fogBlendHorizonShift, "screen.ambientfog.sky.horizon_shift", v -> config.sky.fogBlendHorizonShift = (float) v);
        } else if (mode == Mode.CLOUDS) {
            l = toggle(left, l, COLUMN_WIDTH, "screen.ambientfog.clouds.enabled", () -> config.clouds.enabled, v -> config.clouds.enabled = v);
            l = toggle(left, l, COLUMN_WIDTH, "screen.ambientfog.clouds.night_clouds", () -> config.clouds.renderNightClouds, v -> config.clouds.renderNightClouds = v);
            l = toggle(left, l, COLUMN_WIDTH, "screen.ambientfog.clouds.vanilla_shading", () -> config.clouds.vanillaShading, v -> config.clouds.vanillaShading = v);
            l = toggle(left, l, COLUMN_WIDTH, "screen.ambientfog.clouds.auto_horizon", () -> config.clouds.autoHorizonFogBlend, v -> config.clouds.autoHorizonFogBlend = v);
            // This switch is built by hand rather than with toggle because turning it on also
            // requests cloud diagnostics and may report a conflict.
            addRenderableWidget(Button.builder(switchLabel("screen.ambientfog.clouds.story", config.clouds.storeModeCloud), button -> {
                config.clouds.storeModeCloud = !config.clouds.storeModeCloud;
                button.setMessage(switchLabel("screen.ambientfog.clouds.story", config.clouds.storeModeCloud));
                // apply sets the applied status first, so a conflict status set after it replaces
                // that status.
                apply(true);
                if (config.clouds.storeModeCloud) {
                    AmbientFogClient.requestStoryCloudDiagnostics();
                    ShaderConflictDetector.ShaderConflict conflict = AmbientFogClient.getStoryCloudConflict();
                    if (conflict != null) {
                        status = Component.translatable("screen.ambientfog.clouds.story.conflict", conflict.name());
                    }
                }
            }).pos(left, l).size(COLUMN_WIDTH, ROW_HEIGHT).build());
            // Moves down one row, as toggle would after adding its button.
            l += ROW_HEIGHT + ROW_GAP;
            l = colorField(left, l, "screen.ambientfog.clouds.color", () -> biome().cloudColor, c -> biome().cloudColor = c);
            r = slider(right, r, COLUMN_WIDTH, 0.0D, 1.0D, () -> config.clouds.tintStrength, "screen.ambientfog.clouds.tint", v -> config.clouds.tintStrength = (float) v);
            r = slider(right, r, COLUMN_WIDTH, 0.0D, 1.0D, () -> config.clouds.fogColorMixStrength, "screen.ambientfog.clouds.fog_mix", v -> config.clouds.fogColorMixStrength = (float) v);
            r = slider(right, r, COLUMN_WIDTH, 0.0D, 1.0D, () -> config.clouds.nightDarkening, "screen.ambientfog.clouds.night_darkening", v -> config.clouds.nightDarkening = (float) v);
            r = slider(right, r, COLUMN_WIDTH, 0.0D, 1.0D, () -> config.clouds.renderDistanceScale, "screen.ambientfog.clouds.distance", v -> config.clouds.renderDistanceScale = (float) v);
            r = slider(right, r, COLUMN_WIDTH, 0.0D, 1000.0D, () -> config.clouds.horizonFogBlend, "screen.ambientfog.clouds.horizon", v -> config.clouds.horizonFogBlend = (float) v);
            r = slider(right, r, COLUMN_WIDTH, 0.5D, 8.0D, () -> config.clouds.storeModeCloudHeight, "screen.ambientfog.clouds.story_height", v -> config.clouds.storeModeCloudHeight = (float) v);
            r = slider(right, r, COLUMN_WIDTH, -64.0D, 64.0D, () -> config.clouds.storeModeCloudLayerHeight, "screen.ambientfog.clouds.story_layer", v -> config.clouds.storeModeCloudLayerHeight = (float) v);
            r = slider(right, r, COLUMN_WIDTH, 0.0D, 1.0D, () -> config.clouds.storeModeCloudOpacity, "screen.ambientfog.clouds.story_opacity", v -> config.clouds.storeModeCloudOpacity = (float) v);
            r = slider(right, r, COLUMN_WIDTH, 0.0D, 10.0D, () -> config.clouds.storeModeCloudSpeed, "screen.ambientfog.clouds.story_speed", v -> config.clouds.storeModeCloudSpeed = (float) v);
            r = slider(right, r, COLUMN_WIDTH, 0.5D, 3.0D, () -> config.clouds.storeModeCloudWidth, "screen.ambientfog.clouds.story_width", v -> config.clouds.storeModeCloudWidth = (float) v);
            r = slider(right, r, COLUMN_WIDTH, 0.5D, 3.0D, () -> config.clouds.storeModeCloudLength, "screen.ambientfog.clouds.story_length", v -> config.clouds.storeModeCloudLength = (float) v);
        } else {
            l = toggle(left, l, COLUMN_WIDTH, "screen.ambientfog.haze.global", () -> config.haze.enabled, v -> config.haze.enabled = v);
            l = toggle(left, l, COLUMN_WIDTH, "screen.ambientfog.haze.enabled", () -> biome().haze.enabled, v -> biome().haze.enabled = v);
            l = colorField(left, l, "screen.ambientfog.haze.color", () -> biome().haze.color, c -> biome().haze.color = c);
            r = slider(right, r, COLUMN_WIDTH, 0.0D, 2.0D, () -> biome().haze.strength, "screen.ambientfog.haze.strength", v -> biome().haze.strength = (float) v);
            r = slider(right, r, COLUMN_WIDTH, 0.0D, 1.0D, () -> biome().haze.brightness, "screen.ambientfog.haze.brightness", v -> biome().haze.brightness = (float) v);
            r = slider(right, r, COLUMN_WIDTH, -64.0D, 32.0D, () -> biome().haze.bottomY, "screen.ambientfog.haze.bottom", v -> biome().haze.bottomY = (float) v);
            r = slider(right, r, COLUMN_WIDTH, -48.0D, 48.0D, () -> biome().haze.middleY, "screen.ambientfog.haze.middle", v -> biome().haze.middleY = (float) v);
            r = slider(right, r, COLUMN_WIDTH, -32.0D, 96.0D, () -> biome().haze.topY, "screen.ambientfog.haze.top", v -> biome().haze.topY = (float) v);
            r = slider(right, r, COLUMN_WIDTH, 30.0D, 512.0D, () -> biome().haze.radius, "screen.ambientfog.haze.radius", v -> biome().haze.radius = (float) v);
        }

        // Done and Exit go under whichever column ends lower.
        int y = Math.max(l, r);
        // Column-wide buttons with the column gap line up under the two columns.
        doneAndExit(left, y, COLUMN_WIDTH, COLUMN_GAP);
    }

    @Override
    protected void apply(boolean persist) {
        // The base apply only sanitizes the selected biome, so the global sky, clouds and haze
        // sections are sanitized here before the save.
        config.sky.sanitize();
        config.clouds.sanitize();
        config.haze.sanitize();
        super.apply(persist);
        // The haze tab marks "sky", since only the clouds tab marks "clouds"; the base call has
        // already marked the biome.
        AmbientFogClient.markInstantApply(mode == Mode.CLOUDS ? "clouds" : "sky");
        // This replaces the base status with the tab name, for example "haze".
        status = Component.translatable("screen.ambientfog.status.applied", mode.name().toLowerCase(Locale.ROOT));
    }
}
