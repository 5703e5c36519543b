package com.obtatec.navil.ui.animation;

import com.obtatec.navil.debug.Debug;

import java.util.ArrayList;
import java.util.Iterator;

/*
 * Keeps track of the started SViewAnimators so that the running ones can be
 * cancelled together, e.g. before a new grid cell animation takes over.
 */
public class SViewAnimatorRelay
{
    ArrayList<SViewAnimator> mAnims = new ArrayList<SViewAnimator>();

    public void addAnimator(SViewAnimator anim) {
        addAnimator(anim, false);
    }

    // bCancelPrev - cancel all previous uncompleted animation transaction, depending on the certain impl.
    public void addAnimator(SViewAnimator anim, boolean bCancelPrev) {
        // Cancels before adding, so the new animator is never cancelled by its own call.
        if (bCancelPrev) {
            cancelAll();
        }
        mAnims.add(anim);
        anim.start();
    }

    public void cancelAll() {
        // Every animator is removed, finished or not, but only running ones get cancel(). The list
        // is always empty afterwards.
        for (Iterator<SViewAnimator> iter = mAnims.iterator(); iter.hasNext();)
        {
            SViewAnimator anim = iter.next();
            if (anim.isAnimating()) {
                anim.cancel();
            }
            iter.remove();
        }
        Debug.asserts(mAnims.size() == 0);
    }
}
