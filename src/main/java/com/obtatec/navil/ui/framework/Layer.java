/*
 * Holds a tree of child views and draws them, keeping two lists over the same children: mChildren
 * in insertion order for indexing and hit testing, and mChildrenDrawSequence in paint order. The
 * add and remove methods update both lists together, set or clear each child's owner, and
 * invalidate the layer. A bit mask of enable modes decides how findTarget treats a touch point. It
 * can search the children from last to first, recursing into nested layers while adding each
 * level's offset to the TargetInfo globals. It can also let the layer itself become the target, or
 * have its trigger listener posted to a child that was hit.
 */
package com.obtatec.navil.ui.framework;

import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.ui.EasyGestureDetector;

import java.util.ArrayList;
import java.util.Collection;

public abstract class Layer extends SView
{

	/**
	 * Bit 1 or bit 4 lets the layer become the target when no child is hit, bit 1 also posts this
	 * layer's trigger listener to a child target, and bit 2 lets findTarget search the children.
	 */
	public static final int ENABLE_SELF_ONLY        = 1;
	public static final int ENABLE_CHILD            = 1 << 1;

	/**
	 * Has the same value as ENABLE_CHILD (2), so the two names test the same bit.
	 */
	public static final int ENABLE_CHILD_ONLY        = 1 << 1;                         
	public static final int ENABLE_DEFAULT_SELF      = (1 << 2);

	/**
	 * any of the self modes
	 */
	public static final int ENABLE_SELF = ENABLE_DEFAULT_SELF | ENABLE_SELF_ONLY;
	/**
	 * ENABLE_SELF is 5 and ENABLE_ALL is 7, so isEnabled is true while any one of the three bits
	 * is set.
	 */
	public static final int ENABLE_ALL  = ENABLE_CHILD | ENABLE_DEFAULT_SELF | ENABLE_SELF_ONLY;

	/**
	 * Both lists are null until ensureChildren creates them together, and reset drops them
	 * together; code that finds mChildren non-null relies on the draw list existing too.
	 */
	protected ArrayList<SView> mChildren;
	protected ArrayList<SView> mChildrenDrawSequence;

	/**
	 * Starts as 6 (child | default self), the same bits the constructors pass to enable.
	 */
	private int mEnableMode = ENABLE_CHILD | ENABLE_DEFAULT_SELF;
	/**
	 * One shared listener instance serves as the default trigger listener for every layer.
	 */
	protected static TriggerListener dummyListener = new TriggerListenerAdapter();

	public Layer()
	{
		this.enable(dummyListener, ENABLE_CHILD | ENABLE_DEFAULT_SELF);
	}

	/**
	 * Copies the base view state, then adds a copy() of each child of old in the same order, so
	 * the new layer owns fresh views and old keeps its own children.
	 */
	public Layer(Layer old)
	{
		super(old);
		this.enable(dummyListener, ENABLE_CHILD | ENABLE_DEFAULT_SELF);

		ArrayList<SView> oldChildren = old.mChildren;
		if (oldChildren != null)
		{
			final int size = oldChildren.size();
			for (int i = 0; i < size; i++)
			{
				SView sv = oldChildren.get(i);
				SView newSv = sv.copy();

				this.add(newSv);
			}
		}
	}

	/**
	 * Clears only the given bits, e.g. mode 6 with mode 2 removed leaves 4; unlike disable(int),
	 * it leaves the base view's enabled state alone.
	 */
	public void disableMode(int mode)
	{
		mEnableMode = mEnableMode & ~mode;
	}

	public void enableMode(int mode)
	{
		mEnableMode = mEnableMode | mode;
	}

	public int getEnableMode()
	{
		return mEnableMode;
	}

	/**
	 * default enable mode is child & default self
	 * 
	 * @param sender
	 */
	@Override
	public void enable(TriggerListener sender)
	{
		this.enable(sender, ENABLE_CHILD | ENABLE_DEFAULT_SELF);
	}

	/**
	 * Enables the base view with the listener, then ORs in the bits; bits already set stay set, so
	 * this call can only widen the mode.
	 */
	public void enable(TriggerListener sender, int enableAttr)
	{
		super.enable(sender);
		mEnableMode = mEnableMode | enableAttr;
	}

