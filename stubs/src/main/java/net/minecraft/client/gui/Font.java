// Stand-in for Minecraft's Font: measures text with a Java2D sans-serif font sized to Minecraft's 9-unit line.
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;

import net.minecraft.network.chat.Component;

public class Font {
    private static final FontRenderContext MEASURE = new FontRenderContext(null, true, true);

    public final int lineHeight = 9;
    private final java.awt.Font awtFont = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 1).deriveFont(8.0F);

    public int width(String text) {
        return (int) Math.ceil(this.awtFont.getStringBounds(text, MEASURE).getWidth());
    }

    public int width(Component text) {
        return width(text.getString());
    }

    // The Java2D font at one GUI unit per point; GuiGraphicsExtractor scales it by the GUI scale.
    java.awt.Font awtFont() {
        return this.awtFont;
    }
}
