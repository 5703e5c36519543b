package com.obtatec.navil.ui.framework;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A GLSL ES program made from a vertex and a fragment shader. It is compiled and linked at the
 * first begin(). Programs are registered under the Graphics current when they are made; after the
 * GL context is lost, invalidateAllShaderPrograms makes them build again at their next begin().
 * Use on the GL thread only.
 */
public class ShaderProgram implements Disposable {
    private static final HashMap<Graphics, ArrayList<ShaderProgram>> sPrograms =
            new HashMap<Graphics, ArrayList<ShaderProgram>>();

    private final String mVertexSource;
    private final String mFragmentSource;
    private final Graphics mGraphics;
    private int mProgram;
    private int mVertexShader;
    private int mFragmentShader;
    private final HashMap<String, Integer> mAttributes = new HashMap<String, Integer>();
    private final HashMap<String, Integer> mUniforms = new HashMap<String, Integer>();

    public ShaderProgram(String vertexShader, String fragmentShader) {
        mVertexSource = vertexShader;
        mFragmentSource = fragmentShader;
        mGraphics = GLHarbor.mGrahpics;
        ArrayList<ShaderProgram> programs = sPrograms.get(mGraphics);
        if (programs == null) {
            programs = new ArrayList<ShaderProgram>();
            sPrograms.put(mGraphics, programs);
        }
        programs.add(this);
    }

    private void compile() {
        mVertexShader = loadShader(GLES20.GL_VERTEX_SHADER, mVertexSource);
        mFragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, mFragmentSource);
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, mVertexShader);
        GLES20.glAttachShader(mProgram, mFragmentShader);
        GLES20.glLinkProgram(mProgram);
        int[] status = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(mProgram);
            GLES20.glDeleteProgram(mProgram);
            throw new IllegalStateException("program link failed: " + log);
        }
        // Locations belong to the program just linked.
        mAttributes.clear();
        mUniforms.clear();
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException("shader compile failed: " + log);
        }
        return shader;
    }

    public void begin() {
        if (mProgram == 0) {
            compile();
        }
        GLES20.glUseProgram(mProgram);
    }

    public void end() {
        GLES20.glUseProgram(0);
    }

    public int getAttributeLocation(String name) {
        Integer location = mAttributes.get(name);
        if (location == null) {
            location = GLES20.glGetAttribLocation(mProgram, name);
            mAttributes.put(name, location);
        }
        return location;
    }

    private int getUniformLocation(String name) {
        Integer location = mUniforms.get(name);
        if (location == null) {
            location = GLES20.glGetUniformLocation(mProgram, name);
            mUniforms.put(name, location);
        }
        return location;
    }

    /**
     * Sets a uniform of the program in use, see begin().
     */
    public void setUniformMatrix(String name, Matrix4 matrix) {
        GLES20.glUniformMatrix4fv(getUniformLocation(name), 1, false, matrix.val, 0);
    }

    public void setUniformi(String name, int value) {
        GLES20.glUniform1i(getUniformLocation(name), value);
    }

    @Override
    public void dispose() {
        if (mProgram != 0) {
            GLES20.glUseProgram(0);
            GLES20.glDeleteShader(mVertexShader);
            GLES20.glDeleteShader(mFragmentShader);
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
        ArrayList<ShaderProgram> programs = sPrograms.get(mGraphics);
        if (programs != null) {
            programs.remove(this);
        }
    }

    /**
     * Forgets the programs of the given Graphics without deleting them.
     */
    public static void clearAllShaderPrograms(Graphics graphics) {
        sPrograms.remove(graphics);
    }

    /**
     * The handles of the given Graphics' programs died with the old context; each program builds
     * again in the current one at its next begin().
     */
    public static void invalidateAllShaderPrograms(Graphics graphics) {
        ArrayList<ShaderProgram> programs = sPrograms.get(graphics);
        if (programs != null) {
            for (ShaderProgram program : programs) {
                program.mProgram = 0;
            }
        }
    }
}