	@Override
	public void disable()
	{
		this.disable(ENABLE_ALL);
	}
	
	/**
	 * Disables the base view, then clears the given bits; disable() clears all three, making
	 * isEnabled false.
	 */
	public void disable(int enableAttr)
	{
		super.disable();
		mEnableMode = mEnableMode & ~enableAttr;
	}

	@Override
	public boolean isEnabled()
	{
		return isEnabledOne(ENABLE_ALL);
	}

	/**
	 * With mode 6, isEnabledAll(5) compares 4 with 5 and is false, while isEnabledOne(5) sees 4 as
	 * non-zero and is true.
	 */
	public boolean isEnabledAll(int attr)
	{
		return (mEnableMode & attr) == attr;
	}

	public boolean isEnabledOne(int attr)
	{
		return (mEnableMode & attr) != 0;
	}

	public void revertToDefaultTriggerMode()
	{
		// Puts the dummy listener back and sets the child bit; any self bits already set remain
		// set.
		this.enable(dummyListener, ENABLE_CHILD_ONLY);
	}

	/**
	 * Removes the given views from both lists and clears each one's owner, including views in svs
	 * that were not children here.
	 */
	public void removeAll(Collection<SView> svs)
	{
		bail: if (mChildren != null)
		{
			mChildren.removeAll(svs);
			Debug.asserts(mChildrenDrawSequence != null);
			mChildrenDrawSequence.removeAll(svs);
			for (SView sv : svs)
			{
				sv.setOwner(null);
			}
			invalidate();
		}
	}

	public void addAll(Collection<SView> svs)
	{
		if (svs != null)
		{
			for (SView sv : svs)
			{
				this.add(sv);
			}
		}
	}

	/**
	 * remove all children, does not affect other property of layer.
	 */
	public void removeAllChildren()
	{
		// Owners are cleared before the lists are emptied, so the removed views can later pass the
		// no-owner assertion in another layer's addAt.
		bail: if (mChildren != null)
		{
			for (SView sv : mChildren)
			{
				sv.setOwner(null);
			}
			mChildren.clear();
			mChildrenDrawSequence.clear();
			invalidate();
		}
	}

	/**
	 * Same as removeAllChildren, but skips invalidate, so nothing is queued to redraw.
	 */
	public void removeAllChildrenSilently()
	{
		bail: if (mChildren != null)
		{
			for (SView sv : mChildren)
			{
				sv.setOwner(null);
			}
			mChildren.clear();
			mChildrenDrawSequence.clear();
		}
	}

	public void add(SView sv)
	{
		this.addAt(this.getChildCount(), sv);
	}

	/**
	 * index must lie in 0..getChildCount(). The view is inserted at that index in both lists, so
	 * the two orders can differ once bringChildToFront has run. The assertion requires that a view
	 * be removed from its previous layer first.
	 */
	public void addAt(int index, SView sv)
	{
		this.ensureChildren();
		Layer owner = sv.getOwner();
		Debug.asserts(owner == null, "owner = " + owner + "\n sv info = " + sv.getInfo());

		sv.setOwner(this);
		mChildren.add(index, sv);
		mChildrenDrawSequence.add(index, sv);
		this.invalidate();
	}

	/**
	 * Requires the lists to exist, so the layer must have had a child added before; a view that is
	 * not a child still has its owner cleared.
	 */
	public void remove(SView sv)
	{
		mChildren.remove(sv);
		mChildrenDrawSequence.remove(sv);
		sv.setOwner(null);
		this.invalidate();
	}

	/**
	 * The view is removed from mChildren by index and from the draw list by identity, since its
	 * position in the two lists can differ.
	 */
	public void removeAt(int index)
	{
		SView sv = mChildren.remove(index);
		mChildrenDrawSequence.remove(sv);
		sv.setOwner(null);
		this.invalidate();
	}

