package com.obtatec.navil.ui.animation;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

// Factory producing SValueAnimators that share one poster, and tracking them so they can be reset together.
public class SValueAnimatorManager
{
    /**
     * Soft references let the list track animators without keeping them alive.
     */
    static ArrayList<SoftReference<SValueAnimator>> sSValueAnimators = null;
    static HandlerRunnablePoster sHandler = null;

    /**
     * Once the list holds more than 10 entries, each alloc first drops the cleared references.
     */
    static final int SIZE_TO_TIDY = 10;

    /**
     * Alloc a SValueAnimator routine object for invoker that call caller can invoke 
     * its {@link SValueAnimator#start()} to start animation operation immediately or 
     * {@link SValueAnimator#start(int)} to let animation start later. 
     */
    public static SValueAnimator alloc() {
        // Created lazily, and shared by every animator that alloc returns.
        if (sHandler == null) {
            sHandler = new HandlerRunnablePoster();
        }

        SValueAnimator animator;

        if (sSValueAnimators == null) {
            sSValueAnimators = new ArrayList<SoftReference<SValueAnimator>>(16);
        } else if (sSValueAnimators.size() > SIZE_TO_TIDY) {
            removeHoles();
        }

        animator = new SValueAnimator(sHandler);
        sSValueAnimators.add(new SoftReference<SValueAnimator>(animator));

        return animator;
    }

    public static void reset() {
        if (sSValueAnimators != null) {
            for (SoftReference<SValueAnimator> anim : sSValueAnimators) {
                SValueAnimator a = anim.get();
                if (a != null && a.animating()) {
                    a.cancel();
                }
            }
            // Running animators are cancelled without onCancel. All of them are then forgotten, so
            // later allocs start a fresh list.
            sSValueAnimators.clear();
        }
    }

    // Drops references whose animators have been collected.
    private static void removeHoles() {
        for (Iterator<SoftReference<SValueAnimator>> iter = sSValueAnimators.iterator(); iter.hasNext();)
        {
            SoftReference<SValueAnimator> srAnim = iter.next();
            if (srAnim.get() == null) {
                iter.remove();
            }
        }
    }
}
