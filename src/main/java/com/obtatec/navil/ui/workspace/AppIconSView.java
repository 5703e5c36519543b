/*
 * Stacks an icon image above a text label and centers the pair vertically inside this layer's
 * bounds. setResources and setIconHintSize create and add the child views on first use. layout
 * positions the children only once the layer has a positive size and both children exist. The
 * text-gone flag hides the label and removes both its height and the gap from the centering.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.drawable.Drawable;

import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.framework.CDrawable;
import com.obtatec.navil.ui.framework.ImageSView;
import com.obtatec.navil.ui.framework.LCanvas;
import com.obtatec.navil.ui.framework.Layer;
import com.obtatec.navil.ui.framework.TextSView;

public class AppIconSView extends Layer {

    public AppIconSView() {
        super();
    }

    /**
     * The label is hidden again when the source had its text-gone flag set, and both rebuilt
     * children are added to this layer.
     */
    public AppIconSView(AppIconSView source) {
        super(source);
        mIcon = new ImageSView(source.mIcon);
        mText = new TextSView(source.mText);

        mSpace = source.mSpace;
        mIconHeight = source.mIconHeight;
        mbTextGone = source.mbTextGone;
        if (mbTextGone) {
            mText.setVisible(false);
        }

        this.add(mIcon);
        this.add(mText);
    }

    /**
     * Each child is created only on the first call, so later calls update the same views instead
     * of adding duplicates.
     */
    public void setResources(CDrawable icon, String text) {
        if (mIcon == null) {
            mIcon = new ImageSView();
            this.add(mIcon);
        }
        mIcon.setDrawable(icon);

        if (mText == null) {
            mText = new TextSView();
            this.add(mText);
        }
        mText.setText(text);

        invalidate();
    }

    public void setTextGone(boolean bTextGone) {
        mbTextGone = bTextGone;
        if (mText != null) {
            mText.setVisible(!bTextGone);
        }

        // This has no effect until the layer has a positive width and height and both children
        // exist.
        layout();
        invalidate();
    }

    public boolean isTextGone() {
        return mbTextGone;
    }

    public ImageSView getIconView() {
        return mIcon;
    }

    public TextSView getTextView() {
        return mText;
    }

    @Override
    public void onDraw(LCanvas canvas) {
        mIcon.draw(canvas);
        mText.draw(canvas);
    }

    @Override
    public void layout() {
        // mPos holds x, y, width, height
        if (mPos[2] <= 0 || mPos[3] <= 0 || mIcon == null
            || mText == null) {
            return;
        }
        super.layout();
        int width = mPos[2];
        int height = mPos[3];
        // With the text gone, neither the gap nor the label height takes part in the centering.
        int space = mbTextGone ? 0 : mSpace;
        int textHeigth = 0;
        TextSView text = mText;

        if (!mbTextGone && text != null) {
            textHeigth = mText.getTextHeight();
        }
        int iconHeigth = mIconHeight;

        // A non-positive mIconHeight, such as the default -1, falls back to the drawable's
        // intrinsic height; with no drawable it stays at that value.
        if (iconHeigth <= 0) {
            Drawable dr = mIcon.getDrawable();
            if (dr != null) {
                iconHeigth = dr.getIntrinsicHeight();
            }
        }
        // Center icon and text vertically as one block
        int totalStartY = (height - (iconHeigth + textHeigth + space)) / 2;

        mIcon.setPos(0, totalStartY);
        mIcon.setSize(width, iconHeigth);

        int textY = totalStartY + iconHeigth + space;
        if (text != null) {
            // The label is inset by TEXT_PADDING on each side, so width 80 with padding 4 gives x
            // 4 and width 72.
            text.setPos(TEXT_PADDING, textY);
            text.setSize(width - TEXT_PADDING * 2, textHeigth);
        }
    }

    public void recycle() {
        recycle(this);
    }

    public static AppIconSView abtain() {
        return new AppIconSView();
    }

    static void recycle(AppIconSView instance) {
    }

    @Override
    public String getTag() {
        return "AppIconSView";
    }

    protected ImageSView mIcon;
    protected TextSView mText;
    protected int mSpace = 0;
    protected int mIconHeight = -1;
    /**
     * Read from settings once per instance, when the instance is constructed.
     */
    private int TEXT_PADDING = NavilSettings.getInteger("TEXT_PADDING_IN_CELL");
    protected boolean mbTextGone = false;

    /**
     * This does not trigger a layout, so the new height applies on the next layout pass.
     */
    public void setIconHeight(int height) {
        mIconHeight = height;
    }

    public void setSpace(int space) {
        mSpace = space;
        if (mIcon != null) {
            layout();
            invalidate();
        }
    }

    @Override
    public AppIconSView copy() {

        return new AppIconSView(this);
    }
    
    public void setIconHintSize(int width,int height) {
        if (mIcon == null) {
            mIcon = new ImageSView();
            this.add(mIcon);
            
        }
        mIcon.setHintSize(width, height);
        // The hint height also becomes the fixed icon height used by layout, in place of the
        // drawable's intrinsic height.
        mIconHeight = height;
    }

}
