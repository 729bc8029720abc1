// Stand-in for Blaze3D's PoseStack: a stack of rotations.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;

/**
 * Keeps rotations only, not Blaze3D's pose matrices.
 */
public class PoseStack {
    private final Deque<Quaternionf> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Quaternionf());
    }

    public void pushPose() {
        poses.push(new Quaternionf(poses.peek()));
    }

    public void popPose() {
        poses.pop();
    }

    public void mulPose(Quaternionfc rotation) {
        poses.peek().mul(rotation);
    }
}
