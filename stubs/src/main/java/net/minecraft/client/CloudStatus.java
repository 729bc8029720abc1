// Stand-in for Minecraft's CloudStatus option.
package net.minecraft.client;

public enum CloudStatus {
    FANCY
}
