package com.obtatec.navil.ui.framework;

import android.opengl.GLES20;

import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.WeakArray;
import com.obtatec.navil.G;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.utils.Logit;

/**
 * An OpenGL texture built from TextureData. GL calls must run on the GL thread. dispose only
 * queues the handle, and disposeScrapTexture deletes queued handles there.
 */
public class Texture implements Disposable {

    /**
     * Texture_filter
     */
    public enum TextureFilter {
        Nearest(GLES20.GL_NEAREST), Linear(GLES20.GL_LINEAR), MipMap(GLES20.GL_LINEAR_MIPMAP_LINEAR), MipMapNearestNearest(
                GLES20.GL_NEAREST_MIPMAP_NEAREST), MipMapLinearNearest(GLES20.GL_LINEAR_MIPMAP_NEAREST), MipMapNearestLinear(
                GLES20.GL_NEAREST_MIPMAP_LINEAR), MipMapLinearLinear(GLES20.GL_LINEAR_MIPMAP_LINEAR);

        final int glEnum;

        private TextureFilter(int glEnum) {
            this.glEnum = glEnum;
        }

        /**
         * Returns whether the given {@link TextureFilter} requires the use of
         * mipmaps.
         *
         * @return whether the given TextureFilter requires the use of mipmaps.
         */
        public boolean isMipMap() {
            // Every filter other than plain NEAREST and LINEAR samples mipmap levels.
            return glEnum != GLES20.GL_NEAREST && glEnum != GLES20.GL_LINEAR;
        }

        public int getGLEnum() {
            return glEnum;
        }
    }

    /**
     * Texture_wrap
     */
    public enum TextureWrap {
        MirroredRepeat(GLES20.GL_MIRRORED_REPEAT), ClampToEdge(GLES20.GL_CLAMP_TO_EDGE), Repeat(GLES20.GL_REPEAT);

        final int glEnum;

        private TextureWrap(int glEnum) {
            this.glEnum = glEnum;
        }

        public int getGLEnum() {
            return glEnum;
        }
    }

    /**
     * Entries can read back as null, so the loops below check for null.
     */
    private static final WeakArray<Texture> managedTextures = new WeakArray<Texture>(false, 200);
    /**
     * Handles waiting for glDeleteTextures on the GL thread; every access locks this list.
     */
    private static final IntArray scrappedTextures = new IntArray();

    TextureData data;
    /** The texture minifying filter **/
    TextureFilter minFilter = TextureFilter.Linear;
    /** The texture magnification filter **/
    TextureFilter magFilter = TextureFilter.Linear;
    /** The x-axis wrap mode **/
    TextureWrap uWrap = TextureWrap.ClampToEdge;
    /** The y-axis wrap mode **/
    TextureWrap vWrap = TextureWrap.ClampToEdge;

    /**
     * Volatile because dispose can run on the finalizer thread.
     */
    private volatile int glHandle;

    private boolean mbInvalidate;
    private volatile boolean mbDisposed = false;

    private long mDatasize = 0;

    private int mHashCode = 0;

    public int debugid;
    /**
     * Creates a texture from the given TextureData.
     */
    public Texture(TextureData data) {

        // Construction calls GL, and disposeScrapTexture asserts the GL thread, so textures are
        // created only there; pending handles are freed at the same time. data must not be null,
        // since create() calls into it first.
        create(data);
        Logit.d("texture", "create texture=" + this);
        disposeScrapTexture();

        if (data != null && data instanceof com.obtatec.navil.ui.framework.DrawableTextureData) {
            mDatasize = ((com.obtatec.navil.ui.framework.DrawableTextureData) data).getSize();
            mHashCode = ((com.obtatec.navil.ui.framework.DrawableTextureData) data).hashCode();
        }
    }

    private void create(TextureData data) {
        glHandle = createGLHandle();
        load(data);
        // Only managed data is registered, so only it is reloaded by invalidateAllTextures.
        if (data.isManaged()) addManagedTexture(GLHarbor.mGrahpics, this);
    }

    /**
     * Generate a new GL texture.
     */
    public static int createGLHandle() {
        final int[] tmp = new int[1];
        GLES20.glGenTextures(1, tmp, 0);
        return tmp[0];
    }

