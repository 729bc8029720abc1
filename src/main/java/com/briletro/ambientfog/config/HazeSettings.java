/*
 * Height-banded haze settings: color, strength, brightness, three Y levels and a radius. sanitize
 * keeps each field in range and keeps the levels ordered, and copy duplicates every field.
 */
package com.briletro.ambientfog.config;

public final class HazeSettings {
    public boolean enabled = true;
    public int color = 0xEAF4FF;
    public float strength = 2.0f;
    public float brightness = 0.0f;
    public float bottomY = -64.0f;
    public float middleY = -5.0f;
    public float topY = 9.0f;
    public float radius = 30.0f;

    /**
     * Clamps each field first, then enforces bottom + 2 <= middle and middle + 2 <= top. Example:
     * bottom 20, middle 10, top 5 become middle 22 and top 24. The raised values cannot pass the
     * upper bounds, because middle tops out at 48 and top then needs at most 50.
     */
    public void sanitize() {
        if (strength < 0.0f) {
            strength = 0.0f;
        }
        if (strength > 2.0f) {
            strength = 2.0f;
        }

        if (brightness < 0.0f) {
            brightness = 0.0f;
        }
        if (brightness > 1.0f) {
            brightness = 1.0f;
        }

        if (bottomY < -64.0f) {
            bottomY = -64.0f;
        }
        if (bottomY > 32.0f) {
            bottomY = 32.0f;
        }
        if (middleY < -48.0f) {
            middleY = -48.0f;
        }
        if (middleY > 48.0f) {
            middleY = 48.0f;
        }
        if (topY < -32.0f) {
            topY = -32.0f;
        }
        if (topY > 96.0f) {
            topY = 96.0f;
        }

        // The minimum equals the default, so a radius can only be raised from it.
        if (radius < 30.0f) {
            radius = 30.0f;
        }
        if (radius > 512.0f) {
            radius = 512.0f;
        }

        color &= 0xFFFFFF;

        if (middleY < bottomY + 2.0f) {
            middleY = bottomY + 2.0f;
        }
        if (topY < middleY + 2.0f) {
            topY = middleY + 2.0f;
        }
    }

    public HazeSettings copy() {
        HazeSettings copy = new HazeSettings();
        copy.enabled = enabled;
        copy.color = color;
        copy.strength = strength;
        copy.brightness = brightness;
        copy.bottomY = bottomY;
        copy.middleY = middleY;
        copy.topY = topY;
        copy.radius = radius;
        return copy;
    }
}
