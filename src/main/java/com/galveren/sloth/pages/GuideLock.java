/*
 * A page of the guide that shows a title and an image and is tagged with the PageType it stands
 * for. The owner must call findViews after the layout is inflated, then call setContent. getPage
 * returns null until setContent runs, and onShow and onHide do nothing.
 */
package com.galveren.sloth.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galveren.sloth.R;
import com.galveren.sloth.widget.GuideLockImageView;

public class GuideLock extends PageLayout {

    private TextView title;
    private GuideLockImageView image;
    
    private PageType page;
    
    public GuideLock(Context context) {
        super(context);
    }

    public GuideLock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideLock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    public void findViews() {
        title = (TextView) findViewById(R.id.title);
        image = (GuideLockImageView) findViewById(R.id.image);
    }
    
    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }
    
    @Override
    public PageType getPage() {
        return page;
    }
    
    public void setContent(PageType page, CharSequence titleContent, int imageResId) {
        this.page = page;
        
        // title and image stay null if findViews has not run, so setContent then only records the
        // page. An imageResId of -1 keeps whatever image is already shown.
        if (title != null) {
            title.setText(titleContent);
        }
        
        if (image != null) {
            if (imageResId != -1) {
                image.setImageResource(imageResId);
            }
        }
    }
}
