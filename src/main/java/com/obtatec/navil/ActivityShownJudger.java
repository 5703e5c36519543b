package com.obtatec.navil;

/**
 * Judges the activity shown once it reaches two points, normally one from resume and one from
 * gaining focus, in either order.
 */
public class ActivityShownJudger {
    private static final int FULL_POINTS = 2;
    public int mCurPoints = 0;

    /**
     * Accumulate 1 point since the host activity is resuming, 
     * check out by the points got if the activity is shown.
     * Notice: Clear the points got after the judgement. 
     */
    public boolean onResume() {
        // Points are never capped or reset here, so two resumes without focus also reach full
        // points. Callers must clear them.
        mCurPoints ++;
        return mCurPoints >= FULL_POINTS;
    }

    /** 
     * Accumulate 1 point when the host activity is receiving focus, 
     * check out by the points got if the activity is shown.
     * Note: Clear the points got after the judgement. 
     */
    public boolean onWindowFocusChange(boolean hasFocus) {
        if (hasFocus) {
            mCurPoints ++;
        }
        return mCurPoints >= FULL_POINTS;
    }
    
    /**  Clear the points got for the next judgement. */
    public void clearForNewJudgement() {
        mCurPoints = 0;
    }
    
}
