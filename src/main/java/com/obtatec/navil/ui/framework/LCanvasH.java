/*
 * Draws 2D UI content through a libGDX sprite batch while keeping Canvas-style state: a transform
 * matrix, an RGBA tint and a clip rectangle, saved on a stack of pooled State objects. The
 * constructor builds a perspective projection whose vertical field spans exactly the view height
 * at z=0, with a y flip so callers use top-left, y-down coordinates. init must run before begin,
 * which starts a frame limited to a dirty rectangle; end closes the batch and recycles the stack.
 * Every draw uploads the current matrix as the batch transform, and clips made precise become GL
 * scissor boxes, with the batch flushed whenever the scissor changes.
 */
package com.obtatec.navil.ui.framework;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.utils.Logit;

import java.util.ArrayList;

public class LCanvasH implements LCanvas {
    private final String TAG = "LCanvasH";
    
    public static final boolean sCoordination2D = true;
    private SpriteBatch spriteBatch;
    private LMatrixH projMatrix = new LMatrixH();
    private LMatrixH mM = new LMatrixH();
    /**
     * Maps top-left, y-down view coordinates to GL's bottom-left, y-up window coordinates; it is
     * folded into the projection and reused to turn clip rectangles into scissor boxes.
     */
    private LMatrixH mVM_Coord = new LMatrixH();
    /**
     * Scratch buffer shared by every instance for mapRect input and output.
     */
    private static float[] stFloats4 = new float[4];

    private float mRed, mGreen, mBlue, mAlpha;
    /**
     * Current clip in view pixels, already mapped through the transform in effect when it was
     * narrowed; quickReject tests against it.
     */
    private RectF mClip = new RectF();
    /**
     * True while the clip is enforced by a GL scissor box rather than only tracked in mClip.
     */
    private boolean mbPreciseClip = false;

    private static final Rect stRect = new Rect();
    private static final RectF stRectF = new RectF();
    /**
     * Save stack; index i holds the state that restoreToCount(i) brings back.
     */
    private ArrayList<State> mStates = new ArrayList<LCanvasH.State>(16);

    public final static float fieldViewY = 35f;
    public static final float degreesToRadians = (float) (Math.PI / 180);
    public static final float PI = (float) Math.PI;
    /**
     * Written by every constructor; Y works out to -tan(fieldViewY/2), about -0.315 for any size,
     * and X to that times vW/vH, about -0.189 for a 480x800 view.
     */
    public static float zComplementRateForX, zComplementRateForY;
    private Rect mInitialDirty = new Rect();

    public LCanvasH() {
        int vW = GLHarbor.getWidth();
        int vH = GLHarbor.getHeight();

        double m_fTan = Math.tan(fieldViewY / 2 * degreesToRadians);
        // Eye distance at which the vertical field of view spans exactly vH at z=0; for vH = 800,
        // tan(17.5 degrees) is about 0.3153, giving about 1268.6.
        float m_fZEyes = (float) (vH / (2 * m_fTan));
        float zNear = 100f;
        // Far plane lies one view height past the eye distance, about 2068.6 for vH = 800.
        float zFar = m_fZEyes + 1 * vH;
        zComplementRateForY = -vH / (2 * m_fZEyes);
        zComplementRateForX = -vW / (2 * m_fZEyes);

        PerspectiveCamera camera = new PerspectiveCamera(fieldViewY, vW, vH);
        camera.near = zNear;
        camera.far = zFar;

        // Camera centered over the view and looking down -z, so the z=0 plane is the drawing
        // surface.
        camera.position.set(vW / 2, vH / 2, m_fZEyes);
        camera.direction.set(0, 0, -1f);
        camera.update(false);

        mVM_Coord.preTranslate(0, vH);
        // Translating by the view height and rotating 180 degrees about the x axis flips y (and
        // z); combined.mul applies this to points before the camera matrix.
        mVM_Coord.preRotate(1f, 0, 0, 180);
        projMatrix.getMatrix().set(camera.combined.mul(mVM_Coord.getMatrix()));

    }

