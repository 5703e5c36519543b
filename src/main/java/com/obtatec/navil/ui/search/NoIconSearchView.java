/*
 * Keeps the platform SearchView's magnifier icon out of view. The icon's id is resolved once at
 * construction, and the measure, layout and draw overrides each set that view to GONE before
 * handing off to SearchView, so the icon stays hidden even if SearchView makes it visible again.
 */
package com.obtatec.navil.ui.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SearchView;

/**
 * No magnify icon before edittext of searchview widget.It implements by hide search
 * icon when measuring, layouting or drawing (hide search icon's view).
 */
public class NoIconSearchView extends SearchView {

    /**
     * Id of the framework magnifier view, found at runtime by its name in the android package.
     */
    private int mSearchIconId;

    public NoIconSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSearchIconId(context);
    }

    public NoIconSearchView(Context context) {
        super(context);
        initSearchIconId(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        findViewById(mSearchIconId).setVisibility(View.GONE);
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        findViewById(mSearchIconId).setVisibility(View.GONE);
        super.onDraw(canvas);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        findViewById(mSearchIconId).setVisibility(View.GONE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    void initSearchIconId(Context context) {
        // Resources.getSystem() is used because the id belongs to the framework's own resources,
        // not this app's.
        mSearchIconId = Resources.getSystem().getIdentifier("search_mag_icon", "id", "android");
    }
}
