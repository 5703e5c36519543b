/*
 * Draws a dimmed copy of the dragged view: each frame it renders that view tinted by a quarter of
 * each DRAG_BG_COLOR channel.
 */
package com.obtatec.navil.ui.workspace;

import com.obtatec.navil.settings.NavilSettings;
import com.badlogic.gdx.graphics.Color;
import com.obtatec.navil.ui.framework.LCanvas;
import com.obtatec.navil.ui.framework.SView;

public class DragShadow extends SView {
	
	public DragShadow(SView child) {
		this.mSView = child;
		mColor = new Color();
		// The packed ARGB setting is unpacked once into float channels.
		Color.argb8888ToColor(mColor, mOutlineColor);
	}
	private final static int mOutlineColor = NavilSettings.getInteger("DRAG_BG_COLOR");
	private SView mSView  = null;
	private Color mColor;
	
    @Override
    public void setSize(int w, int h) {
    	super.setSize(w, h);
    }
    
    @Override
    public void setPos(int l, int t) {
    	super.setPos(l, t);
    }
	
	@Override
    public void onDraw(LCanvas c) {
		// save and restore keep the tint from reaching later draws; e.g. a channel of 1.0 is
		// applied as 0.25.
		c.save();
		c.tint(mColor.r /4.0f, mColor.g /4.0f,mColor.b /4.0f,mColor.a/4.0f);
		mSView.onDraw(c);
		c.restore();
    }

	@Override
    public void layout() {
		super.layout();
    }

	@Override
	public SView copy() {
		return null;
	}
	public void refresh(){
		invalidate();
	}

	@Override
	public void reset() {
		super.reset();
	}
	
}
