package com.obtatec.navil.ui.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.os.SystemProperties;
import android.text.TextPaint;
import android.util.FloatMath;
import android.view.ViewConfiguration;

import com.obtatec.navil.G;
import com.obtatec.navil.NavilLauncherActivity;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.utils.Logit;

import java.io.File;

/**
 * A single line of text drawn through a cached bitmap. Text wider than the view is cut to the view
 * width, and its right end is faded out by a shared gradient mask.
 */
public class TextSView extends SView {
    public static final String LOG_TAG             = "TextSView";
    public static final boolean DEBUG = false;

    public static final String SUPPORT_FONT_CHANGE = "ro.gn.fonttype.change.support";
    public static final String FONT_PATH           = "/data/misc/gionee/fonts/gionee_font.ttf";

    public static final int TEXT_SIZE_SMALL        = -1;
    public static final int TEXT_SIZE_MEDIUM       = -2;
    public static final int TEXT_SIZE_LARGE        = -3;

    private static final int INVALID_VALUE         = Integer.MAX_VALUE;

    /**
     * These statics are shared by every instance. Each setTextShader call replaces sShader,
     * sMatrix and sFadingEdgeWidth, so the latest call applies to all views.
     */
    private static final Paint sShaderPaint        = new Paint();
    private static final TextPaint sTextPaint      = new TextPaint(Paint.ANTI_ALIAS_FLAG); // Avoid too much instance of TextPaint
    /**
     * Scratch metrics object, overwritten by every calcTextHeight call and read right after.
     */
    private static final Paint.FontMetricsInt sFontMetricsInt = new Paint.FontMetricsInt();

    /** Initial text height value */
    @Deprecated
    private static int sTextHeight;

    private static Shader sShader;

    private static float sFadingEdgeWidth;
    private static Matrix sMatrix;

    @Deprecated
    public static boolean bInitStaticFields = false;

    private static final Xfermode sXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

    public int mPadding;

    private int mTextColor          = 0xFF000000; // Black
    /**
     * XOR with 0xFFFFFF inverts RGB and keeps alpha, so 0xFF000000 gives 0xFFFFFFFF.
     */
    private int mTextShadowColor    = mTextColor ^ 0xFFFFFF;
    private int mTextShaderColor    = 0xFF000000;
    /**
     * Holds INVALID_VALUE until calcTextHeight runs; both constructors call setTextSize, which
     * computes both fields.
     */
    private int mTextDrawY          = INVALID_VALUE;
    private int mTextHeight         = INVALID_VALUE;
    private String mText;
    private TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private boolean mIsTextOverflow;

    @Deprecated
    private boolean mbClip          = true;

    private PortableBitmap mCache       = null;
    private boolean mbCacheDirty        = false;
    private boolean mbHasUnderline;

    public TextSView() {
        // The typeface is applied before setTextSize so the computed height uses its metrics.
        setTypeface(mTextPaint);
        // layout() returns early here because mText is still null; only the height is needed now.
        setTextSize(NavilSettings.getInteger("TEXT_SIZE"));
        setTextColor(NavilSettings.getInteger("TEXT_COLOR"),
                     NavilSettings.getInteger("TEXT_SHADOW_COLOR"));
    }

    /**
     * Create a new TextSView by copying from source view.
     * @param view
     */
    public TextSView(TextSView view) {
        super(view);

        if (view.mText == null) {
            this.mText = null;
        } else {
            this.mText = new String(view.mText);
        }
        this.mIsTextOverflow = view.mIsTextOverflow;
        this.mbHasUnderline  = view.mbHasUnderline;

        setTypeface(mTextPaint);
        setTextSize(view.mTextPaint.getTextSize());
        setTextColor(view.mTextPaint.getColor(), view.mTextShadowColor);
    }

