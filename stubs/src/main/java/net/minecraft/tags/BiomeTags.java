// Stand-in for Minecraft's BiomeTags: the two dimension tags the mod asks about, with their vanilla members.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    public static final TagKey<Biome> IS_NETHER = new TagKey<>(Identifier.parse("is_nether"));
    public static final TagKey<Biome> IS_END = new TagKey<>(Identifier.parse("is_end"));

    private static final Set<String> NETHER = Set.of("minecraft:nether_wastes", "minecraft:soul_sand_valley",
            "minecraft:crimson_forest", "minecraft:warped_forest", "minecraft:basalt_deltas");
    private static final Set<String> END = Set.of("minecraft:the_end", "minecraft:end_highlands",
            "minecraft:end_midlands", "minecraft:small_end_islands", "minecraft:end_barrens");

    private BiomeTags() {
    }

    /** The vanilla dimension tag that holds a biome id, or null for overworld biomes. */
    public static TagKey<Biome> dimensionTag(String biomeId) {
        return NETHER.contains(biomeId) ? IS_NETHER : END.contains(biomeId) ? IS_END : null;
    }
}
