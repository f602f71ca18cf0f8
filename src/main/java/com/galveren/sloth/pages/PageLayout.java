/*
 * Abstract base for guide pages: a RelativeLayout that reports which of three PageType values it
 * shows and receives onShow and onHide calls from whatever switches pages. Its constructors pass
 * straight to RelativeLayout.
 */
package com.galveren.sloth.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class PageLayout extends RelativeLayout {

    public enum PageType {
        GUIDE_LOCK_1,
        GUIDE_LOCK_2,
        GUIDE_LOCK_3
    }
    
    public PageLayout(Context context) {
        super(context);
    }

    public PageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void onShow();
    
    public abstract void onHide();
    
    public abstract PageType getPage();
}
