// Stand-in for Minecraft's Style: only a text colour (RGB), or none; immutable.
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style(null);

    private final Integer color;

    private Style(Integer color) {
        this.color = color;
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF);
    }

    // The RGB colour, or null when the text takes the colour it is drawn with.
    public Integer getColor() {
        return this.color;
    }
}
