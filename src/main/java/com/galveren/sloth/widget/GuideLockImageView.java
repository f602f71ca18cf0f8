/*
 * Image view that draws its picture from the top-left through its image matrix. The picture
 * appears at natural size, or scaled down evenly when it is wider than the padded width. The scale
 * is recomputed whenever setFrame or onLayout runs.
 */
package com.galveren.sloth.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GuideLockImageView extends ImageView {

    public GuideLockImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }
    
    public GuideLockImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public GuideLockImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitImageToWidth();
    }
    
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // This runs before the new frame is set, so getWidth still gives the old width; onLayout
        // recomputes with the new one.
        fitImageToWidth();
        return super.setFrame(l, t, r, b);
    }
    
    private void fitImageToWidth() {
        Matrix matrix = getImageMatrix();
        int availableWidth =  getWidth() - getPaddingLeft() - getPaddingRight();
        int imageWidth = getDrawable().getIntrinsicWidth();
        if (availableWidth > 0) {
            // An image that fits is never enlarged.
            if (availableWidth >= imageWidth) {
                matrix.setScale(1.0f, 1.0f);
            } else {
                // Example: a 400px image in 200px gives scale 0.5.
                float scale = (float) availableWidth / (float) imageWidth;
                matrix.setScale(scale, scale);
            }
        } else {
            // Until the view has a positive width, a scale of 0 means nothing is drawn.
            matrix.setScale(0.0f, 0.0f);
        }
        
        setImageMatrix(matrix);
    }
}
