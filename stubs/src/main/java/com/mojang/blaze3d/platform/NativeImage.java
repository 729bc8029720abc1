// Stand-in for Blaze3D's NativeImage: an RGBA image held in a Java BufferedImage instead of native memory.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage {
    private final BufferedImage image;

    /**
     * useStbFree is ignored here; Blaze3D uses it to choose how the native pixel memory is freed.
     */
    public NativeImage(int width, int height, boolean useStbFree) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    // Decodes a PNG (or any format ImageIO reads).
    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) {
            throw new IOException("Not a readable image");
        }
        int width = decoded.getWidth();
        int height = decoded.getHeight();
        NativeImage result = new NativeImage(width, height, false);
        result.image.setRGB(0, 0, width, height, decoded.getRGB(0, 0, width, height, null, 0, width), 0, width);
        return result;
    }

    public int getWidth() {
        return this.image.getWidth();
    }

    public int getHeight() {
        return this.image.getHeight();
    }

    // The pixel as ARGB.
    public int getPixel(int x, int y) {
        return this.image.getRGB(x, y);
    }

    public void setPixelABGR(int x, int y, int abgr) {
        int argb = (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >>> 16) & 0xFF;
        this.image.setRGB(x, y, argb);
    }

    // The pixels, for Java2D drawing and writing.
    public BufferedImage image() {
        return this.image;
    }

    // Nothing to free: the pixels live on the Java heap.
    public void close() {
    }
}
