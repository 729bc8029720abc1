// Stand-in for Minecraft's TextureManager: the textures registered at run time, by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture previous = this.textures.put(id, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    public void release(Identifier id) {
        AbstractTexture texture = this.textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    // The texture registered under the id, or null (resource textures are not loaded here; blit reads those itself).
    public AbstractTexture getTexture(Identifier id) {
        return this.textures.get(id);
    }
}
