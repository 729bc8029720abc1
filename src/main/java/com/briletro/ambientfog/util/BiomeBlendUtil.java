/*
 * Samples biome fog settings on a 3×3 grid around a point and blends numeric and color fields from
 * them by distance weight. collect walks the grid and looks up each column's biome in the config.
 * It falls back to the plains entry when a biome has no enabled settings, and skips the cell if
 * neither is enabled. blendRgb and blendFloat then reduce the resulting list to one weighted
 * average for a field chosen by a getter. An empty list from collect makes both blenders return
 * the caller's fallback.
 */
package com.briletro.ambientfog.util;

import com.briletro.ambientfog.config.BiomeFogSettings;
import com.briletro.ambientfog.config.FogConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class BiomeBlendUtil {
    /**
     * Offsets run from -1 to 1 on each axis, giving nine samples; with a step of 4 blocks they
     * land at -4, 0 and +4 blocks from the center.
     */
    private static final int GRID_RADIUS = 1;
    private static final int GRID_STEP_BLOCKS = 4;

    public record WeightedBiomeSample(
            String biomeId,
            BiomeFogSettings settings,
            float weight
    ) {}

    private BiomeBlendUtil() {}

    public static List<WeightedBiomeSample> collect(FogConfig cfg, ClientLevel world, Vec3 center) {
        List<WeightedBiomeSample> out = new ArrayList<>();
        if (cfg == null || cfg.biomes == null || cfg.biomes.isEmpty() || world == null || center == null) {
            return out;
        }

        for (int dx = -GRID_RADIUS; dx <= GRID_RADIUS; dx++) {
            for (int dz = -GRID_RADIUS; dz <= GRID_RADIUS; dz++) {
                double sampleX = center.x + dx * GRID_STEP_BLOCKS;
                double sampleZ = center.z + dz * GRID_STEP_BLOCKS;

                // Only X and Z move; every sample uses the center's Y.
                BlockPos pos = BlockPos.containing(sampleX, center.y, sampleZ);
                // A biome holder without a registry key is treated as plains, so it resolves to
                // the plains settings below.
                String biomeId = world.getBiome(pos).unwrapKey()
                        .map(key -> key.identifier().toString())
                        .orElse("minecraft:plains");

                BiomeFogSettings settings = resolveSettings(cfg, biomeId);
                if (settings == null) {
                    continue;
                }

                // Samples closer to the center weigh more.
                double dist2 = dx * dx + dz * dz;
                // The center weighs 1, the four edge cells 1/2 (dist2 = 1) and the four corners
                // 1/3 (dist2 = 2); with all nine kept the weights sum to about 4.33.
                float weight = (float) (1.0 / (1.0 + dist2));
                out.add(new WeightedBiomeSample(biomeId, settings, weight));
            }
        }

        return out;
    }

    /**
     * Returns the biome's own entry if enabled, else the enabled plains entry, else null; sanitize
     * is called on the shared config entry before it is returned.
     */
    private static BiomeFogSettings resolveSettings(FogConfig cfg, String biomeId) {
        BiomeFogSettings settings = cfg.biomes.get(biomeId);
        if (isEnabled(settings)) {
            settings.sanitize();
            return settings;
        }

        BiomeFogSettings fallback = cfg.biomes.get("minecraft:plains");
        if (isEnabled(fallback)) {
            fallback.sanitize();
            return fallback;
        }

        return null;
    }

    private static boolean isEnabled(BiomeFogSettings settings) {
        return settings != null && settings.enabled;
    }

    public static int blendRgb(
            List<WeightedBiomeSample> samples,
            ToIntFunction<BiomeFogSettings> getter,
            int fallbackRgb
    ) {
        // Alpha is masked off so callers get a 24-bit RGB value on every path.
        if (samples == null || samples.isEmpty()) {
            return fallbackRgb & 0x00FFFFFF;
        }

        double total = 0.0;
        double r = 0.0;
        double g = 0.0;
        double b = 0.0;

        // Each channel is summed separately with its weight; e.g. red 0xFF0000 at weight 1 and
        // blue 0x0000FF at weight 0.5 give r = 255/1.5 = 170 and b = 127.5/1.5 = 85, so the result
        // is 0xAA0055.
        for (WeightedBiomeSample sample : samples) {
            int color = getter.applyAsInt(sample.settings()) & 0x00FFFFFF;
            float w = sample.weight();
            total += w;
            r += ((color >> 16) & 0xFF) * w;
            g += ((color >> 8) & 0xFF) * w;
            b += (color & 0xFF) * w;
        }

        // Guards the division; weights from collect are 1/(1+dist2) and so always positive,
        // meaning this only triggers for lists built elsewhere.
        if (total <= 0.0) {
            return fallbackRgb & 0x00FFFFFF;
        }

        // Each channel is rounded and clamped to 0–255 before repacking.
        int rr = Mth.clamp((int) Math.round(r / total), 0, 255);
        int gg = Mth.clamp((int) Math.round(g / total), 0, 255);
        int bb = Mth.clamp((int) Math.round(b / total), 0, 255);
        return (rr << 16) | (gg << 8) | bb;
    }

    public static float blendFloat(
            List<WeightedBiomeSample> samples,
            ToDoubleFunction<BiomeFogSettings> getter,
            float fallback
    ) {
        if (samples == null || samples.isEmpty()) {
            return fallback;
        }

        double total = 0.0;
        double value = 0.0;

        // Same weighted mean as blendRgb but over a single double value, with no rounding or
        // clamping.
        for (WeightedBiomeSample sample : samples) {
            float w = sample.weight();
            total += w;
            value += getter.applyAsDouble(sample.settings()) * w;
        }

        if (total <= 0.0) {
            return fallback;
        }

        return (float) (value / total);
    }
}
