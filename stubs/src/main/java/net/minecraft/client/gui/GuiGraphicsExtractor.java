// Stand-in for Minecraft's GuiGraphicsExtractor: draws GUI fills, text and textures with Java2D into the host's frame.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

public class GuiGraphicsExtractor {
    // Every non-empty string drawn by text() and centeredText(), in order (text whose alpha byte is 0 is not drawn).
    public final List<String> texts = new ArrayList<>();

    private final Graphics2D graphics;
    private final int scale;

    public GuiGraphicsExtractor(Graphics2D graphics, int guiScale) {
        this.graphics = graphics;
        this.scale = guiScale;
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        this.graphics.setColor(color(argb));
        this.graphics.fillRect(Math.min(x1, x2) * this.scale, Math.min(y1, y2) * this.scale,
                Math.abs(x2 - x1) * this.scale, Math.abs(y2 - y1) * this.scale);
    }

    public void text(Font font, Component text, int x, int y, int argb) {
        text(font, text, x, y, argb, true);
    }

    // The text's top is at y; a colour in the text's style replaces the RGB of argb.
    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        String string = text.getString();
        if (string.isEmpty() || argb >>> 24 == 0) {
            return;
        }
        this.texts.add(string);
        Integer styleColor = text.getStyle().getColor();
        int color = styleColor == null ? argb : (argb & 0xFF000000) | styleColor;
        this.graphics.setFont(font.awtFont().deriveFont(font.awtFont().getSize2D() * this.scale));
        float baseline = (y + 7.0F) * this.scale;
        if (shadow) {
            Color main = color(color);
            this.graphics.setColor(new Color(main.getRed() / 4, main.getGreen() / 4, main.getBlue() / 4, main.getAlpha()));
            this.graphics.drawString(string, (x + 1.0F) * this.scale, baseline + this.scale);
        }
        this.graphics.setColor(color(color));
        this.graphics.drawString(string, (float) x * this.scale, baseline);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int argb) {
        text(font, text, centerX - font.width(text) / 2, y, argb);
    }

    // Draws the region (u, v, regionWidth x regionHeight) of a textureWidth x textureHeight texture scaled into x, y, width x height.
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        BufferedImage image = textureImage(texture);
        if (image == null || textureWidth <= 0 || textureHeight <= 0) {
            return;
        }
        double pixelsPerU = (double) image.getWidth() / textureWidth;
        double pixelsPerV = (double) image.getHeight() / textureHeight;
        this.graphics.drawImage(image,
                x * this.scale, y * this.scale, (x + width) * this.scale, (y + height) * this.scale,
                (int) Math.round(u * pixelsPerU), (int) Math.round(v * pixelsPerV),
                (int) Math.round((u + regionWidth) * pixelsPerU), (int) Math.round((v + regionHeight) * pixelsPerV),
                null);
    }

    // A texture registered in the texture manager, else the PNG the resource manager serves under the id.
    private static BufferedImage textureImage(Identifier id) {
        Minecraft client = Minecraft.getInstance();
        if (client.getTextureManager().getTexture(id) instanceof DynamicTexture dynamic) {
            return dynamic.getPixels() == null ? null : dynamic.getPixels().image();
        }
        Optional<Resource> resource = client.getResourceManager().getResource(id);
        if (resource.isEmpty()) {
            return null;
        }
        try (InputStream stream = resource.get().open()) {
            return ImageIO.read(stream);
        } catch (IOException e) {
            return null;
        }
    }

    private static Color color(int argb) {
        return new Color(argb, true);
    }
}
