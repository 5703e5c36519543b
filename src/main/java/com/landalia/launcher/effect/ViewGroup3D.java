package com.landalia.launcher.effect;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.obtatec.navil.ui.framework.LCanvas;
import com.obtatec.navil.ui.framework.LMatrix;
import com.obtatec.navil.ui.framework.LMatrixH;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.ui.workspace.SGridSView;

import java.util.ArrayList;

/**
 * 3D node over an SView. A page node wraps a grid page and holds one child node per icon; the
 * effects set position, origin, rotation, scale and alpha on the nodes, and endLandaliaEffect()
 * writes them into the SView's effect matrix and alpha.
 *
 * Position is the node's top-left in its parent: for an icon the resting position is its place in
 * the page (the tag), for a page it is 0,0, the spot of the current page. The origin is the pivot
 * in the node's own coordinates and starts at the centre. Angles follow SView: a positive Y
 * rotation turns the right edge away, a positive Z rotation is clockwise, a positive X rotation
 * brings the top edge forward. A positive origin z lies in front of the screen.
 */
public class ViewGroup3D
{
	private SView mSView = null;
	private ArrayList<ViewGroup3D> mChildren = new ArrayList<ViewGroup3D>();
	private Vector2 mTag = new Vector2(0, 0);
	
	private int mColumnNum = 0;
	private int mRowNum = 0;
	private int mCellCountX = 0;
	private int mCellCountY = 0;
	
	private float mPositionX = 0;
	private float mPositionY = 0;
	float mOriginX = 0;
	float mOriginY = 0;
	private float mOriginZ = 0;
	private float mRotationX = 0;
	private float mRotationY = 0;
	private float mRotationZ = 0;
	private float mScaleX = 1;
	private float mScaleY = 1;
	private float mAlpha = 1;
	
	/**
	 * Installed on a page bound with needClip, so nothing of the page is drawn outside its own
	 * rectangle.
	 */
	private ClipDrawDelegate mClipDelegate = null;
	
	public ViewGroup3D()
	{
	}
	
	private ViewGroup3D(SView icon, int column, int row)
	{
		mSView = icon;
		mColumnNum = column;
		mRowNum = row;
		mTag = new Vector2(icon.getX(), icon.getY());
		resetState();
	}
	
	/**
	 * Binds this node to a page, null included, and builds one child per grid view, row by row
	 * and left to right; a view spanning several cells is taken once, at its top-left cell.
	 */
	public void SetPageSView(SView page, boolean needClip)
	{
		removeClip();
		mSView = page;
		mChildren.clear();
		mCellCountX = 0;
		mCellCountY = 0;
		resetState();
		
		if (page == null)
		{
			return;
		}
		
		SGridSView grid = (SGridSView) page;
		int[] schema = new int[2];
		grid.getSchema(schema);
		mCellCountX = schema[0];
		mCellCountY = schema[1];
		
		SView[][] views = grid.getSViews();
		for (int row = 0; row < mCellCountY; row++)
		{
			for (int column = 0; column < mCellCountX; column++)
			{
				SView sv = views[column][row];
				if (sv != null
						&& (column == 0 || views[column - 1][row] != sv)
						&& (row == 0 || views[column][row - 1] != sv))
				{
					mChildren.add(new ViewGroup3D(sv, column, row));
				}
			}
		}
		
		if (needClip && !(page.getCurDrawDelegate() instanceof ClipDrawDelegate))
		{
			mClipDelegate = new ClipDrawDelegate(page);
			page.pushDrawDelegate(mClipDelegate);
		}
	}
	
	/**
	 * Puts this node and its children back to rest: identity effect matrix and full alpha on the
	 * SViews, and the page's clip removed.
	 */
	public void clearTransform()
	{
		resetState();
		applyIdentity(mSView);
		
		for (int i = 0; i < mChildren.size(); i++)
		{
			ViewGroup3D child = mChildren.get(i);
			child.resetState();
			applyIdentity(child.mSView);
		}
		
		removeClip();
	}
	
