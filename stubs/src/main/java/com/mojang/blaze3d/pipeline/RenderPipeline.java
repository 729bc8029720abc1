// Stand-in for Blaze3D's RenderPipeline: names a way of drawing; the Java2D stand-in draws every GUI texture the same way.
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
    private final String location;

    public RenderPipeline(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return this.location;
    }
}
