// Stand-in for Minecraft's EnvironmentAttributes: the attributes the mod layers, with plain vanilla
// values by dimension and day time.
package net.minecraft.world.attribute;

import net.minecraft.world.level.Level;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Integer> FOG_COLOR = new EnvironmentAttribute<>("fog_color", level ->
            Level.NETHER.equals(level.dimension()) ? 0x330808 : Level.END.equals(level.dimension()) ? 0x0A080C
                    : scale(0xC0D8FF, 0.06F + 0.94F * level.daylight()));
    public static final EnvironmentAttribute<Integer> SKY_COLOR = new EnvironmentAttribute<>("sky_color", level ->
            Level.OVERWORLD.equals(level.dimension()) ? scale(0x78A7FF, level.daylight()) : 0);
    public static final EnvironmentAttribute<Float> FOG_START_DISTANCE = new EnvironmentAttribute<>("fog_start_distance",
            level -> Level.NETHER.equals(level.dimension()) ? 12.0F : 176.0F);
    public static final EnvironmentAttribute<Float> FOG_END_DISTANCE = new EnvironmentAttribute<>("fog_end_distance",
            level -> Level.NETHER.equals(level.dimension()) ? 96.0F : 192.0F);
    // Sunrise/sunset glow: alpha peaks at 0 and 12000 ticks and is gone 1000 ticks away.
    public static final EnvironmentAttribute<Integer> SUNRISE_SUNSET_COLOR = new EnvironmentAttribute<>("sunrise_sunset_color", level -> {
        long t = Math.floorMod(level.getOverworldClockTime(), 12000L);
        long distance = Math.min(t, 12000L - t);
        int alpha = Level.OVERWORLD.equals(level.dimension()) && distance < 1000L ? (int) (255 * (1000L - distance) / 1000L) : 0;
        return alpha << 24 | 0xFF9933;
    });

    private EnvironmentAttributes() {
    }

    public static int scale(int rgb, float factor) {
        int r = Math.round(((rgb >> 16) & 0xFF) * factor);
        int g = Math.round(((rgb >> 8) & 0xFF) * factor);
        int b = Math.round((rgb & 0xFF) * factor);
        return (r << 16) | (g << 8) | b;
    }
}
