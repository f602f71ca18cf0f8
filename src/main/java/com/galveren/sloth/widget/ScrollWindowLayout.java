/*
 * Floating hint window that animates a button upwards to demonstrate scrolling, then lets the user
 * close it. create inflates the layout and builds the animation. createLayoutParams gives the
 * parameters for adding it as a system overlay window. show starts the animation and registers the
 * view on the app event bus. A touch, or releasing Back, removes the window and unregisters it,
 * but only once the animation has run for at least 800 ms.
 */
package com.galveren.sloth.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galveren.sloth.AppRegistry;
import com.galveren.sloth.R;
import com.galveren.sloth.SystemUtils;

public class ScrollWindowLayout extends RelativeLayout {

    private View button;
    
    private AnimationSet animationSet;
    private long startTime;
    
    /**
     * The layout is inflated with no parent, so the caller adds it to a window itself, using
     * createLayoutParams.
     */
    public static ScrollWindowLayout create(LayoutInflater inflater, Context context, int layoutVariant) {
        ScrollWindowLayout layout = (ScrollWindowLayout) inflater.inflate(R.layout.window_guide_scroll, null);
        layout.init(context, layoutVariant);
        return layout;
    }
    
    public static WindowManager.LayoutParams createLayoutParams(Context context) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The height is 270 dp converted to pixels, e.g. 540 px on a display with density 2.0.
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                270,
                context.getResources().getDisplayMetrics());
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.format = PixelFormat.TRANSLUCENT;
        return params;
    }
    
    public ScrollWindowLayout(Context context) {
        super(context);
    }

    public ScrollWindowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollWindowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init(Context context, int layoutVariant) {
        button = findViewById(R.id.btn);
        
        TextView hint = (TextView) findViewById(R.id.hint);
        // Variant 1 replaces the hint with a string formatted with the app name; any other value
        // keeps the inflated text.
        if (1 == layoutVariant) {
            hint.setText(context.getString(R.string.guide_permission_samsung_window_hint, context.getString(R.string.app_name)));
        }
        
        // The button moves up by 2.56 times its own height over 1000 ms, decelerating. With one
        // repeat it plays twice, ending at 2000 ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -2.56f);
        translateAnimation.setDuration(1000);
        translateAnimation.setFillAfter(false);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.setRepeatCount(1);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.1f);
        // The fade from full opacity to 0.1 runs from 1700 to 2000 ms, so it ends together with
        // the second pass of the move, and fill-after keeps it faded.
        alphaAnimation.setStartOffset(1700);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
        // false lets each child keep its own interpolator instead of sharing the set's.
        animationSet = new AnimationSet(false);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                startTime = System.currentTimeMillis();
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                // ignored
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the whole set ends, the button is removed from the layout.
                button.setVisibility(GONE);
            }
        });
        
        // -1 marks the animation as not started, which hideIfDone treats as not done.
        startTime = -1l;
    }
    
    public void show() {
        button.startAnimation(animationSet);
        
        AppRegistry.getInstance().getEventBus().register(this);
    }
    
    private void hideIfDone() {
        // Example: with startTime 10000, a touch at 10500 is ignored and a touch at 10800 closes
        // the window.
        if ((startTime != -1l) && (System.currentTimeMillis() - startTime) >= 800) {
            AppRegistry.getInstance().getEventBus().unregister(this);
            SystemUtils.removeView(this, null);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        hideIfDone();
        
        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (KeyEvent.ACTION_UP == event.getAction() && KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            hideIfDone();
            return true;
        }
        
        // A Back release is consumed. Every other key event, including the Back press itself, is
        // reported unhandled without being passed to child views.
        return false;
    }
}