	/**
	 * Writes the node's state into its SView: effect matrix = T(position - tag + origin) * Rz * Ry *
	 * Rx * S * T(-origin), then alpha.
	 */
	public void endLandaliaEffect()
	{
		SView sv = mSView;
		if (sv == null)
		{
			return;
		}
		
		// The SView's space has y down and z into the screen. There a positive Matrix4 turn about y
		// brings the right edge forward, so the Y angle is negated; origin z counts toward the
		// viewer, so it is negated too.
		Matrix4 m = ((LMatrixH) sv.getEffectMatrix()).getMatrix();
		m.idt();
		m.translate(mPositionX - mTag.x + mOriginX, mPositionY - mTag.y + mOriginY, -mOriginZ);
		m.rotate(0, 0, 1, mRotationZ);
		m.rotate(0, 1, 0, -mRotationY);
		m.rotate(1, 0, 0, mRotationX);
		m.scale(mScaleX, mScaleY, 1);
		m.translate(-mOriginX, -mOriginY, mOriginZ);
		sv.onEffectMatrixChange();
		
		// SView.setAlpha invalidates even for an unchanged value.
		if (sv.getAlpha() != mAlpha)
		{
			sv.setAlpha(mAlpha);
		}
	}
	
	public ViewGroup3D getChildAt(int index)
	{
		return mChildren.get(index);
	}
	
	public int getChildCount()
	{
		return mChildren.size();
	}
	
	/**
	 * The resting position, for an icon its place in the page.
	 */
	public Vector2 getTag()
	{
		return mTag;
	}
	
	public int getColumnNum()
	{
		return mColumnNum;
	}
	
	public int getRowNum()
	{
		return mRowNum;
	}
	
	public int getCellCountX()
	{
		return mCellCountX;
	}
	
	public int getCellCountY()
	{
		return mCellCountY;
	}
	
	public float getWidth()
	{
		return mSView != null ? mSView.getW() : 0;
	}
	
	public float getHeight()
	{
		return mSView != null ? mSView.getH() : 0;
	}
	
	public float getX()
	{
		return mPositionX;
	}
	
	public void setPosition(float x, float y)
	{
		mPositionX = x;
		mPositionY = y;
	}
	
	public void setOrigin(float x, float y)
	{
		mOriginX = x;
		mOriginY = y;
	}
	
	public void setOriginZ(float z)
	{
		mOriginZ = z;
	}
	
	public void setRotationY(float degrees)
	{
		mRotationY = degrees;
	}
	
	public void setRotationZ(float degrees)
	{
		mRotationZ = degrees;
	}
	
	public void setRotationAngle(float x, float y, float z)
	{
		mRotationX = x;
		mRotationY = y;
		mRotationZ = z;
	}
	
	public void setScale(float scaleX, float scaleY)
	{
		mScaleX = scaleX;
		mScaleY = scaleY;
	}
	
	public void setAlpha(float alpha)
	{
		mAlpha = alpha;
	}
	
	/**
	 * Takes effect at once, without endLandaliaEffect().
	 */
	public void setVisible(boolean visible)
	{
		if (mSView != null)
		{
			mSView.setVisible(visible);
		}
	}
	
	/**
	 * Draws the SView after its siblings.
	 */
	public void bringToFront()
	{
		if (mSView != null)
		{
			mSView.bringToFront();
		}
	}
	
	private void resetState()
	{
		mPositionX = mTag.x;
		mPositionY = mTag.y;
		mOriginX = getWidth() / 2;
		mOriginY = getHeight() / 2;
		mOriginZ = 0;
		mRotationX = 0;
		mRotationY = 0;
		mRotationZ = 0;
		mScaleX = 1;
		mScaleY = 1;
		mAlpha = 1;
	}
	
	private void removeClip()
	{
		if (mClipDelegate != null)
		{
			// Only when still on top: a delegate pushed later would otherwise be dropped.
			if (mSView.getCurDrawDelegate() == mClipDelegate)
			{
				mSView.popDrawDelegate();
			}
			mClipDelegate = null;
		}
	}
	
	private static void applyIdentity(SView sv)
	{
		if (sv != null)
		{
			LMatrix m = sv.getEffectMatrix();
			if (!m.isIdentity())
			{
				m.reset();
				sv.onEffectMatrixChange();
			}
			sv.setAlpha(1.0f);
		}
	}
	
	/**
	 * Same as the SView's own content drawing, inside a clip to the page rectangle.
	 */
	private static class ClipDrawDelegate implements SView.DrawDelegate
	{
		private final SView mPage;
		
		ClipDrawDelegate(SView page)
		{
			mPage = page;
		}
		
		public LMatrix getDrawMatrix()
		{
			return null;
		}
		
		public void draw(LCanvas c)
		{
			c.save(1);
			c.clipRect(0, 0, mPage.getW(), mPage.getH());
			c.translate(mPage.getDrawX(), mPage.getDrawY());
			mPage.onDraw(c);
			c.restore();
		}
		
		public void reset()
		{
		}
	}
}
