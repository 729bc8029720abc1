// Stand-in for Blaze3D's Std140Builder: collects the vectors written into a uniform block.
package com.mojang.blaze3d.buffers;

import java.util.ArrayList;
import java.util.List;

public class Std140Builder {
    private final List<float[]> vectors = new ArrayList<>();

    public Std140Builder putVec3(float x, float y, float z) {
        vectors.add(new float[] {x, y, z});
        return this;
    }

    public float[] get(int index) {
        return vectors.get(index);
    }
}
