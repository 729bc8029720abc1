/*
 * Edits the night fog colour, start, end and density of one biome on a single centred panel, using
 * the shared helpers of SliderConfigScreen.
 */
package com.briletro.ambientfog.screen;

import com.briletro.ambientfog.config.FogConfigManager;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class NightFogScreen extends SliderConfigScreen {
    private static final int PANEL_WIDTH = 330;

    public NightFogScreen(Screen parent, String biomeId) {
        super(Component.translatable("screen.ambientfog.night_fog.title", biomeId), parent, biomeId);
    }

    @Override
    protected void init() {
        clearWidgets();
        FogConfigManager.ensureBiome(config, biomeId);

        contentWidth = PANEL_WIDTH;
        left = (width - PANEL_WIDTH) / 2;
        // The panel is centred vertically but never higher than 24; for a height of 480, top =
        // (480 - 120) / 2 = 180.
        int top = Math.max(24, (height - 120) / 2);
        // The title sits 16 pixels above the first row.
        titleY = top - 16;
        int y = colorField(left, top, "screen.ambientfog.night_fog.color", () -> biome().nightFogColor, c -> biome().nightFogColor = c);
        y = slider(left, y, PANEL_WIDTH, -100.0D, 1000.0D, () -> biome().nightStartDistance, "screen.ambientfog.night_fog.start", v -> biome().nightStartDistance = (float) v);
        y = slider(left, y, PANEL_WIDTH, 1.0D, 1000.0D, () -> biome().nightEndDistance, "screen.ambientfog.night_fog.end", v -> biome().nightEndDistance = (float) v);
        y = slider(left, y, PANEL_WIDTH, 0.2D, 5.0D, () -> biome().nightFogDensity, "screen.ambientfog.night_fog.density", v -> biome().nightFogDensity = (float) v);
        doneAndExit(left, y, (PANEL_WIDTH - 6) / 2, 6);
    }
}
