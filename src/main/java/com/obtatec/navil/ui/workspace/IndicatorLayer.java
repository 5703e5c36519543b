/*
 * Hosts one IcsIndicator filling the layer and feeds it the desktop's page count and scroll
 * position. init must run before layout or updateIndicator, since both use the indicator it
 * creates.
 */
package com.obtatec.navil.ui.workspace;

import com.obtatec.navil.G;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.framework.Layer;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.Logit;

public class IndicatorLayer extends Layer {
    private Indicator mIndicator;
	
	public void init() {
		mIndicator = new IcsIndicator();		
		Layer layer = (Layer) mIndicator;
        layer.disable();
        this.add(layer);
	}
	
	public void layout() {
		Layer layer = (Layer) mIndicator;
		int[] pos = mPos;
		layer.setPos(0, 0);
        layer.setSize(pos[2], pos[3]);  
        super.layout();
	}
	
	public void updateIndicator(float factor) {
        Logit.d("IndicatorLayer", "updateIndicator-->stepFactor = " + factor);
        int pageCount = LayerManager.getDesktopLayer().getPageCount();
        int dW = G.sDisplayWidth;
        int index = LayerManager.getDesktopLayer().getCurPageIndex();
        // Scroll left edge in pixels: page 2 with factor 0.5 on a 1080 display gives 1620. This is
        // measured against a total width of pageCount times the display width.
        float left = (index - factor)*dW;
        mIndicator.setPageCount(pageCount);
        Logit.d("IndicatorLayer", "updateIndicator-->left = " + left);
        mIndicator.setHotspot(0, pageCount*dW, (int)left);
	}
	
	public SView copy() {
		
		return null;
	}

	
    private final String TAG = IndicatorLayer.class.getSimpleName();
    
}
