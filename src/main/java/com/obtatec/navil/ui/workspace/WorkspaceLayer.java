/*
 * Builds the launcher workspace as a stack of sub-layers (desktop, blur, dim, hot seat and page
 * indicator) and places them on screen. init must run first to create and add the children. layout
 * then positions this layer and calls layoutChildren, which initialises each child and sets its
 * position from the display size and the configured heights. reset tears the children down again.
 */
package com.obtatec.navil.ui.workspace;

import com.obtatec.navil.G;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.framework.Layer;
import com.obtatec.navil.ui.framework.SView;

/**
 * WorkSpace layer. Contains desktop sub-layer and hot seat sub-layout.
 *
 */
public class WorkspaceLayer extends Layer {

    private DesktopLayer mDesktopLayer = null;
    private HotSeatLayer mHotSeatLayer = null;
    private IndicatorLayer mIndicatorLayer = null;
    private BlurLayer mBlurLayer = null;
    private DimLayer mDimLayer = null;

    @Override
    public SView copy() {
        // Returning null means this layer provides no copy of itself.
        return null;
    }

    @Override
    public void init() {
        // init only sets this layer's own bounds, not the children's. Each child gets its position
        // and size later in layoutChildren.
        mDesktopLayer = new DesktopLayer();
        add(mDesktopLayer);

        mBlurLayer = new DesktopBlurLayer();
        add(mBlurLayer);

        mDimLayer = new DimLayer();
        mDimLayer.disable();
        add(mDimLayer);

        mHotSeatLayer = new HotSeatLayer();
        add(mHotSeatLayer);

        mIndicatorLayer = new IndicatorLayer();
        add(mIndicatorLayer);

        setPos(0, 0);
        setSize(G.sDisplayWidth, G.sDisplayHeight);
        setVisible(true);
    }

    public void layoutChildren() {
        // layout the children
        int displayWidth = G.sDisplayWidth;
        int displayHeight = G.sDisplayHeight;
        
        int statusBarHeight = NavilSettings.getInteger("STATUS_BAR_HEIGHT");
        int infozoneHeight = NavilSettings.getInteger("INFO_ZONE_HEIGHT");
        int hotseatHeight = NavilSettings.getInteger("HOT_SEAT_HEIGHT");
        int indicatorHeight = NavilSettings.getInteger("INDICATOR_HEIGHT");

        // For example, a 1920-pixel display with heights of 60, 100, 300 and 40 places the desktop
        // at y 160 with height 1420. The desktop then ends at 1580, right where the indicator
        // begins.
        int desktopHeight = displayHeight - statusBarHeight - infozoneHeight - hotseatHeight
                - indicatorHeight;

        mDesktopLayer.init();
        mDesktopLayer.setPos(0, statusBarHeight + infozoneHeight);
        mDesktopLayer.setSize(displayWidth, desktopHeight);
        mDesktopLayer.setVisible(true);

        mBlurLayer.init();
        // getSuggestPos fills this buffer, and only the first four entries are read, as x, y,
        // width and height.
        final int[] vb = new int[12];
        mBlurLayer.getSuggestPos(vb);
        mBlurLayer.setPos(vb[0], vb[1]);
        mBlurLayer.setSize(vb[2], vb[3]);
        mBlurLayer.setVisible(false);

        mDimLayer.init();
        mDimLayer.setPos(0, 0);
        mDimLayer.setSize(displayWidth, displayHeight);
        mDimLayer.setVisible(true);
        // The dim layer covers the whole display but starts fully transparent.
        mDimLayer.setAlpha(0f);

        mHotSeatLayer.init();
        mHotSeatLayer.setPos(0, displayHeight - hotseatHeight);
        mHotSeatLayer.setSize(displayWidth, hotseatHeight);
        mHotSeatLayer.setVisible(true);

        mIndicatorLayer.init();
        // The indicator sits directly above the hot seat. With the numbers above it is at y 1580
        // and the hot seat at 1620.
        mIndicatorLayer.setPos(0, displayHeight - hotseatHeight - indicatorHeight);
        mIndicatorLayer.setSize(displayWidth, indicatorHeight);
        mIndicatorLayer.setVisible(true);
    }

    @Override
    public void layout() {
        // first layout myself.
        super.layout();
        // Layout the children
        layoutChildren();

    }

    @Override
    @SuppressWarnings("rawtypes")
    public void reset() {

        // Each child is reset before the children are removed, while they are still reachable
        // through getChildAt.
        final int childrenCount = getChildCount();
        for (int i = 0; i < childrenCount; i++) {
            SView sv = getChildAt(i);
            if (sv != null) {
                sv.reset();
            }
        }

        removeAllChildrenSilently();

        // After a reset, getDesktopLayer and getHotSeatLayer return null until init runs again.
        mHotSeatLayer = null;
        mDesktopLayer = null;

    }

    public DesktopLayer getDesktopLayer() {
        return mDesktopLayer;
    }

    public HotSeatLayer getHotSeatLayer() {
        return mHotSeatLayer;
    }

    public BlurLayer getBlurLayer() {
        return mBlurLayer;
    }

    public DimLayer getDimLayer() {
        return mDimLayer;
    }
    
    public IndicatorLayer getIndicatorLayer() {
        return mIndicatorLayer;
    }
}
