package com.obtatec.navil.ui.framework;

/**
 * The source of a Texture's pixels. Texture calls prepare() if needed, then either takes a Pixmap
 * or, for the other types, lets the data upload itself into the bound texture.
 */
public interface TextureData {
    public enum TextureDataType {
        Pixmap, Compressed, Float
    }

    TextureDataType getType();

    boolean isPrepared();

    void prepare();

    Pixmap consumePixmap();

    /**
     * @return whether the caller of consumePixmap() must dispose the Pixmap
     */
    boolean disposePixmap();

    /**
     * Uploads the data into the texture bound to GL_TEXTURE_2D.
     */
    void consumeCompressedData();

    int getWidth();

    int getHeight();

    Pixmap.Format getFormat();

    /**
     * @return whether the data can be uploaded again after the GL context is lost
     */
    boolean isManaged();
}
