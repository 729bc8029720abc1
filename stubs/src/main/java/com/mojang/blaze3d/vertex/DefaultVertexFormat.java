// Stand-in for Blaze3D's DefaultVertexFormat.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /**
     * Has no elements, unlike Blaze3D's.
     */
    public static final VertexFormat POSITION_COLOR = new VertexFormat();

    private DefaultVertexFormat() {
    }
}
