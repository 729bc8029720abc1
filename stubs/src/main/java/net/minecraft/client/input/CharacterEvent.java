// Stand-in for Minecraft's CharacterEvent: one typed character as a Unicode code point and modifier bits.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
