// Stand-in for Fabric API's VanillaHudElements: ids of vanilla HUD layers (the stand-in draws none of its own).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    public static final Identifier MISC_OVERLAYS = Identifier.parse("misc_overlays");

    private VanillaHudElements() {
    }
}
