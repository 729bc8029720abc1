// Stand-in for Minecraft's DynamicTexture: a texture whose pixels come from a NativeImage made at run time.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    // The label only names the texture in Minecraft's GPU debugging; it is not kept.
    public DynamicTexture(Supplier<String> label, NativeImage image) {
        this.pixels = image;
    }

    // The image, or null once closed.
    public NativeImage getPixels() {
        return this.pixels;
    }

    @Override
    public void close() {
        if (this.pixels != null) {
            this.pixels.close();
            this.pixels = null;
        }
    }
}
