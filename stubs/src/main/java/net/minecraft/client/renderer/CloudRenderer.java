// Stand-in for Minecraft's CloudRenderer: computes the cloud uniforms (camera offset inside a cell,
// cell size) and hands the frame everything it was given.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.Std140Builder;

import net.minecraft.client.CloudStatus;
import net.minecraft.world.phys.Vec3;

public class CloudRenderer {
    private static final float CELL = 12.0F;
    public boolean drawn;

    public void render(int color, CloudStatus cloudStatus, float cloudHeight, int cloudDistance, Vec3 cameraPos, long ticks, float tickProgress) {
        drawn = true;
        double drift = (ticks + tickProgress) * 0.03D;
        Std140Builder uniforms = new Std140Builder();
        uniforms.putVec3((float) ((cameraPos.x + drift) % CELL), cloudHeight - (float) cameraPos.y, (float) (cameraPos.z % CELL));
        uniforms.putVec3(CELL, 4.0F, CELL);
        float[] offset = uniforms.get(0);
        float[] cell = uniforms.get(1);
        // Only logs; unlike Minecraft, no clouds are drawn.
        GameRenderer.log(String.format("clouds color=#%08X height=%s camera=(%s,%s,%s) ticks=%d offset=(%s,%s,%s) cell=(%s,%s,%s)",
                color, cloudHeight, cameraPos.x, cameraPos.y, cameraPos.z, ticks, offset[0], offset[1], offset[2], cell[0], cell[1], cell[2]));
    }
}
