// Stand-in for Blaze3D's RenderPass: remembers the index count of its draw.
package com.mojang.blaze3d.systems;

public class RenderPass {
    private int indexCount;

    /**
     * Nothing is drawn here, and each call replaces the count from the call before.
     */
    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
        this.indexCount = indexCount;
    }

    public int indexCount() {
        return indexCount;
    }
}
