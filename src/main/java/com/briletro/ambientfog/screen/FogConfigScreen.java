/*
 * Builds the main settings screen in two columns. The left column edits the selected biome's day
 * fog and the global transition times. The right column holds global switches, a resource reload,
 * buttons that open the other screens, and the export, import and reset actions. Every control
 * reads and writes the shared config through the toggle, slider and colorField helpers of
 * SliderConfigScreen. Actions that replace the whole config call reloaded() so the selected
 * biome's entry exists again and the biome, sky and clouds apply at once. Shader conflicts are
 * listed in red under Done and Exit.
 */
package com.briletro.ambientfog.screen;

import com.briletro.ambientfog.AmbientFogClient;
import com.briletro.ambientfog.config.FogConfigManager;
import com.briletro.ambientfog.util.PresetFileDialogs;
import com.briletro.ambientfog.util.ShaderConflictDetector;
import com.mojang.datafixers.util.Pair;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public final class FogConfigScreen extends SliderConfigScreen {
    /**
     * With the gap, the two columns make contentWidth 2 * 300 + 12 = 612 pixels.
     */
    private static final int COLUMN_WIDTH = 300;
    private static final int COLUMN_GAP = 12;

    /**
     * Starts empty, so a frame drawn before init lists no conflicts; it is refetched in init and
     * after the reload button.
     */
    private List<ShaderConflictDetector.ShaderConflict> conflicts = List.of();
    /**
     * Top of the first conflict line, one row step below the Done and Exit row; it is set in init
     * and read on every frame.
     */
    private int conflictY;

    /**
     * The screen opens on the biome the player stands in at that moment, or a configured biome
     * when there is no world.
     */
    public FogConfigScreen(Screen parent) {
        super(Component.translatable("screen.ambientfog.title"), parent, currentBiomeId());
    }

    @Override
    protected void init() {
        // init runs again from importConfig, so the old widgets are cleared first to keep them
        // from doubling.
        clearWidgets();
        // This must come before the sliders are built, because ConfigSlider reads its getter in
        // its constructor and biome() looks the entry up by biomeId.
        FogConfigManager.ensureBiome(config, biomeId);
        conflicts = ShaderConflictDetector.getActiveConflicts();

        contentWidth = COLUMN_WIDTH * 2 + COLUMN_GAP;
        // With a screen width of 854, left = (854 - 612) / 2 = 121, right = 121 + 312 = 433, and
        // half = (300 - 6) / 2 = 147, so two half buttons and their 6 pixel gap fill 300.
        left = (width - contentWidth) / 2;
        int right = left + COLUMN_WIDTH + COLUMN_GAP;
        int half = (COLUMN_WIDTH - 6) / 2;
        // One row step is 20 + 4 = 24 pixels.
        int step = ROW_HEIGHT + ROW_GAP;
        int top = 28;

        // Left column: the selected biome's day fog and the transitions; Done and Exit, then the conflicts under them.
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.biome", biomeId), button ->
                        Minecraft.getInstance().setScreen(new BiomeListScreen(this, worldBiomeIds(), biomeId, this::selectBiome)))
                .pos(left, top).size(COLUMN_WIDTH, ROW_HEIGHT).build());
        // Each helper returns the y of the next row, so the rows stack one step apart down the
        // column.
        int y = toggle(left, top + step, COLUMN_WIDTH, "screen.ambientfog.biome_enabled", () -> biome().enabled, v -> biome().enabled = v);
        y = colorField(left, y, "screen.ambientfog.fog.color", () -> biome().fogColor, c -> biome().fogColor = c);
        // The value field clamps typed numbers into the same min and max as the slider, so this
        // intensity stays within 0 to 4.
        y = slider(left, y, COLUMN_WIDTH, 0.0D, 4.0D, () -> biome().intensity, "screen.ambientfog.fog.intensity", v -> biome().intensity = (float) v);
        y = slider(left, y, COLUMN_WIDTH, 0.2D, 5.0D, () -> biome().fogDensity, "screen.ambientfog.fog.density", v -> biome().fogDensity = (float) v);
        y = slider(left, y, COLUMN_WIDTH, -100.0D, 1000.0D, () -> biome().startDistance, "screen.ambientfog.fog.start", v -> biome().startDistance = (float) v);
        y = slider(left, y, COLUMN_WIDTH, 1.0D, 1000.0D, () -> biome().endDistance, "screen.ambientfog.fog.end", v -> biome().endDistance = (float) v);
        // The two transition times belong to the whole config rather than to the selected biome,
        // so they stay the same when another biome is chosen.
        y = slider(left, y, COLUMN_WIDTH, 0.05D, 2.0D, () -> config.transitionColorTau, "screen.ambientfog.transition_color", v -> config.transitionColorTau = (float) v);
        y = slider(left, y, COLUMN_WIDTH, 0.05D, 2.0D, () -> config.transitionDistanceTau, "screen.ambientfog.transition_distance", v -> config.transitionDistanceTau = (float) v);
        // Half-width buttons with a 6 pixel gap span exactly one column.
        doneAndExit(left, y, half, 6);
        conflictY = y + step;

        // Right column: global switches, the resource reload, the other screens, files and resets.
        y = toggle(right, top, COLUMN_WIDTH, "screen.ambientfog.master", () -> config.masterEnabled, v -> config.masterEnabled = v);
        y = toggle(right, y, COLUMN_WIDTH, "screen.ambientfog.debug_overlay", () -> config.debugBiomeOnly, v -> config.debugBiomeOnly = v);
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.reload_resources"), button -> {
            // The conflict list is fetched again right after the reload call, so the red lines are
            // rebuilt from what the detector then reports.
            AmbientFogClient.reloadClientResources();
            conflicts = ShaderConflictDetector.getActiveConflicts();
        }).pos(right, y).size(COLUMN_WIDTH, ROW_HEIGHT).build());
        y += step;
        // The sky and night fog screens get the current biomeId, so they edit the same biome entry
        // as this screen.
        button(right, y, half, "screen.ambientfog.sky", () -> Minecraft.getInstance().setScreen(new SkyConfigScreen(this, biomeId)));
        button(right + half + 6, y, half, "screen.ambientfog.night_fog", () -> Minecraft.getInstance().setScreen(new NightFogScreen(this, biomeId)));
        y += step;
        // The weather and stars screens take no biome, unlike the sky and night fog screens.
        button(right, y, half, "screen.ambientfog.weather.title", () -> Minecraft.getInstance().setScreen(new WeatherConfigScreen(this)));
        button(right + half + 6, y, half, "screen.ambientfog.stars.title", () -> Minecraft.getInstance().setScreen(new StarsConfigScreen(this)));
        y += step;
        button(right, y, half, "screen.ambientfog.preset.library", () -> Minecraft.getInstance().setScreen(new PresetLibraryScreen(this)));
        button(right + half + 6, y, half, "screen.ambientfog.whats_new.title", () -> Minecraft.getInstance().setScreen(new WhatsNewScreen(this, false)));
        y += step;
        button(right, y, half, "screen.ambientfog.export", this::exportConfig);
        button(right + half + 6, y, half, "screen.ambientfog.import", this::importConfig);
        y += step;
        button(right, y, COLUMN_WIDTH, "screen.ambientfog.import_library", this::importIntoLibrary);
        y += step;
        // Both resets first open a confirmation screen; the reset only runs on confirm.
        button(right, y, half, "screen.ambientfog.reset_defaults", () -> confirmReset("screen.ambientfog.reset_defaults",
                () -> FogConfigManager.resetFileToDefaultsAndReload(config)));
        button(right + half + 6, y, half, "screen.ambientfog.reset_source", () -> confirmReset("screen.ambientfog.reset_source",
                () -> FogConfigManager.resetFileToSourcePresetAndReload(config)));
    }

    public void applyPresetEntry(FogConfigManager.PresetEntry preset) {
        // The preset is applied to the config that AmbientFogClient returns now; the status names
        // the preset whether it applied or failed.
        boolean applied = FogConfigManager.applyPresetAndReload(AmbientFogClient.getConfig(), preset);
        status = Component.translatable(applied ? "screen.ambientfog.status.applied" : "screen.ambientfog.status.failed",
                preset.displayName());
        // After the preset replaces the config, reloaded restores the selected biome's entry and
        // requests instant apply.
        reloaded();
    }

    /**
     * Static because it runs in the constructor call before the instance exists. Without a world
     * or player it takes the first of the sorted configured biome ids. Otherwise it uses the biome
     * at the player's block position, and falls back to minecraft:plains when that biome has no
     * registry key.
     */
    private static String currentBiomeId() {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) {
            return FogConfigManager.sortedBiomeIds(AmbientFogClient.getConfig()).get(0);
        }
        return client.level.getBiome(BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ()))
                .unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("minecraft:plains");
    }

    /**
     * With a world loaded, the list is every registered biome sorted by id, so biomes that have no
     * config entry yet can be picked too; without a world it is the configured ids.
     */
    private List<String> worldBiomeIds() {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return FogConfigManager.sortedBiomeIds(config);
        }
        return client.level.registryAccess().lookupOrThrow(Registries.BIOME).keySet().stream()
                .map(Identifier::toString)
                .sorted()
                .toList();
    }

    // The biome list's choice: select it, then teleport to the nearest one in its dimension.
    private void selectBiome(String id) {
        // The selection and its config entry are set before any teleport check, so the choice
        // holds even when the teleport cannot run.
        biomeId = id;
        FogConfigManager.ensureBiome(config, id);
        AmbientFogClient.markInstantApply(id);

        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) {
            status = Component.translatable("screen.ambientfog.teleport.no_world");
            return;
        }
        // The biome search needs a server level, which only exists here when the world runs on the
        // integrated server.
        IntegratedServer server = client.getSingleplayerServer();
        if (server == null) {
            status = Component.translatable("screen.ambientfog.teleport.no_server");
            return;
        }
        // A biome id missing from the registry gives null, which falls through to the overworld
        // below.
        Holder.Reference<Biome> biome = client.level.registryAccess().lookupOrThrow(Registries.BIOME).get(Identifier.parse(id)).orElse(null);
        // The target dimension follows the biome tags: a nether biome goes to the Nether, an end
        // biome to the End, anything else to the Overworld.
        ResourceKey<Level> dimension = biome != null && biome.is(BiomeTags.IS_NETHER) ? Level.NETHER
                : biome != null && biome.is(BiomeTags.IS_END) ? Level.END
                : Level.OVERWORLD;
        ServerLevel level = server.getLevel(dimension);
        // The search starts at the player's coordinates even when the target dimension differs,
        // and scans up to 6400 blocks with horizontal steps of 32 and vertical steps of 64; only a
        // biome whose id equals the chosen id matches.
        Pair<BlockPos, Holder<Biome>> found = level == null ? null : level.findClosestBiome3d(
                holder -> holder.unwrapKey().map(key -> key.identifier().toString().equals(id)).orElse(false),
                BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ()), 6400, 32, 64);
        if (found == null) {
            status = Component.translatable("screen.ambientfog.teleport.not_found", id);
            return;
        }
        BlockPos pos = found.getFirst();
        // The teleport goes out as a chat command, so the server moves the player, across
        // dimensions if needed, for example "execute in minecraft:the_nether run tp @s 120 64
        // -40".
        client.player.connection.sendCommand("execute in " + dimension.identifier() + " run tp @s "
                + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        // The status only reports that the command was sent, not that the teleport happened.
        status = Component.translatable("screen.ambientfog.teleport.sent", id);
    }

    private void exportConfig() {
        // The dialog gives null when the user cancels, and then nothing changes.
        Path path = PresetFileDialogs.chooseExportPath();
        if (path == null) {
            return;
        }
        try {
            FogConfigManager.exportToPath(config, path);
            status = Component.translatable("screen.ambientfog.status.exported", path.getFileName().toString());
        } catch (Exception ignored) {
            status = Component.translatable("screen.ambientfog.status.failed", path.getFileName().toString());
        }
    }

    private void importConfig() {
        Path path = PresetFileDialogs.chooseImportPath();
        if (path == null) {
            return;
        }
        boolean imported = FogConfigManager.importFileAndReload(config, path);
        status = Component.translatable(imported ? "screen.ambientfog.status.imported" : "screen.ambientfog.status.failed",
                path.getFileName().toString());
        // reloaded restores the biome entry, and init then rebuilds every widget so the fields
        // show the imported values.
        reloaded();
        init();
    }

    private void importIntoLibrary() {
        Path path = PresetFileDialogs.chooseImportPath();
        if (path == null) {
            return;
        }
        // The preset name is the file name with a trailing .json removed in any case, for example
        // "Misty.JSON" becomes "Misty"; other names are kept whole.
        String name = path.getFileName().toString().replaceFirst("(?i)\\.json$", "");
        status = Component.translatable(FogConfigManager.saveImportedFileAsLocalPreset(path, name)
                ? "screen.ambientfog.status.library_imported"
                : "screen.ambientfog.status.failed", name);
    }

    private void confirmReset(String key, Runnable reset) {
        Minecraft client = Minecraft.getInstance();
        // The callback returns to this screen whether or not the user confirmed; only a confirm
        // runs the reset.
        client.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                reset.run();
                // The status key is built from the reset key, for example
                // "screen.ambientfog.reset_defaults.done".
                status = Component.translatable(key + ".done");
                reloaded();
            }
            client.setScreen(this);
        }, Component.translatable(key + ".title"), Component.translatable(key + ".message")));
    }

    // After the whole config was replaced (preset, import, reset).
    private void reloaded() {
        FogConfigManager.ensureBiome(config, biomeId);
        AmbientFogClient.markInstantApply(biomeId);
        AmbientFogClient.markInstantApply("sky");
        AmbientFogClient.markInstantApply("clouds");
    }

    /**
     * Adds a full-row-height button that runs the given action on press.
     */
    private void button(int x, int y, int w, String key, Runnable action) {
        addRenderableWidget(Button.builder(Component.translatable(key), button -> action.run())
                .pos(x, y).size(w, ROW_HEIGHT).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);
        // The conflict lines disappear with the other widgets while a slider is dragged.
        if (isSliderDragged()) {
            return;
        }
        // Each conflict takes one 12 pixel line in opaque red, going down from conflictY in the
        // left column.
        int y = conflictY;
        for (ShaderConflictDetector.ShaderConflict conflict : conflicts) {
            context.text(font, Component.translatable("screen.ambientfog.conflict.line",
                    ShaderConflictDetector.featureLabel(conflict.feature()).getString(), conflict.name()), left, y, 0xFFFF5555);
            y += 12;
        }
    }
}