    /**
     * Loads the specified pixmap
     * @param data the TextureData
     */
    public void load(TextureData data) {
        // Managed and unmanaged data cannot be mixed on one texture.
        Debug.asserts(this.data == null || data.isManaged() == this.data.isManaged(),
                "New data must have the same managed status as the old data");
        this.data = data;

        if (!data.isPrepared()) data.prepare();

        if (data.getType() == TextureData.TextureDataType.Pixmap) {
            Pixmap pixmap = data.consumePixmap();

            uploadImageData(pixmap);

            // The pixmap is disposed only when the data says it may be.
            if (data.disposePixmap()) {
                pixmap.dispose();
            }

            // Ensure filters and wrap are synced up
            setFilter(minFilter, magFilter);
            setWrap(uWrap, vWrap);
        }
        // Duplicated from the Pixmap branch to isolate the code related to DrawableTextureData
        if (data.getType() == TextureData.TextureDataType.Compressed) {
            // Compressed and Float data upload themselves; the texture only has to be bound first.
            GLHarbor.gl.glBindTexture(GLES20.GL_TEXTURE_2D, glHandle);
            data.consumeCompressedData();
            // Ensure filters and wrap are synced up
            setFilter(minFilter, magFilter);
            setWrap(uWrap, vWrap);
        }
        if (data.getType() == TextureData.TextureDataType.Float) {
            GLHarbor.gl.glBindTexture(GLES20.GL_TEXTURE_2D, glHandle);
            data.consumeCompressedData();
            // Ensure filters and wrap are synced up
            setFilter(minFilter, magFilter);
            setWrap(uWrap, vWrap);
        }

        // Unbinds so the active unit is left with no texture.
        GLHarbor.gl.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private void uploadImageData(Pixmap pixmap) {
        GLHarbor.gl.glBindTexture(GLES20.GL_TEXTURE_2D, glHandle);
        // Rows are read as 4-byte aligned: an RGB row 5 pixels wide takes 15 bytes and must be
        // padded to 16.
        GLHarbor.gl.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
        // Allocates level 0 at full size; the draw methods later update regions of it.
        GLHarbor.gl.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixmap.getGLInternalFormat(), pixmap.getWidth(),
                pixmap.getHeight(), 0, pixmap.getGLFormat(), pixmap.getGLType(), pixmap.getPixels());
    }

    private void reload() {
        Debug.asserts(data.isManaged(), "Tried to reload unmanaged Texture");
        // A new handle is generated and the same data is uploaded again.
        glHandle = createGLHandle();
        load(data);
    }

    /**
     * Binds this texture. The texture will be bound to the currently active
     * texture unit specified via
     * {@code glActiveTexture}.
     */
    public void bind() {
        GLHarbor.gl.glBindTexture(GLES20.GL_TEXTURE_2D, glHandle);
    }

    /**
     * Binds the texture to the given texture unit, making the texture the
     * currently active and bound texture.
     *
     * @param unit the texture unit index, starting from 0, &lt;
     *            {@link GLES20#GL_MAX_TEXTURE_IMAGE_UNITS}
     */
    public void bind(int unit) {
        // Leaves GL_TEXTURE0 + unit as the active unit.
        GLHarbor.gl.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLHarbor.gl.glBindTexture(GLES20.GL_TEXTURE_2D, glHandle);
    }

