// Stand-in for Minecraft's Screenshot: copies the last frame into a NativeImage.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Consumer;

public final class Screenshot {
    private Screenshot() {
    }

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        NativeImage image = new NativeImage(target.frame.getWidth(), target.frame.getHeight(), false);
        image.image().createGraphics().drawImage(target.frame, 0, 0, null);
        callback.accept(image);
    }
}
