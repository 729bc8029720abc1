// Stand-in for Blaze3D's InputConstants: GLFW key codes; the console's `key NAME` looks up KEY_NAME.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_B = 66;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_ENTER = 257;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;

    private InputConstants() {
    }

    public enum Type {
        KEYSYM
    }
}