    /**
     * Disposes any previous batch and resets dither and scissor; begin uses the batch, so this
     * must have run first.
     */
    public void init() {
        if (spriteBatch != null) {
            Logit.d(TAG, "init, dipose old spriteBatch");
            spriteBatch.dispose();
        }
        spriteBatch = new SpriteBatch();
        spriteBatch.enableBlending();

        GLHarbor.gl20.glDisable(GL20.GL_DITHER);

        GLHarbor.gl20.glDisable(GL20.GL_SCISSOR_TEST);
    }

    @Override
    public void clear() {
        // glClear honors the scissor test, so when begin has scissored to a partial dirty
        // rectangle only that area is cleared.
        GLHarbor.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    }
    
    @Override
    public void begin(Rect dirtyRect) {
        Logit.d(TAG, "dirtyRect = " + dirtyRect);
        // Kept so that leaving a precise clip can return to the frame's dirty-rectangle scissor.
        mInitialDirty.set(dirtyRect);
        goToInitialClip();
        spriteBatch.setProjectionMatrix(projMatrix.getMatrix());
        spriteBatch.begin();

        mAlpha = mRed = mGreen = mBlue = 1f;
        mM.idt();

        // The clip starts as the whole view narrowed to the dirty rectangle, without a precise
        // scissor since goToInitialClip already covers it.
        mClip.set(0, 0, GLHarbor.getWidth(), GLHarbor.getHeight());
        intersectClip(dirtyRect.left, dirtyRect.top, dirtyRect.right,
                dirtyRect.bottom);

        // Pushes the base state at index 0, so restoreToCount(0) returns to the frame's starting
        // state.
        save();

        clear();
    }

    @Override
    public void end() {

        spriteBatch.end();

        // States still on the stack go back to the pool, so unbalanced saves do not carry into the
        // next frame.
        for (State st : mStates) {
            st.recycle();
        }
        mStates.clear();
    }

    @Override
    public int save() {
        int savedIndex = mStates.size();
        State st = State.obtain(mM, mAlpha, mRed, mGreen, mBlue, mClip,
                mbPreciseClip);
        mStates.add(st);

        return savedIndex;
    }

    @Override
    public void save(int matrixSaveFlag) {
        // Every save here stores the full state, whatever the flag.
        save();
    }

    @Override
    public void restoreToCount(int saveCount) {
        final int saveSize = mStates.size();

        Debug.asserts(saveCount >= 0 && saveCount < saveSize);

        // Pops entries above saveCount, then restoreTopState pops and applies saveCount itself;
        // with 5 entries and saveCount 2, indices 4 and 3 are dropped, entry 2 is applied, and 2
        // entries remain.
        for (int i = saveSize - 1; i > saveCount; --i) {
            State st = mStates.remove(i);
            st.recycle();
        }
        int topIndex = mStates.size() - 1;
        Debug.asserts(topIndex == saveCount);

        restoreTopState();
    }

    private void restoreTopState() {
        final State topSt = mStates.remove(mStates.size() - 1);

        mM.set(topSt.mTransformMatrix);
        setColor(topSt.mRed, topSt.mGreen, topSt.mBlue, topSt.mAlpha);
        // setClip receives the outgoing mbPreciseClip before it is overwritten, so it can flush
        // and reset the scissor when leaving a precise clip.
        setClip(topSt.mClip, topSt.mbPreciseClip, mbPreciseClip);
        mbPreciseClip = topSt.mbPreciseClip;

        topSt.recycle();
    }

    @Override
    public void restore() {
        // Pops one entry; begin's base entry counts too, so a restore without a matching save
        // consumes the frame's starting state.
        restoreTopState();
    }

    @Override
    public void translate(float dx, float dy) {
        mM.preTranslate(dx, dy);
    }

