package com.obtatec.navil.ui.workspace;

import android.graphics.Bitmap;

import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.utils.Utilities;

/**
 * DesktopBlurLayer is a blur layer built from a snapshot of the desktop layer.
 *
 */
public class DesktopBlurLayer extends BlurLayer {
	/**
	 * Resolved once, when this layer is created.
	 */
	DesktopLayer mDesktop = LayerManager.getDesktopLayer();

	/**
	 * copy the position of the desktop layer into pos.
	 * 
	 * @param pos
	 */
	@Override
	public void getSuggestPos(int[] pos) {
		// pos needs at least four entries; the blur layer takes exactly the desktop's position.
		int[] dtPos = mDesktop.getPos();
		pos[0] = dtPos[0];
		pos[1] = dtPos[1];
		pos[2] = dtPos[2];
		pos[3] = dtPos[3];
	}

	/**
	 * get the snapshot of the desktop layer.
	 */
	@Override
	protected Bitmap getSnapshot() {
		try {
			Bitmap tmp = Utilities.getSnapshotBuff(mDesktop);
			return tmp;
		} catch (Exception ex) {
			// Any failure, checked or not, reaches the caller unchecked.
			throw new RuntimeException(ex);
		}
	}

}
