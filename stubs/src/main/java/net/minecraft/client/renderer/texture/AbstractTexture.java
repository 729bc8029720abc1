// Stand-in for Minecraft's AbstractTexture: something the texture manager holds under an id and closes when released.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    public abstract void close();
}
