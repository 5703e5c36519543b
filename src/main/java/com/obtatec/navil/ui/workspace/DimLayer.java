/*
 * Covers the layer with one opaque black pixel stretched to the layer size. init builds the 1×1
 * bitmap and its image view and must run before layout, which sizes the view from mPos and adds
 * it.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.Bitmap;

import com.obtatec.navil.ui.framework.CDrawable;
import com.obtatec.navil.ui.framework.ImageSView;
import com.obtatec.navil.ui.framework.Layer;
import com.obtatec.navil.ui.framework.SView;

public class DimLayer extends Layer {
	ImageSView mDimImg = null;

	@Override
	public void layout() {
		super.layout();

		mDimImg.setPreferredSize(mPos[2],mPos[3]);
		mDimImg.setPos(0, 0);
		mDimImg.setSize(mPos[2], mPos[3]);
		add(mDimImg);
	}

	@Override
	public SView copy() {
		// Returns null instead of a copy.
		return null;
	}

	@Override
	public void init() {
		super.init();
		Bitmap dimBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		int pixel = 0xFF000000;
		dimBitmap.setPixel(0, 0, pixel);
		CDrawable dr = new CDrawable(dimBitmap);
		mDimImg = new ImageSView();
		mDimImg.setDrawable(dr);
		
    	dr.getBitmap().getTexture();	// 加载这个bitmap
	}
}
