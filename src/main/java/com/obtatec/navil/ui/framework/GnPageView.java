/*
 * Lays out children at absolute pixel positions inside a fixed page size given at construction.
 * Each placement is stored entirely in the margins: left and top give the position, and right and
 * bottom give the space left to the page edges. For that reason every helper recomputes all four
 * margins whenever position or size changes. Removal checks, through debug asserts, that the
 * margins still match the expected geometry and that the child was detached.
 */
package com.obtatec.navil.ui.framework;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.obtatec.navil.debug.Debug;

public class GnPageView extends FrameLayout{
    private static final String TAG="GnPageView";
	private int mTotalWidth = 0;
	private int mTotalHeight = 0;
	public GnPageView(Context context, int totalWidth, int totalHeight) {
		super(context);
		mTotalWidth = totalWidth;
		mTotalHeight = totalHeight;
	}
	
	public void addGnView(View v, int width, int height, int x, int y) {
		// An index of -1 appends the child after the existing ones.
		this.addGnView(v, -1, width, height, x, y);
	}	
	
   public void addGnView(View v, int index, int width, int height, int x, int y) {//create a GNView
		LayoutParams lp = new FrameLayout.LayoutParams(width, height);
		int left = x;
		// On a 1080-wide page, a 200-wide child at x=100 gets left 100 and right 780; a child
		// wider than the space left of x gives a negative right margin.
		int right = mTotalWidth - width - x;
		int top = y;
		int bottom = mTotalHeight - height - y;		
		lp.setMargins(left, top, right, bottom);
		this.addView(v, index, lp);
		
		// Confirms that addView actually attached the child to a parent.
		Debug.asserts(v.getParent() != null);
	}
   
   public void rmGnView(View v, int width, int height, int x, int y) {
      LayoutParams lp = (LayoutParams) v.getLayoutParams();
		int left = x;
		int right = mTotalWidth - width - x;
		int top = y;
		int bottom = mTotalHeight - height - y;
		
		// The caller must pass the geometry the child currently has; on a mismatch, the message
		// lists both the stored margins and the expected ones.
		Debug.asserts(lp.leftMargin == left && lp.topMargin == top && lp.rightMargin == right
		              && lp.bottomMargin == bottom, 
		              "lp.leftMargin =" + lp.leftMargin + ";" + "lp.rightMargin=" + lp.rightMargin + ";" +
		              "lp.topMargin=" + lp.topMargin + ";" + "lp.bottomMargin=" + lp.bottomMargin + ";" + 
		              "leftMargin=" + left + ";" + "topMargin=" + top + ";" + "rightMargin=" + right + ";" + "bottomMargin=" + bottom);

		this.removeView(v);
        
		Debug.asserts(v.getParent() == null);
	}
   
   public void rmGnView(View v) {
      this.removeView(v);
        
        Debug.asserts(v.getParent() == null);
    }
	
	public void setPos(View v, int x, int y) {
		LayoutParams lp =  (LayoutParams) v.getLayoutParams();
		
		// A view never added here has no layout params, so it must also have no parent and is left
		// unchanged.
		if (lp == null)  {
		    Debug.asserts(v.getParent() == null); 
		    return;
		}
		
		// The size is read back from the params, so this only moves the view and keeps its size.
		int width = lp.width;
		int height = lp.height;
		
		int left = x;
		int right = mTotalWidth - width - x;
		int top = y;
		int bottom = mTotalHeight - height - y;
		
		lp.setMargins(left, top, right, bottom);
		// Setting the params again makes the view lay itself out with the new margins.
		v.setLayoutParams(lp);
	}
	
	public void setSize(View v, int width, int height) {
		LayoutParams lp =  (LayoutParams) v.getLayoutParams();
		
		if (lp == null)  {
            Debug.asserts(v.getParent() == null); 
            return;
        }
		lp.width  = width;
	
		lp.height = height;
		
		// The position is read back from the left and top margins, so the view stays in place
		// while right and bottom adjust to the new size.
		int x = lp.leftMargin;
		int y = lp.topMargin;
		
		int left = x;
		int right = mTotalWidth - width - x;
		int top = y;
		int bottom = mTotalHeight - height - y;
		
		lp.setMargins(left, top, right, bottom);
		v.setLayoutParams(lp);
	}
	
	public void relayoutChild(View v , int x , int y , int width , int height){
		LayoutParams lp = (LayoutParams) v.getLayoutParams();
		
        if (lp == null)  {
            Debug.asserts(v.getParent() == null); 
            return;
        }
        
		// A value of -1 in any argument keeps the current value: relayoutChild(v, 50, -1, -1, 300)
		// moves x to 50 and sets the height to 300, while y and width stay as they are. It also
		// means MATCH_PARENT, which equals -1, cannot be requested through this method.
		if(width == -1){
			width = lp.width;
		}else{
			lp.width = width;
		}
		
		if(height == -1){
			height = lp.height;
		}else{
			lp.height = height;
		}
		
		
		if(x == -1){
			x = lp.leftMargin;
		}
		if(y == -1){
			y = lp.topMargin;
		}
		
		int left = x;
		int right = mTotalWidth - width - x;
		int top = y;
		int bottom = mTotalHeight - height - y;
		
		lp.setMargins(left, top, right, bottom);
		v.setLayoutParams(lp);
	}
}