    @Override
    public void scale(float sx, float sy) {
        mM.preScale(sx, sy);
    }

    @Override
    public void scale(float sx, float sy, float px, float py) {
        // Brackets the scale between opposite translations so it acts about (px, py) rather than
        // the origin; the pivot rotate below follows the same pattern.
        translate(px, py);
        scale(sx, sy);
        translate(-px, -py);
    }

    @Override
    public void rotate(float degrees, float x, float y, float z) {
        mM.preRotate(x, y, z, degrees);
    }

    @Override
    public void rotate(float degrees, float px, float py) {
        translate(px, py);
        rotate(degrees);
        translate(-px, -py);
    }

    private void rotate(float degrees) {
        // Rotation about the z axis, the in-plane rotation of 2D drawing; preRotate takes the axis
        // first and the angle last.
        mM.preRotate(0, 0, 1, degrees);
    }

    @Override
    public void setMatrix(LMatrix transformMatrix) {
        mM.set(transformMatrix);
    }

    public void setMatrix(Matrix transformMatrix) {
        mM.set(transformMatrix);
    }

    public void setBlur(float radius) {
    }

    @Override
    public void concat(LMatrix matrix) {
        mM.preConcat(matrix);
    }

    public void concat(Matrix matrix) {
        mM.preConcat(matrix);
    }

    @Override
    public void draw(PortableBitmap bitmap, Rect dst) {
        Texture tex = bitmap.getTexture();
        
        // The batch transform is set on every draw, so each sprite uses the matrix current at its
        // own call.
        spriteBatch.setTransformMatrix(mM.getMatrix());

        // The whole texture is stretched into dst; flipY counters the y flip built into the
        // projection.
        spriteBatch.draw(tex, dst.left, dst.top, dst.width(),
                        dst.height(), 0, 0, tex.getWidth(), tex.getHeight(),
                        false, true);


    }

    @Override
    public void draw(PortableBitmap bitmap, Rect src, Rect dst) {
        Texture tex = bitmap.getTexture();
        // A null src means the whole texture, held in the shared stRect; a null dst then draws it
        // at its own size, so a 64x32 texture lands at (0, 0, 64, 32).
        if (src == null) {
            src = stRect;
            src.set(0, 0, tex.getWidth(), tex.getHeight());
        }

        if (dst == null) {
            dst = src;
        }
        spriteBatch.setTransformMatrix(mM.getMatrix());

        spriteBatch.draw(tex, dst.left, dst.top, dst.width(),
                dst.height(), src.left, src.top, src.width(), src.height(), false,
                true);
    }

    @Override
    public void drawBitmap(PortableBitmap bmp, Rect src, Rect dst, Paint paint) {
        // The paint is not consulted; color comes from the current tint.
        draw(bmp, src, dst);
    }

    @Override
    public void drawBitmap(PortableBitmap bmp, int left, int top, Paint paint) {
        Rect rc = stRect;
        // The destination is the bitmap's reported size at (left, top), and the full texture is
        // stretched into it.
        rc.set(left, top, left + bmp.getWidth(), top + bmp.getHeight());
        draw(bmp, rc);
    }

    @Override
    public boolean quickReject(float left, float top, float right,
            float bottom, Canvas.EdgeType type) {

        float[] floats = stFloats4;
        floats[0] = left;
        floats[1] = top;
        floats[2] = right;
        floats[3] = bottom;
        // mapRect transforms the rectangle in place into view pixels, the space mClip is kept in;
        // after translate(10, 20), the rectangle (0, 0, 5, 5) is tested as (10, 20, 15, 25).
        mM.mapRect(floats);

        return !mClip.intersects(floats[0], floats[1], floats[2], floats[3]);

    }

