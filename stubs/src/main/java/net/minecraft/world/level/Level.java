// Stand-in for Minecraft's Level: a dimension of the stand-in world. Each of its biomes is a 64-block
// strip along +X (x < 0 stays in the first, x past the end in the last); time, weather and sky light
// come from the console through the integrated server.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.parse("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.parse("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.parse("the_end"));
    public static final int STRIP_WIDTH = 64;

    protected final IntegratedServer server;
    private final ResourceKey<Level> dimension;
    private final List<Holder.Reference<Biome>> strips;

    protected Level(IntegratedServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
        this.strips = server.strips(dimension);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return strips.get(Mth.clamp(Math.floorDiv(pos.getX(), STRIP_WIDTH), 0, strips.size() - 1));
    }

    public long getGameTime() {
        return server.gameTime;
    }

    public long getOverworldClockTime() {
        return server.dayTime;
    }

    /**
     * partialTick is ignored, unlike Minecraft, which blends the previous and current tick.
     */
    public float getRainLevel(float partialTick) {
        return server.rain;
    }

    public float getThunderLevel(float partialTick) {
        return server.thunder;
    }

    /**
     * pos is ignored here, unlike Minecraft.
     */
    public boolean canSeeSky(BlockPos pos) {
        return server.skyLight >= 15;
    }

    /**
     * Block light is always 0 here, unlike Minecraft.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? server.skyLight : 0;
    }

    public int getMinY() {
        return OVERWORLD.equals(dimension) ? -64 : 0;
    }

    /** 1 by day, 0 at night, ramping over dusk (12000-13000) and dawn (23000-24000). */
    public float daylight() {
        long t = Math.floorMod(server.dayTime, 24000L);
        if (t < 12000L) {
            return 1.0F;
        }
        if (t < 13000L) {
            return 1.0F - (t - 12000L) / 1000.0F;
        }
        return t < 23000L ? 0.0F : (t - 23000L) / 1000.0F;
    }
}