    /**
     * ascent is negative. Example: ascent -19 and descent 5 give a height of 24 and a baseline at
     * y=19, which puts the top of the ascent at y=0.
     */
    private void calcTextHeight(Paint paint) {
        paint.getFontMetricsInt(sFontMetricsInt);
        mTextHeight = sFontMetricsInt.descent - sFontMetricsInt.ascent;
        mTextDrawY  = -sFontMetricsInt.ascent;
    }

    /**
     * Get the static text fading-edge width for TextView usage
     */
    private static int getFadingEdgeWidth() {
        final Context context = G.sNavilApp;
        return ViewConfiguration.get(context).getScaledFadingEdgeLength();
    }

    /**
     * Get static text view height.
     */
    @Deprecated
    public static int getHeight() {
        return sTextHeight;
    }

    /**
     * Get the drawing y((0, y) is the topleft corner) base line(Alphabets' bottom)
     * @return relative y position compare to view-boundary
     */
    @Deprecated
    private int getInstanceDrawY() {
        return mTextDrawY;
    }

    /**
     * Height from font ascent to descent, rounded up.
     * @param size font size
     * @return preferred font height
     */
    public static int getPreferredHeight(float size) {
        // Uses a fresh Paint with the default typeface, so the result can differ from mTextHeight
        // when the custom font is loaded. Example: ascent -18.6 and descent 4.9 give 23.5, rounded
        // up to 24.
        Paint paint = new Paint();
        paint.setTextSize(size);
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) Math.ceil(fm.descent - fm.ascent);
    }

    @Override
    public TextSView copy() {
        return new TextSView(this);
    }

    public int getInstanceHeight() {
        return mTextHeight;
    }

    /**
     * Get perfect width for view layouting.
     * @deprecated use {@link #getPreferredWidth()} instead
     * @return
     */
    @Deprecated
    public int getPreferWidth() {
        return getPreferredWidth();
    }

    /**
     * Get the measured width of the whole text, padding is not included.
     * Returns 0 when there is no text.
     * @return
     */
    public int getPreferredWidth() {
        int textWidth = 0;

        if (mText != null) {
            final int length = mText.length();
            // Rounded up so the last partial pixel is not cut: 52.3 becomes 53.
            textWidth = (int) Math.ceil(mTextPaint.measureText(mText, 0, length));
        }
        return textWidth;
    }

    @Override
    public String getTag() {
        return LOG_TAG;
    }

    public String getText() {
        return mText;
    }

    /**
     * @return the font height (descent - ascent) of the current text size
     */
    public int getTextHeight() {
        return mTextHeight;
    }

    /**
     * Set inner position
     */
    @Override
    public void layout() {
        // Layout needs text and a positive width and height (mPos[2], mPos[3]). Otherwise the
        // previous layout values and overflow flag are left as they were.
        if (this.mText == null || (this.mPos[2] <= 0 || this.mPos[3] <= 0)) {
            // View not ready to layout yet
            return;
        }

        super.layout();

        mIsTextOverflow = false;

        // Calc text width
        // Note: {@code measureText} only measure 1 line length
        float length = mTextPaint.measureText(mText, 0, mText.length());
        int textWidth = (int) FloatMath.ceil(length);
        // Example: a view 100 wide and text 130 wide give mPos[6] = 100, and the fade is drawn.
        if (textWidth > this.mPos[2]) {
            mIsTextOverflow = true;
            textWidth = this.mPos[2];
        }
        this.mPos[6] = textWidth;
        this.mPos[7] = mTextHeight;
        if (this.mPos[7] > this.mPos[3]) {
            this.mPos[7] = this.mPos[3];
        }

        // Centering ignores mPadding; right alignment subtracts it. Example: width 100, text 60
        // and padding 4 give 20 centered, 36 right and 4 left.
        if (isAlignHCenter()) {
            this.mPos[4] = (this.mPos[2] - textWidth) / 2;
        } else if (isAlignRight()) {
            this.mPos[4] = this.mPos[2] - textWidth - this.mPadding;
        } else /*isAlignHLeft(), by default*/{
            this.mPos[4] = this.mPadding;
        }

        if (isAlignVCenter()) {
            this.mPos[5] = (this.mPos[3] - this.mPos[7]) / 2;
        } else if (isAlignBottom()) {
            this.mPos[5] = this.mPos[3] - this.mPos[7];
        } else /* alignTop by default */{
            this.mPos[5] = 0;
        }

        // The cache is rebuilt lazily on the next onDraw.
        this.mbCacheDirty = true;
    }

    /**
     * Needs pos[6] and pos[7] from a successful layout; Bitmap.createBitmap throws for a zero
     * width or height. The previous cache is recycled first.
     */
    private void buildCache() {
        final int[] pos = mPos;
        if (mCache != null) {
            mCache.recycle();
        }
        // Note: if there is any flash, try ALPHA_8
        mCache = new PortableBitmap(Bitmap.createBitmap(pos[6], pos[7], Bitmap.Config.ARGB_8888));
        LCanvasS c = LCanvasS.create(mCache);
        c.begin(null);
        int textHeight = getTextHeight();
        if (textHeight > pos[7]) {
            textHeight = pos[7];
        }
        if (mIsTextOverflow) {
            float firstPartWidth;
            // The fade covers the last sFadingEdgeWidth pixels: width 100 and fade 12 fade from
            // x=88 to x=100.
            firstPartWidth = pos[6] - sFadingEdgeWidth;

            int saveFlags = Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG;
            // Text and mask go into an offscreen layer so DST_OUT erases only the text drawn here;
            // the layer is merged back on restore.
            c.saveLayer(0, 0, pos[6], textHeight, null, saveFlags);
            // content
            // scale the unit-wide gradient to the fading edge and move it to the right end
            sMatrix.setScale(sFadingEdgeWidth, 1.0f);
            sMatrix.postTranslate(firstPartWidth, 0.0f);
            sShader.setLocalMatrix(sMatrix);
            // mask
            sShaderPaint.setXfermode(sXfermode);
            // The text must be drawn before the mask, or DST_OUT has nothing to erase. The
            // gradient runs from transparent to opaque, so text is kept at the left of the fade
            // and erased at the right end.
            c.drawText(mText, 0, mTextDrawY, mTextPaint);
            c.drawRect(firstPartWidth, 0, pos[6], textHeight, sShaderPaint);
        } else {
            // This branch saves too, so the single restore below balances both branches.
            c.save(Canvas.CLIP_SAVE_FLAG);
            if (this.mbClip) {
                c.clipRect(0, 0, pos[6], textHeight);
            }
            c.drawText(mText, 0, mTextDrawY, mTextPaint);
        }
        if (mbHasUnderline) {
            // Drawn after the mask, so the underline is not faded; it sits on the bottom row of
            // the cache.
            c.drawLine(0, pos[7] - 1, pos[6], pos[7] - 1, mTextPaint);
        }
        c.restore();
        c.end();

        this.mbCacheDirty = false;
    }

    @Override
    public void onDraw(LCanvas c) {
        // Empty or null text frees the cache instead of drawing.
        if (this.mText == null || this.mText.length() == 0) {
            if (mCache != null) {
                mCache.recycle();
                mCache = null;
            }
            return;
        }

        // The constructors' setters leave this flag set, so the first draw with text builds the
        // cache.
        if (this.mbCacheDirty) {
            this.buildCache();
        }

        c.drawBitmap(mCache, 0, 0, null);
    }

    /**
     * Enable or disable clipping of the text to its bounds
     */
    public void setClipable(boolean bClip) {
        this.mbClip = bClip;
        this.mbCacheDirty = true;
    }

    /**
     * Set text position around itself
     *
     * @param padding
     */
    public void setPadding(int padding) {
        this.mPadding = padding;
        this.layout();
        this.invalidate();
        this.mbCacheDirty = true;
    }

    /**
     * Only marks the cache dirty; the given id is not applied.
     *
     * @deprecated
     */
    public void setPredefinedTextSize(int id) {
        NavilLauncherActivity activity = G.sNavilActivity;
        this.mbCacheDirty = true;
    }

    public void setText(String str) {
        // Equal text does nothing. null clears the text, and the next onDraw then frees the cache.
        if (this.mText == null || !this.mText.equals(str)) {
            this.mText = str;
            this.layout();
            this.invalidate();
            this.mbCacheDirty = true;
        }
    }

    public void setTextColor(int color, int shadowColor) {
        if (mTextPaint == null) {
            mTextPaint = new TextPaint(sTextPaint);
        }
        mTextColor = color;
        this.mTextPaint.setColor(color);

        mTextShadowColor = shadowColor;

        // Also sets up the shared shader, matrix and fade width. Both constructors reach this, so
        // they exist before any buildCache runs.
        setTextShader(mTextPaint, this.mTextShaderColor);
        setTextShadow(mTextShadowColor);
        this.invalidate();
        this.mbCacheDirty = true;
    }

    /**
     * @param bWithShadow {@code true} means shadow color is depended on this
     *                            parameter
     *                  {@code false} means {@code shadowColor = 0}
     */
    public void setTextColor(int color, int shadowColor, boolean bWithShadow) {
        mTextColor = color;
        mTextPaint.setColor(color);

        // Shadow color 0 is fully transparent, so the shadow layer draws nothing.
        if (bWithShadow) {
            mTextShadowColor = shadowColor;
        } else {
            mTextShadowColor = 0;
        }
        setTextShader(mTextPaint, this.mTextShaderColor);
        setTextShadow(mTextShadowColor);
        this.invalidate();
        this.mbCacheDirty = true;
    }

    public void setTextSize(float size) {
        mTextPaint.setTextSize(size);
        // The height is recomputed before layout, which reads mTextHeight.
        calcTextHeight(mTextPaint);
        this.layout();
        this.invalidate();
        this.mbCacheDirty = true;
    }

    public void setUglyClipRect() {

    }

    public void setUnderLine(boolean underline) {
        mbHasUnderline = underline;
        this.mbCacheDirty = true;
    }

    /**
     * Set up the shared fading-edge gradient shader.
     *
     * @param color end color of the gradient
     */
    private void setTextShader(Paint text, int color) {
        // Gradient from transparent at x=0 to color at x=1; buildCache stretches it over the fade
        // with sMatrix. CLAMP keeps the end colors outside that range.
        sShader = new LinearGradient(0.0F, 0.0F, 1, 0, 0, color, Shader.TileMode.CLAMP);
        sMatrix = new Matrix();
        sShader.setLocalMatrix(sMatrix);
        sShaderPaint.setShader(sShader);
        sShaderPaint.setXfermode(sXfermode);
        sFadingEdgeWidth = getFadingEdgeWidth();
        this.mbCacheDirty = true;
        Logit.d(LOG_TAG, "sFadingEdgeWidth=" + sFadingEdgeWidth);
    }

    /**
     * Define shadow action in {@link #setTextColor}
     * @param shadow shadow color
     */
    private void setTextShadow(int shadow) {
        // Shadow blur radius 1, offset downward by one density unit: density 2 gives 2 pixels.
        mTextPaint.setShadowLayer(1.0F, 0.0F, G.sDensity * 1.0F, shadow);
        this.mbCacheDirty = true;
    }

    /**
     * Apply the custom font file if the system supports font change.
     */
    private static TextPaint setTypeface(TextPaint paint) {
        // The custom font is used only when the property is "yes" and the file exists. If loading
        // fails, the paint keeps its current typeface.
        String custom = SystemProperties.get(SUPPORT_FONT_CHANGE, "no");
        if (custom.equals("yes")) {
            final File file = new File(FONT_PATH);
            if (file.exists()) {
                try {
                    paint.setTypeface(Typeface.createFromFile(file));
                } catch (Exception ex) {
                }
            }
        }
        return paint;
    }

    @Override
    public void reset() {
        if (mCache != null) {
            mCache.recycle();
            mCache = null;
        }
        this.mbCacheDirty = true;
    }
}