    @Override
    public void saveLayerAlpha(float left, float top, float right,
            float bottom, int alpha, int saveFlags) {
        save();
        // The clip is narrowed only in bookkeeping, with no scissor, so it affects quickReject but
        // not pixels.
        clipRect(left, top, right, bottom, false);

        // All four channels become alpha/255, so 128 gives about 0.502 for r, g, b and a; restore
        // brings back the prior tint.
        float a = alpha / 255f;
        setColor(a, a, a, a);
    }


    private void setColor(float r, float g, float b, float a) {
        mAlpha = a;
        mRed = r;
        mGreen = g;
        mBlue = b;

        spriteBatch.setColor(r, g, b, a);
    }

    public void setColor(float r, float g, float b) {
        mRed = r;
        mGreen = g;
        mBlue = b;

        // Keeps the current alpha.
        spriteBatch.setColor(r, g, b, mAlpha);
    }

    @Override
    public void tint(float r, float g, float b, float a) {
        setColor(r, g, b, a);

    }
    @Override
    public void tint(float r, float g, float b) {
        setColor(r, g, b);

    }

    @Override
    public void draw(CDrawable drawable) {
        // The drawable renders itself by calling back into this canvas.
        drawable.draw(this);

    }

    private void clipRect(float left, float top, float right,
            float bottom, boolean bPrecisedClip) {

        final float[] floats = stFloats4;
        floats[0] = left;
        floats[1] = top;
        floats[2] = right;
        floats[3] = bottom;
        mM.mapRect(floats);

        // Public clipRect overloads pass true and get a scissor box; saveLayer and saveLayerAlpha
        // pass false and only narrow mClip.
        if (bPrecisedClip) {
            doPreciseClip(floats[0], floats[1], floats[2], floats[3]);
        } else {
            intersectClip(floats[0], floats[1], floats[2], floats[3]);
        }
    }

    @Override
    public void clipRect(float left, float top, float right,
            float bottom) {

        // Clips precisely: narrows mClip and sets a GL scissor box.
        clipRect(left, top, right, bottom, true);
    }

    @Override
    public void clipRect(Rect clip) {

        clipRect(clip.left, clip.top, clip.right, clip.bottom, true);
    }

    @Override
    public void clipRect(RectF clip) {
        clipRect(clip.left, clip.top, clip.right, clip.bottom, true);
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom,
            Paint paint) {
        Debug.asserts(false);
    }

    @Override
    public void saveLayer(float left, float top, float right, float bottom,
            Paint paint, int saveFlags) {
        save();
        clipRect(left, top, right, bottom, false);
    }

    @Override
    public void drawLine(float startX, float startY, float stopX,
            float stopY, Paint paint) {
        Debug.asserts(false);

    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        Debug.asserts(false);

    }

    @Override
    public void drawColor(int color) {
        Debug.asserts(false);

    }

    @Override
    public void draw9patch(NinePatchDrawable child) {
        Debug.asserts(false);

    }

    public void dispose() {
        if (spriteBatch != null) {
            spriteBatch.dispose();
        }
    }

    /**
     * Snapshot of one save: transform, tint, clip and scissor flag, copied into the State's own
     * matrix and rectangle objects.
     */
    private final static class State {
        private LMatrixH mTransformMatrix = new LMatrixH();
        private RectF mClip = new RectF();
        private float mAlpha, mRed, mGreen, mBlue;

        private boolean mbPreciseClip;

        private State(LMatrixH tM, float alpha, float red,
                float green, float blue, RectF clip) {

            set(tM, alpha, red, green, blue, clip, false);
        }

        private void set(LMatrixH tM, float alpha, float red, float green,
                float blue, RectF clip, boolean preciseClip) {

            mTransformMatrix.set(tM);
            mAlpha = alpha;
            mRed = red;
            mGreen = green;
            mBlue = blue;
            mClip.set(clip);
            mbPreciseClip = preciseClip;
        }


        /**
         * Free-list link. The pool is static, so recycled States are shared by every LCanvasH, and
         * it holds at most MAX_POOL_SIZE; further recycled States are left to the garbage
         * collector.
         */
        private State next;
        private static State sPool;
        private static int sPoolSize = 0;
        private static final int MAX_POOL_SIZE = 50;

