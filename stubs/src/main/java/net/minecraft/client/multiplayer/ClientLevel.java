// Stand-in for Minecraft's ClientLevel: the client's dimension with its environment attribute system.
package net.minecraft.client.multiplayer;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final EnvironmentAttributeSystem environmentAttributes;

    public ClientLevel(IntegratedServer server, ResourceKey<Level> dimension) {
        super(server, dimension);
        this.environmentAttributes = addEnvironmentAttributeLayers(EnvironmentAttributeSystem.builder().addDefaultLayers(this)).build();
    }

    public EnvironmentAttributeSystem environmentAttributes() {
        return environmentAttributes;
    }

    // Client-side layers: rain and thunder dim the sky and fog colours.
    private EnvironmentAttributeSystem.Builder addEnvironmentAttributeLayers(EnvironmentAttributeSystem.Builder builder) {
        builder.addPositionalLayer(EnvironmentAttributes.SKY_COLOR, (color, pos, weight) -> EnvironmentAttributes.scale(color, stormKeep()));
        builder.addPositionalLayer(EnvironmentAttributes.FOG_COLOR, (color, pos, weight) -> EnvironmentAttributes.scale(color, stormKeep()));
        return builder;
    }

    private float stormKeep() {
        return 1.0F - 0.25F * getRainLevel(1.0F) - 0.25F * getThunderLevel(1.0F);
    }
}
