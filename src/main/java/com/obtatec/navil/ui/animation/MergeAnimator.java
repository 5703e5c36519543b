package com.obtatec.navil.ui.animation;

import com.obtatec.navil.ui.framework.SView;

/**
 * Highlights the item a dragged item would merge with: mergeIn grows it, mergeOut brings it back
 * to its normal size. The scale runs around the view's centre (the pivot follows the view size
 * until one is set explicitly). The animator is its own, so runs of the view's getAnimator(),
 * such as push slides, are left alone.
 */
public class MergeAnimator {
    /**
     * Larger than the 1.1 the dragged item is shown at, so the target opens up around it.
     */
    private static final float MERGE_IN_SCALE = 1.2f;

    private final GnAnimator mAnimator = new GnAnimator();
    private SView mMerger = null;

    public void mergeIn(SView merger) {
        GnAnimator anim = mAnimator;
        // The last target may still be shrinking back. It gets its normal size at once before the
        // animator moves to the new target.
        if (anim.animating() && anim.getSView() != merger) {
            anim.cancel(false);
            toNormalSize(anim.getSView());
        }
        mMerger = merger;
        anim.animate(merger).s(merger.getScaleX(), MERGE_IN_SCALE).start();
    }

    /**
     * bMerged: the dragged item went into the target, which takes its normal size at once.
     * Otherwise it shrinks back from wherever it is. Does nothing when no target is merged in.
     */
    public void mergeOut(boolean bMerged) {
        SView merger = mMerger;
        if (merger == null) {
            return;
        }
        mMerger = null;
        if (bMerged) {
            mAnimator.cancel(false);
            toNormalSize(merger);
        } else {
            mAnimator.s(merger.getScaleX(), 1f).start();
        }
    }

    private static void toNormalSize(SView sv) {
        sv.setScaleX(1f);
        sv.setScaleY(1f);
    }
}
