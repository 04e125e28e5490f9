// Stand-in host glue: a VertexConsumer that counts the vertices it is given (nothing is drawn).
package standin;

import com.mojang.blaze3d.vertex.VertexConsumer;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Counts finished vertices (each m_5752_ after a position); a vertex ended without a position is
 * not counted. Keeps the colours it is given.
 */
public class RecordingVertexConsumer implements VertexConsumer {
    private int vertices;
    private boolean hasPosition;
    private final java.util.Set<Integer> colors = new java.util.LinkedHashSet<>();

    @Override
    public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        hasPosition = true;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        colors.add((alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255);
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_86008_(int overlay) {
        return this;
    }

    @Override
    public VertexConsumer m_85969_(int packedLight) {
        return this;
    }

    @Override
    public VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        if (hasPosition) {
            vertices++;
        }
        hasPosition = false;
    }

    public int vertexCount() {
        return vertices;
    }

    /** The vertex colours given (ARGB), in first-use order. */
    public java.util.Set<Integer> colors() {
        return java.util.Collections.unmodifiableSet(colors);
    }
}
