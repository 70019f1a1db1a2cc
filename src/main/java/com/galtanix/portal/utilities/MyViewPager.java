/*
 * A ViewPager that, when given an AT_MOST height such as wrap_content, sets its height to the
 * measured height of its first child. Other height modes keep the normal ViewPager measurement.
 */
package com.galtanix.portal.utilities;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.galtanix.portal.Def;

public class MyViewPager extends ViewPager {

	Def def = new Def();
	
	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass sets the width and the largest height allowed, which the child is
        // measured against.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With wrap_content height, size the pager to its first child
        boolean wrapHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST;
   
        if (wrapHeight) { 
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

            int h = 0;
            if (getChildCount() > 0) {
                View firstChild = getChildAt(0);
                // The first child in child order is used, which need not be the page on screen.
                firstChild.measure(widthMeasureSpec2, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                h = firstChild.getMeasuredHeight();
            }
            
            // With no children h stays 0, so an empty pager gets zero height.
            int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

            super.onMeasure(widthMeasureSpec2, heightMeasureSpec2);
        }
    }
}