	/**
	 * Compares by identity and returns -1 when the view is not a child or the layer has no
	 * children.
	 */
	public int indexOfChild(SView child)
	{
		bail: if (mChildren != null)
		{
			ArrayList<SView> children = mChildren;
			final int count = children.size();
			for (int i = 0; i < count; i++)
			{
				final SView c = children.get(i);
				if (c == child)
				{
					return i;
				}
			}
		}
		return -1;
	}
	
	private int indexOfChild(ArrayList<SView> children, SView child)
	{
		bail: if (children != null)
		{
			final int count = children.size();
			for (int i = 0; i < count; i++)
			{
				final SView c = children.get(i);
				if (c == child)
				{
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Moves the child to the end of the draw list only, so it paints last. mChildren order, and
	 * with it hit testing, is unchanged, and no invalidate is issued.
	 */
	public void bringChildToFront(SView child)
	{
		int index = indexOfChild(mChildrenDrawSequence, child);
		if(index >= 0 && index != mChildrenDrawSequence.size() - 1)
		{
			mChildrenDrawSequence.remove(index);
			mChildrenDrawSequence.add(child);
		}
	}

	/**
	 * Uses contains, so matching goes through equals rather than the identity test used by
	 * indexOfChild.
	 */
	public boolean hasChild(SView sv)
	{
		return mChildren == null ? false : mChildren.contains(sv);
	}

	/**
	 * Scans from the last added child back to the first, so among overlapping children the later
	 * one wins.
	 */
	public SView getHitChild(int x, int y)
	{
		bail: if (mChildren != null)
		{
			SView p = null;
			ArrayList<SView> children = mChildren;
			final int len = children.size();
			for (int i = len - 1; i >= 0; i--)
			{
				p = children.get(i);
				if (p.isHit(x, y))
				{
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * Throws a RuntimeException when the view is not found by identity, including when the layer
	 * has no children.
	 */
	public void assertChild(SView sv)
	{
		bail: if (mChildren != null)
		{
			for (SView v : mChildren)
			{
				if (v == sv)
				{
					return;
				}
			}
		}
		throw new RuntimeException(this.getTag() + " has no child:" + sv);
	}

	@Override
	public void onDraw(LCanvas c)
	{
		// Paints in draw-list order, so later entries cover earlier ones.
		bail: if (mChildrenDrawSequence != null)
		{
			/*
			 * z order follows the draw sequence
			 */
			for (SView sv : mChildrenDrawSequence)
			{
				sv.draw(c);
			}
		}
	}

	public final void findTarget(float x, float y, EasyGestureDetector.TargetInfo targetInfo)
	{
		findTarget(x, y, targetInfo, 0, 0);
	}

	/**
	 * Does nothing when the layer is disabled or hidden. Otherwise it adds this layer's position
	 * plus translation to both the running globals and TargetInfo. It then searches the children
	 * in local coordinates, undoes the offset if nothing was found, and finally applies the self
	 * modes.
	 */
	public final void findTarget(float x, float y, EasyGestureDetector.TargetInfo targetInfo, float globalX, float globalY)
	{
		bail: if (isEnabled() && isVisible())
		{
			int[] pos = mPos;
			// Example: mPos (10,20) with no translation gives px=10, py=20, and a point at (15,25)
			// becomes local (5,5) for the child hit tests.
			int px = pos[0] + (int)this.getTranslationX();
			int py = pos[1] + (int)this.getTranslationY();

			targetInfo.mGlobalX += px;
			targetInfo.mGlobalY += py;

			globalX += px;
			globalY += py;

			/*
			 * translate 2 local
			 */
			if (this.isEnabledAll(ENABLE_CHILD))
			{
				ArrayList<SView> children = mChildren;
				if (children != null)
				{
					x -= px;
					y -= py;
					int size = children.size();
					/*
					 * must reverse draw sequence
					 */
					for (int i = size - 1; i >= 0; i--)
					{
						// Walks mChildren backwards, matching getHitChild; the draw list is not
						// consulted, so bringChildToFront does not change which child is hit.
						SView sv = children.get(i);
						bail_child: if (sv.isEnabled() && sv.isVisible() && sv.isHit((int)x, (int)y))
						{
							if (!(sv instanceof Layer))
							{
								// A leaf hit ends the search: its position is added to the
								// globals, recorded as mLastX and mLastY, and the loop breaks.
								int childx = sv.getX() + (int)sv.getTranslationX();
								int childy = sv.getY() + (int)sv.getTranslationY();

								targetInfo.mTarget = sv;
								targetInfo.mGlobalX += childx;
								targetInfo.mGlobalY += childy;
								targetInfo.mLastX = childx;
								targetInfo.mLastY = childy;
								sv.stateChange(0);
								break;
							}
							else
							{
								// Recurses with local coordinates and the accumulated globals; the
								// loop stops only if the nested layer produced a target, otherwise
								// earlier siblings are still tried.
								Layer layerSv = (Layer)sv;
								layerSv.findTarget(x, y, targetInfo, globalX, globalY);
								if (targetInfo.mTarget != null)
								{
									break;
								}
							}
						}
					}
				}
			}

			// Removes this layer's offset again when no child took the point, leaving the globals
			// as the caller passed them.
			if (targetInfo.mTarget == null)
			{
				targetInfo.mGlobalX -= px;
				targetInfo.mGlobalY -= py;
			}

			/*
			 * translate 2 gamescene
			 */
			x = globalX - px;
			// Since globalX already includes px, x and y now equal the globalX and globalY this
			// call received.
			y = globalY - py;

			if (this.isEnabledOne(ENABLE_SELF))
			{
				SView ti = targetInfo.mTarget;

				if (ti == null)
				{
					// The layer becomes the target, and px and py are added back because they were
					// removed just above.
					targetInfo.mTarget = this;
					targetInfo.mGlobalX += px;
					targetInfo.mGlobalY += py;
					targetInfo.mLastX = this.getX();
					targetInfo.mLastY = this.getY();
				}
				else
				{
					if (this.isEnabledAll(ENABLE_SELF_ONLY))
					{
						// Only with bit 1 set: the child target gets this layer's listener, with
						// the accumulated globals reduced by the caller's origin and this layer's
						// offset.
						ti.postTriggerListener(mTriggerListener, this, targetInfo.mGlobalX - x - px, targetInfo.mGlobalY - y - py);
					}
				}
			}
		}
	}

	@Override
	public void reset()
	{
		// Resets every child first, then drops both lists without clearing the children's owners,
		// and resets the base view last.
		ArrayList<SView> children = mChildren;

		if (children != null)
		{
			int length = children.size();
			for (int i = 0; i < length; i++)
			{
				SView sv = children.get(i);
				sv.reset();
			}
		}

		mChildren = null;
		mChildrenDrawSequence = null;
		super.reset();
	}

	public void init()
	{
	}

	public int[] getPos()
	{
		return (mPos);
	}

	protected void ensureChildren()
	{
		if (mChildren == null)
		{
			mChildren = new ArrayList<SView>();
			mChildrenDrawSequence = new ArrayList<SView>();
		}
	}

	/**
	 * Returns the live list when children exist, but a fresh empty list otherwise, so adding to
	 * that empty list does not reach the layer.
	 */
	public ArrayList<SView> getChildren()
	{
		return mChildren == null ? new ArrayList<SView>() : mChildren;
	}

	public SView getChildAt(int i)
	{
		// Returns null when there are no children; with children, an out-of-range i throws from
		// ArrayList.
		return mChildren != null ? mChildren.get(i) : null;
	}

	public int getChildCount()
	{
		return mChildren == null ? 0 : mChildren.size();
	}

	/**
	 * for debug
	 */
	public void debugDimension()
	{
		// Builds a text of this layer's class, size and position, followed by each child's own
		// dimension text.
		StringBuilder sb = new StringBuilder();
		sb.append("-----------------------------------------------------------\n");
		sb.append(this.getClass().getName() + "|w=" + this.getW() + ";h=" + this.getH() + ";x=" + this.getX() + ";y=" + this.getY());
		
		if(mChildren != null)
		{
			for (SView child: mChildren)
			{
				sb.append("\n");
				child.debugDimension(sb);
			}
		}
		
		sb.append("\n-----------------------------------------------------------");
	}

}
