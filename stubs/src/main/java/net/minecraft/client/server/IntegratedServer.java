// Stand-in for Minecraft's integrated server: holds the stand-in world (biome registry, dimensions,
// time, weather, sky light, cheats, game mode) and runs the teleport commands the client sends.
package net.minecraft.client.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public final class IntegratedServer {
    public long dayTime = 1000L;
    public long gameTime;
    public float rain;
    public float thunder;
    public int skyLight = 15;
    public boolean cheats;
    public String gameMode = "survival";

    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, List<Holder.Reference<Biome>>> strips = new LinkedHashMap<>();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    public IntegratedServer(List<String> biomeIds) {
        Registry<Biome> biomes = new Registry<>();
        registryAccess.add(Registries.BIOME, biomes);
        for (String id : biomeIds) {
            Identifier identifier = Identifier.parse(id);
            TagKey<Biome> tag = BiomeTags.dimensionTag(identifier.toString());
            Holder.Reference<Biome> entry = new Holder.Reference<>(ResourceKey.create(Registries.BIOME, identifier),
                    tag == null ? Set.of() : Set.of(tag));
            biomes.register(identifier, entry);
            ResourceKey<Level> dimension = tag == BiomeTags.IS_NETHER ? Level.NETHER : tag == BiomeTags.IS_END ? Level.END : Level.OVERWORLD;
            strips.computeIfAbsent(dimension, d -> new ArrayList<>()).add(entry);
        }
        for (ResourceKey<Level> dimension : strips.keySet()) {
            levels.put(dimension, new ServerLevel(this, dimension));
        }
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public List<Holder.Reference<Biome>> strips(ResourceKey<Level> dimension) {
        return strips.get(dimension);
    }

    /** The dimension of the first listed biome, where the player starts. */
    public ResourceKey<Level> firstDimension() {
        return strips.keySet().iterator().next();
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** Runs `tp [@s] x y z` or `execute in <dimension> run tp [@s] x y z` for the player. */
    public void runCommand(String command) {
        String[] words = command.trim().split("\\s+");
        Minecraft minecraft = Minecraft.getInstance();
        ResourceKey<Level> dimension = minecraft.level.dimension();
        int i = 0;
        if (words.length > 4 && words[0].equals("execute") && words[1].equals("in") && words[3].equals("run")) {
            dimension = ResourceKey.create(Registries.DIMENSION, Identifier.parse(words[2]));
            i = 4;
        }
        // Only the form with @s and three plain numbers is accepted; Minecraft's tp also takes
        // other targets, a bare position and relative coordinates.
        if (words.length - i != 5 || !(words[i].equals("tp") || words[i].equals("teleport")) || !words[i + 1].equals("@s")
                || getLevel(dimension) == null) {
            System.out.println("server: unknown or incomplete command: " + command);
            return;
        }
        if (!cheats || !(gameMode.equals("creative") || gameMode.equals("spectator"))) {
            System.out.println("server: refused: " + command + " (needs cheats on and creative or spectator, cheats="
                    + (cheats ? "on" : "off") + " gamemode=" + gameMode + ")");
            return;
        }
        double x = Double.parseDouble(words[i + 2]);
        double y = Double.parseDouble(words[i + 3]);
        double z = Double.parseDouble(words[i + 4]);
        minecraft.teleport(dimension, x, y, z);
        System.out.println("server: teleported Player to " + words[i + 2] + " " + words[i + 3] + " " + words[i + 4] + " in " + dimension.identifier());
    }
}