        public static State obtain(LMatrixH tM, float alpha, float red,
                float green, float blue, RectF clip, boolean bPreciseClip) {
            // Takes the head of the free list when one is available, otherwise allocates.
            State st = null;
            if (sPool != null) {
                st = sPool;
                sPool = sPool.next;
                st.next = null;
                sPoolSize--;

                st.set(tM, alpha, red, green, blue, clip, bPreciseClip);
            } else {

                st = new State(tM, alpha, red, green, blue, clip);
            }

            return st;
        }

        public void recycle() {
            if (sPoolSize < MAX_POOL_SIZE) {
                next = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }

    private void intersectClip(float left, float top, float right,
            float bottom) {
        final RectF curClip = mClip;
        // RectF.intersect leaves the rectangle unchanged when there is no overlap, so the clip is
        // emptied explicitly.
        boolean bIntersect = curClip.intersect(left, top, right, bottom);
        if (!bIntersect) {
            curClip.setEmpty();
        }
    }

    private void doPreciseClip(float left, float top, float right,
            float bottom) {

        final RectF curClip = mClip;
        boolean bIntersect = curClip.intersect(left, top, right, bottom);
        if (!bIntersect) {
            curClip.setEmpty();
        }

        mbPreciseClip = true;
        // Sprites already queued were meant for the old scissor and must be drawn before the
        // scissor box changes.
        spriteBatch.flush();
        doSissor(curClip);
    }

    private void setClip(RectF clip, boolean curPreciseClip,
            boolean prePreciseClip) {
        mClip.set(clip);

        // A flush is needed only when the old or new state uses a scissor; otherwise the GL
        // scissor stays the same.
        if (curPreciseClip || prePreciseClip) {
            spriteBatch.flush();
        }
        if (curPreciseClip) {
            doSissor(clip);
        } else {
            // A non-precise state returns to the frame's dirty-rectangle scissor, or to no scissor
            // when the dirty rectangle covers the view.
            goToInitialClip();
        }
    }

    private void doSissor(RectF curClip) {
        final float[] floats = stFloats4;
        floats[0] = curClip.left;
        floats[1] = curClip.top;
        floats[2] = curClip.right;
        floats[3] = curClip.bottom;
        // glScissor takes a lower-left corner and a size in y-up window coordinates; with vH =
        // 800, clip (0, 100, 200, 300) spans y 500..700 and gives glScissor(0, 500, 200, 200),
        // with fractions truncated by the int casts.
        mVM_Coord.mapRect(floats);

        GLHarbor.gl20.glEnable(GL20.GL_SCISSOR_TEST);
        GLHarbor.gl20.glScissor((int) floats[0], (int) floats[1],
                (int) (floats[2] - floats[0]), (int) (floats[3] - floats[1]));
    }

    private void goToInitialClip() {
        final Rect dirtyRect = mInitialDirty;
        // True when the dirty rectangle covers the whole view, in which case no scissor is needed.
        if (dirtyRect.contains(0, 0, GLHarbor.getWidth(),
                GLHarbor.getHeight())) {
            GLHarbor.gl20.glDisable(GL20.GL_SCISSOR_TEST);
        } else {
            // Queued sprites are drawn before the scissor box switches to the dirty rectangle.
            spriteBatch.flush();
            final float[] floats = stFloats4;
            floats[0] = dirtyRect.left;
            floats[1] = dirtyRect.top;
            floats[2] = dirtyRect.right;
            floats[3] = dirtyRect.bottom;
            mVM_Coord.mapRect(floats);

            GLHarbor.gl20.glEnable(GL20.GL_SCISSOR_TEST);
            GLHarbor.gl20.glScissor((int) floats[0], (int) floats[1],
                    (int) (floats[2] - floats[0]), (int) (floats[3] - floats[1]));
        }
    }
}
