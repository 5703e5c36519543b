package com.obtatec.navil.ui.framework;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Matrix4;

/**
 * Batches textured quads and draws them with one draw call per texture change or flush. Each
 * vertex is projection * transform * (x, y, 0, 1); its color is the current tint, multiplied
 * with the texel in the fragment shader. Textures come from Android bitmaps, whose alpha is
 * premultiplied, so blending is ONE, ONE_MINUS_SRC_ALPHA and a fade tints all four channels.
 */
public class SpriteBatch implements Disposable {
    private static final int MAX_SPRITES = 1000;
    /** x, y, r, g, b, a, u, v */
    private static final int VERTEX_SIZE = 8;
    private static final int SPRITE_SIZE = 4 * VERTEX_SIZE;

    private static final String VERTEX_SHADER = ""
            + "attribute vec4 a_position;\n"
            + "attribute vec4 a_color;\n"
            + "attribute vec2 a_texCoord0;\n"
            + "uniform mat4 u_projTrans;\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_texCoords;\n"
            + "void main() {\n"
            + "    v_color = a_color;\n"
            + "    v_texCoords = a_texCoord0;\n"
            + "    gl_Position = u_projTrans * a_position;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_texCoords;\n"
            + "uniform sampler2D u_texture;\n"
            + "void main() {\n"
            + "    gl_FragColor = v_color * texture2D(u_texture, v_texCoords);\n"
            + "}\n";

    private final Mesh mMesh;
    private final ShaderProgram mShader;
    private final float[] mVertices = new float[MAX_SPRITES * SPRITE_SIZE];
    private int mIdx = 0;

    private Texture mLastTexture;
    private float mInvTexWidth;
    private float mInvTexHeight;

    private final Matrix4 mProjection = new Matrix4();
    private final Matrix4 mTransform = new Matrix4();
    private final Matrix4 mCombined = new Matrix4();

    private float mRed = 1f, mGreen = 1f, mBlue = 1f, mAlpha = 1f;
    private boolean mbBlending = false;
    private boolean mbDrawing = false;

    public SpriteBatch() {
        mMesh = new Mesh(MAX_SPRITES * 4, MAX_SPRITES * 6,
                new Mesh.VertexAttribute("a_position", 2),
                new Mesh.VertexAttribute("a_color", 4),
                new Mesh.VertexAttribute("a_texCoord0", 2));

        // Two triangles per quad: 0-1-2 and 2-3-0.
        short[] indices = new short[MAX_SPRITES * 6];
        for (int i = 0, j = 0; i < indices.length; i += 6, j += 4) {
            indices[i] = (short) j;
            indices[i + 1] = (short) (j + 1);
            indices[i + 2] = (short) (j + 2);
            indices[i + 3] = (short) (j + 2);
            indices[i + 4] = (short) (j + 3);
            indices[i + 5] = (short) j;
        }
        mMesh.setIndices(indices);

        mShader = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public void begin() {
        mShader.begin();
        setupMatrices();
        mbDrawing = true;
    }

    public void end() {
        flush();
        mLastTexture = null;
        mbDrawing = false;
        if (mbBlending) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        mShader.end();
    }

    /**
     * The tint of the quads drawn from now on.
     */
    public void setColor(float r, float g, float b, float a) {
        mRed = r;
        mGreen = g;
        mBlue = b;
        mAlpha = a;
    }

    public void enableBlending() {
        if (!mbBlending) {
            flush();
            mbBlending = true;
        }
    }

    public void setProjectionMatrix(Matrix4 projection) {
        flush();
        mProjection.set(projection);
        if (mbDrawing) {
            setupMatrices();
        }
    }

    public void setTransformMatrix(Matrix4 transform) {
        flush();
        mTransform.set(transform);
        if (mbDrawing) {
            setupMatrices();
        }
    }

    private void setupMatrices() {
        mCombined.set(mProjection).mul(mTransform);
        mShader.setUniformMatrix("u_projTrans", mCombined);
        mShader.setUniformi("u_texture", 0);
    }

    /**
     * Draws the region (srcX, srcY, srcWidth, srcHeight) of the texture, in pixels from its top
     * left, into the rectangle (x, y, width, height). (x, y) gets the region's bottom-left texel
     * unless flipY is set.
     */
    public void draw(Texture texture, float x, float y, float width, float height, int srcX,
            int srcY, int srcWidth, int srcHeight, boolean flipX, boolean flipY) {
        if (texture != mLastTexture) {
            flush();
            mLastTexture = texture;
            mInvTexWidth = 1f / texture.getWidth();
            mInvTexHeight = 1f / texture.getHeight();
        } else if (mIdx == mVertices.length) {
            flush();
        }

        float u = srcX * mInvTexWidth;
        float v = (srcY + srcHeight) * mInvTexHeight;
        float u2 = (srcX + srcWidth) * mInvTexWidth;
        float v2 = srcY * mInvTexHeight;
        if (flipX) {
            float tmp = u;
            u = u2;
            u2 = tmp;
        }
        if (flipY) {
            float tmp = v;
            v = v2;
            v2 = tmp;
        }

        vertex(x, y, u, v);
        vertex(x, y + height, u, v2);
        vertex(x + width, y + height, u2, v2);
        vertex(x + width, y, u2, v);
    }

    private void vertex(float x, float y, float u, float v) {
        final float[] vertices = mVertices;
        int i = mIdx;
        vertices[i] = x;
        vertices[i + 1] = y;
        vertices[i + 2] = mRed;
        vertices[i + 3] = mGreen;
        vertices[i + 4] = mBlue;
        vertices[i + 5] = mAlpha;
        vertices[i + 6] = u;
        vertices[i + 7] = v;
        mIdx = i + VERTEX_SIZE;
    }

    /**
     * Draws the quads batched so far.
     */
    public void flush() {
        if (mIdx == 0) {
            return;
        }
        int sprites = mIdx / SPRITE_SIZE;
        mLastTexture.bind(0);
        mMesh.setVertices(mVertices, 0, mIdx);
        if (mbBlending) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        mMesh.render(mShader, GLES20.GL_TRIANGLES, 0, sprites * 6);
        mIdx = 0;
    }

    @Override
    public void dispose() {
        mMesh.dispose();
        mShader.dispose();
    }
}
