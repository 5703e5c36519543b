package com.obtatec.navil.ui.framework;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interleaved float vertices and short indices kept in GL buffer objects, which are made at the
 * first render(). Meshes are registered under the Graphics current when they are made; after the
 * GL context is lost, invalidateAllMeshes makes them take new buffers at their next render(). Use
 * on the GL thread only.
 */
public class Mesh implements Disposable {
    private static final HashMap<Graphics, ArrayList<Mesh>> sMeshes = new HashMap<Graphics, ArrayList<Mesh>>();

    public static final class VertexAttribute {
        final String alias;
        final int numComponents;

        public VertexAttribute(String alias, int numComponents) {
            this.alias = alias;
            this.numComponents = numComponents;
        }
    }

    private final VertexAttribute[] mAttributes;
    private final int mStride;
    private final FloatBuffer mVertices;
    private final ShortBuffer mIndices;
    private final int[] mHandles = new int[2];
    private boolean mbIndicesDirty;
    private boolean mbBuffersValid;
    private final Graphics mGraphics;

    public Mesh(int maxVertices, int maxIndices, VertexAttribute... attributes) {
        mAttributes = attributes;
        int floats = 0;
        for (VertexAttribute a : attributes) {
            floats += a.numComponents;
        }
        mStride = floats * 4;
        mVertices = ByteBuffer.allocateDirect(maxVertices * mStride).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mIndices = ByteBuffer.allocateDirect(maxIndices * 2).order(ByteOrder.nativeOrder())
                .asShortBuffer();
        mGraphics = GLHarbor.mGrahpics;
        ArrayList<Mesh> meshes = sMeshes.get(mGraphics);
        if (meshes == null) {
            meshes = new ArrayList<Mesh>();
            sMeshes.put(mGraphics, meshes);
        }
        meshes.add(this);
    }

    public void setVertices(float[] vertices, int offset, int count) {
        mVertices.clear();
        mVertices.put(vertices, offset, count);
        mVertices.flip();
    }

    public void setIndices(short[] indices) {
        mIndices.clear();
        mIndices.put(indices);
        mIndices.flip();
        mbIndicesDirty = true;
    }

    /**
     * Draws count indices from offset with the given program, which must be in use. Vertex
     * attributes are bound to the program's attributes of the same name.
     */
    public void render(ShaderProgram shader, int primitiveType, int offset, int count) {
        if (!mbBuffersValid) {
            GLES20.glGenBuffers(2, mHandles, 0);
            mbBuffersValid = true;
            mbIndicesDirty = true;
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mHandles[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mVertices.limit() * 4, mVertices,
                GLES20.GL_DYNAMIC_DRAW);
        int pointer = 0;
        for (VertexAttribute a : mAttributes) {
            int location = shader.getAttributeLocation(a.alias);
            if (location >= 0) {
                GLES20.glEnableVertexAttribArray(location);
                GLES20.glVertexAttribPointer(location, a.numComponents, GLES20.GL_FLOAT, false,
                        mStride, pointer);
            }
            pointer += a.numComponents * 4;
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mHandles[1]);
        if (mbIndicesDirty) {
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndices.limit() * 2, mIndices,
                    GLES20.GL_STATIC_DRAW);
            mbIndicesDirty = false;
        }
        GLES20.glDrawElements(primitiveType, count, GLES20.GL_UNSIGNED_SHORT, offset * 2);

        for (VertexAttribute a : mAttributes) {
            int location = shader.getAttributeLocation(a.alias);
            if (location >= 0) {
                GLES20.glDisableVertexAttribArray(location);
            }
        }
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    @Override
    public void dispose() {
        if (mbBuffersValid) {
            GLES20.glDeleteBuffers(2, mHandles, 0);
            mbBuffersValid = false;
        }
        ArrayList<Mesh> meshes = sMeshes.get(mGraphics);
        if (meshes != null) {
            meshes.remove(this);
        }
    }

    /**
     * Forgets the meshes of the given Graphics without deleting their buffers.
     */
    public static void clearAllMeshes(Graphics graphics) {
        sMeshes.remove(graphics);
    }

    /**
     * The buffers of the given Graphics' meshes died with the old context; each mesh takes new
     * ones in the current context at its next render().
     */
    public static void invalidateAllMeshes(Graphics graphics) {
        ArrayList<Mesh> meshes = sMeshes.get(graphics);
        if (meshes != null) {
            for (Mesh mesh : meshes) {
                mesh.mbBuffersValid = false;
            }
        }
    }
}
