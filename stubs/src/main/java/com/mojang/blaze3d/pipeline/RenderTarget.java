// Stand-in for Blaze3D's RenderTarget: holds the last rendered frame.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

public class RenderTarget {
    public BufferedImage frame = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_ARGB);
}
