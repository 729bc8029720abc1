// Stand-in for Minecraft's LocalPlayer: position, rotation and the connection to the integrated server.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer {
    public final ClientPacketListener connection;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;

    public LocalPlayer(ClientPacketListener connection, double x, double y, double z) {
        this.connection = connection;
        setPos(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getXRot() {
        return xRot;
    }

    /** Yaw 0 looks toward +Z, yaw 90 toward -X; pitch 90 looks down. */
    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /**
     * The name here is always the fixed text Player, unlike Minecraft, where it comes from the
     * player's game profile.
     */
    public Component getName() {
        return Component.literal("Player");
    }
}
