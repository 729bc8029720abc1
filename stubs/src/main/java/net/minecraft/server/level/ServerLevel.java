// Stand-in for Minecraft's ServerLevel: searches the stand-in world's biome strips.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;

import java.util.function.Predicate;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class ServerLevel extends Level {
    public ServerLevel(IntegratedServer server, ResourceKey<Level> dimension) {
        super(server, dimension);
    }

    /** Samples outward from the origin along X, every horizontalStep blocks up to radius; the nearest match wins. */
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> filter, BlockPos origin, int radius,
                                                            int horizontalStep, int verticalStep) {
        // Searches X only, ignoring verticalStep; Minecraft also searches Z and heights.
        for (int d = 0; d <= radius; d += horizontalStep) {
            for (int sign : d == 0 ? new int[] {1} : new int[] {-1, 1}) {
                BlockPos pos = new BlockPos(origin.getX() + sign * d, origin.getY(), origin.getZ());
                Holder<Biome> biome = getBiome(pos);
                if (filter.test(biome)) {
                    return new Pair<>(pos, biome);
                }
            }
        }
        return null;
    }
}
