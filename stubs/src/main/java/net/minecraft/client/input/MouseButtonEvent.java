// Stand-in for Minecraft's MouseButtonEvent: a mouse click or release at GUI coordinates with its button (0 left, 1 right).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