    public void draw(Pixmap pixmap, int x, int y) {
        GLHarbor.gl.glBindTexture(GLES20.GL_TEXTURE_2D, glHandle);
        // The region must lie inside the texture, or GL rejects it.
        GLHarbor.gl.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, pixmap.getWidth(), pixmap.getHeight(),
                pixmap.getGLFormat(), pixmap.getGLType(), pixmap.getPixels());
        GLHarbor.gl.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Draws the given DrawableTextureData to the texture at position x, y. No clipping is
     * performed so you have to make sure that you
     * draw only inside the texture region.
     * @param data The DrawableTextureData
     * @param x The x coordinate in pixels
     * @param y The y coordinate in pixels
     */
    public void draw(DrawableTextureData data, int x, int y) {
        GLHarbor.gl.glBindTexture(GLES20.GL_TEXTURE_2D, glHandle);
        ((DrawableTextureData) data).consumeCompressedDataSub(x, y);
        GLHarbor.gl.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * @return the width of the texture in pixels
     */
    public int getWidth() {
        return data.getWidth();
    }

    /**
     * @return the height of the texture in pixels
     */
    public int getHeight() {
        return data.getHeight();
    }

    /**
     * @return the {@link TextureFilter} used for minifying
     */
    public TextureFilter getMinFilter() {
        return minFilter;
    }

    /**
     * @return the {@link TextureFilter} used for magnification
     */
    public TextureFilter getMagFilter() {
        return magFilter;
    }

    /**
     * @return the {@link TextureWrap} used for wrapping on the u-axis
     */
    public TextureWrap getUWrap() {
        return uWrap;
    }

    /**
     * @return the {@link TextureWrap} used for wrapping on the v-axis
     */
    public TextureWrap getVWrap() {
        return vWrap;
    }

    /** @return the TextureData of this texture */
    public TextureData getTextureData() {
        return data;
    }

    /**
     * @return true if the TextureData of this texture is managed.
     */
    public boolean isManaged() {
        return data.isManaged();
    }

    /**
     * @return the OpenGL texture object handle so you can change the texture
     *         parameters. You must rebind the texture
     *         after the parameters via {@link #bind()} or {@link #bind(int)}.
     */
    public int getTextureObjectHandle() {
        return glHandle;
    }

    /**
     * Sets the {@link TextureWrap} to use when the {@link Texture} is scaled.
     *
     * @param u the u wrap
     * @param v the v wrap
     */
    public void setWrap(TextureWrap u, TextureWrap v) {
        this.uWrap = u;
        this.vWrap = v;
        // Binds this texture and leaves it bound, replacing whatever the active unit held.
        bind();
        GLHarbor.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, u.getGLEnum());
        GLHarbor.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, v.getGLEnum());
    }

    /**
     * Sets the {@link TextureFilter} to use when the {@link Texture} is scaled,
     *
     * @param minFilter the minification filter
     * @param magFilter the magnification filter
     */
    public void setFilter(TextureFilter minFilter, TextureFilter magFilter) {
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        bind();
        GLHarbor.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter.getGLEnum());
        GLHarbor.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter.getGLEnum());
    }

    private static void addManagedTexture(Graphics app, Texture texture) {
        managedTextures.add(texture);
    }

    /**
     * Clears all managed textures. This is an internal method. Do not use it!
     */
    public static void clearAllTextures(Graphics app) {
        // Also deletes the handles right away, so call this only on the GL thread.
        for (int i = 0, n = managedTextures.size(); i < n; i++) {
            Texture texture = managedTextures.get(i);
            if (texture != null) texture.dispose();
        }
        managedTextures.clear();
        disposeScrapTexture();
    }

    /**
     * Invalidates all managed textures. This is an internal method. Do not use
     * it!
     */
    public static void invalidateAllTextures(Graphics app) {
        // Scrapped handles are deleted before reload generates new ones, so a reused handle number
        // cannot be deleted afterwards. Textures already disposed are not reloaded.
        disposeScrapTexture();
        for (int i = 0, n = managedTextures.size(); i < n; i++) {
            Texture texture = managedTextures.get(i);
            if (texture != null && texture.mbDisposed == false) {
                texture.reload();
            }
        }
        managedTextures.fit();
    }

    /** @return a String with the number of textures the app has */
    public static String getManagedStatus() {
        managedTextures.fit();
        return "Managed textures/app: { " + managedTextures.size() + "}";
    }

    public void invalidate() {
        this.mbInvalidate = true;
    }

    public boolean isInvalidate() {
        return this.mbInvalidate;
    }

    public void change(DrawableTextureData data) {
        // Uploads the whole data at 0,0 into the existing storage, so the data must not exceed the
        // texture size.
        draw(data, 0, 0);
        this.mbInvalidate = false;
    }

    /**
     * Disposes all resources associated with the texture
     */
    @Override
    public void dispose() {
        // A zero handle marks a disposed texture, so repeated calls, and the finalizer after an
        // explicit dispose, do nothing.
        if (glHandle == 0) return;

        this.mbDisposed = true;

        // The handle is only queued; deleting it needs the GL context, which the finalizer thread
        // does not have.
        synchronized (scrappedTextures) {
            scrappedTextures.add(glHandle);
            if (this.debugid == 1009) Logit.d("black", "dispose texture=" + this, new Exception());
        }
        glHandle = 0;
        mDatasize = 0;
    }

    public static void disposeScrapTexture() {
        Debug.asserts(G.isRunningOnGLThread());
        synchronized (scrappedTextures) {

            if (scrappedTextures.size > 0) {

                final int[] textureHandles = scrappedTextures.toArray();
                // toArray is taken before clear, and the count passed is the size at that moment.
                GLES20.glDeleteTextures(scrappedTextures.size, textureHandles, 0);
                scrappedTextures.clear();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // dispose runs even if super.finalize throws. It locks the same monitor, which Java allows
        // reentrantly.
        synchronized (scrappedTextures) {
            try {
                super.finalize();
            } catch (Throwable ignored) {
            } finally {
                dispose();
            }
        }
    }

}
