/*
 * Toolbar that shows a logo, a title and a progress spinner in its own child views instead of the
 * built-in ones. initViews finds those children and tints the spinner white. Until it runs,
 * setLogo, setTitle, setTitleTextColor and setProgressBarVisible leave the view unchanged.
 */
package com.galveren.sloth.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galveren.sloth.R;

public class ToolbarLayout extends Toolbar {

    private ImageView logo;
    private TextView titleView;
    private ProgressBar progressBar;
    
    public ToolbarLayout(Context context) {
        super(context);
    }

    public ToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    public void initViews(Context context) {
        logo = (ImageView) findViewById(R.id.icon);
        titleView = (TextView) findViewById(R.id.title);
        progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
        // SRC_IN paints the spinner's drawable solid white while keeping its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.color_white), PorterDuff.Mode.SRC_IN);
    }
    
    @Override
    public void setLogo(int resId) {
        if (logo != null) {
            // Any id of zero or more is shown. A negative id, such as ToolbarConfig's default of
            // -1, hides the logo.
            if (resId > -1) {
                logo.setImageResource(resId);
                logo.setVisibility(View.VISIBLE);
            } else {
                logo.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void setTitleTextColor(int color) {
        if (titleView != null) {
            titleView.setTextColor(color);
        }
    }

    public void setProgressBarVisible(boolean visible) {
        if (progressBar != null) {
            // Hiding uses GONE, so the spinner also gives up its space in the toolbar.
            progressBar.setVisibility(visible ? VISIBLE : GONE);
        }
    }
}
