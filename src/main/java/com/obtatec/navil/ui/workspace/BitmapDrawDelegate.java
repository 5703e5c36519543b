/*
 * Draws its owning SView with a tint taken from the DRAG_BG_COLOR setting, and keeps a stack of
 * decors that modify the delegate's Paint. pushDecor applies a decor on top of the others.
 * popDecor removes the top decor, reverts it, and re-applies the rest so that their saved states
 * chain correctly. reset drops the whole stack. The draw path itself tints through the canvas and
 * does not read mPaint.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.obtatec.navil.settings.NavilSettings;
import com.badlogic.gdx.graphics.Color;
import com.obtatec.navil.ui.framework.LCanvas;
import com.obtatec.navil.ui.framework.LMatrix;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.Logit;

import java.util.ArrayList;

// BitmapDrawDelegate be used in SView.
public class BitmapDrawDelegate implements SView.DrawDelegate {
    private Paint mPaint = new Paint();

    private Color mColor = new Color(); // Tint color.
    SView mWho;
    int mPadding;

    // Stack of applied decors.
    ArrayList<BitmapDecor> mDecorStack = null;

    /**
     * The setting is read once as a packed ARGB8888 integer and converted into mColor's float
     * components.
     */
    public BitmapDrawDelegate(SView sv, int padding) {
        mWho = sv;
        mPadding = padding;
        int color = NavilSettings.getInteger("DRAG_BG_COLOR");
        Logit.d("bitmapDraw", "BitmapDrawDelegate-->color = "+ color);
        Color.argb8888ToColor(mColor, color);
    }

    public BitmapDrawDelegate(SView sv) {
        this(sv, 0);
    }

    /**
     * Save and restore bracket the translate and tint, so neither leaks into whatever the canvas
     * draws next. The owner then draws itself at its own draw position.
     */
    @Override
    public void draw(LCanvas c) {
        Logit.d("bitmapDraw", "BitmapDrawDelegate-->draw");
        c.save(1);
        SView who = mWho;
        int x = 0;
        int y = 0;

        c.translate(x + who.getDrawX(), y + who.getDrawY());
        c.tint(mColor.r, mColor.g, mColor.b, mColor.a);

        who.onDraw(c);

        c.restore();
    }

    // -----------------------------------------------------------------
    // All Decor code.
    // -----------------------------------------------------------------
    public interface BitmapDecor {
        public void apply(BitmapDrawDelegate drawer);

        public void revert();

        public void reset();
    }

    /**
     * SRC_ATOP with a solid color keeps the source alpha, so opaque pixels take the drag color
     * while transparent ones stay transparent.
     */
    public static class DragColorDecor implements BitmapDecor {
        Paint mPaint;
        ColorFilter mSavedFilter;

        public DragColorDecor() {
        }

        public void apply(BitmapDrawDelegate drawer) {
            mPaint = drawer.mPaint;
            // The previous filter is remembered so that revert can put it back; this only works if
            // reverts happen in reverse order of applies.
            mSavedFilter = mPaint.getColorFilter();
            int color = NavilSettings.getInteger("DRAG_BG_COLOR");
            mPaint.setColorFilter(new PorterDuffColorFilter(color,
                    PorterDuff.Mode.SRC_ATOP));
        }

        public void revert() {
            mPaint.setColorFilter(mSavedFilter);
        }

        public void reset() {
        }
    }

    public static class DragOuterBlurDecor implements BitmapDecor {
        HolographicOutlineHelper mHelper = new HolographicOutlineHelper();

        @Override
        public void apply(BitmapDrawDelegate drawer) {
        }

        @Override
        public void revert() {
        }

        @Override
        public void reset() {
        }
    }

    public void pushDecor(BitmapDecor decor) {
        if (mDecorStack == null) {
            mDecorStack = new ArrayList<BitmapDecor>();
        }
        mDecorStack.add(decor);
        decor.apply(this);
    }

    /**
     * Returns null when nothing was pushed. The owner's top draw delegate is replaced by this one
     * before the top decor is removed and reverted. The stack is set to null as soon as it becomes
     * empty, so a non-null stack always has at least one entry.
     */
    public BitmapDecor popDecor() {
        if (mDecorStack == null) {
            return null;
        }
        SView sv = mWho;
        sv.popDrawDelegate();
        sv.pushDrawDelegate(this);
        BitmapDecor decor = mDecorStack.remove(mDecorStack.size() - 1);
        decor.revert();
        if (mDecorStack.isEmpty()) {
            mDecorStack = null;
        } else {
            reApplyAll();
        }
        return decor;
    }

    /**
     * Reverting from top to bottom restores the original filter. Re-applying from bottom to top
     * makes each decor save the filter of the one below it again.
     */
    private void reApplyAll() {
        for (int i = mDecorStack.size() - 1; i >= 0; i--) {
            mDecorStack.get(i).revert();
        }
        for (BitmapDecor decor : mDecorStack) {
            decor.apply(this);
        }
    }

    @Override
    public LMatrix getDrawMatrix() {
        return null;
    }

    /**
     * Decors are reset rather than reverted, so any filter they set on mPaint stays in place.
     */
    @Override
    public void reset() {
        if (mDecorStack != null) {
            for (BitmapDecor decor : mDecorStack) {
                decor.reset();
            }
            mDecorStack = null;
        }
    }
}
