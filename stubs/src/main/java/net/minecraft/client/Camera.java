// Stand-in for Minecraft's Camera: at the player's eyes.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);

    public void setup(LocalPlayer player) {
        position = new Vec3(player.getX(), player.getY() + 1.62D, player.getZ());
    }

    public Vec3 position() {
        return position;
    }
}
