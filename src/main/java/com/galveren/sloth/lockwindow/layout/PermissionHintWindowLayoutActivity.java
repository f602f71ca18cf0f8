/*
 * Activity that reuses the guide-permission layout to animate a hand turning a switch on. It has
 * content for two vendors, detected by VendorUtils, and finishes at once on any other device.
 * onCreate picks the vendor texts and images, builds the animations and starts them 500 ms later.
 * The hand rises, drops back and fades out. The switch knob slides over and the switch images
 * change to their active state. When the hand animation ends, the button appears, and only then
 * can Back or a button tap close the activity.
 */
package com.galveren.sloth.lockwindow.layout;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galveren.sloth.R;
import com.galveren.sloth.VendorUtils;

public class PermissionHintWindowLayoutActivity extends Activity {
    /**
     * Hidden while the animation plays. Its visibility also gates onBackPressed.
     */
    private RelativeLayout buttonLayout;
    private ImageView switchCircle;
    private ImageView switchBackground;
    private ImageView imageView;
    private ImageView iconView;
    private ImageView handImage;
    private TextView textView;
    private TextView titleView;
    private View textPadding;

    private AnimationSet iconAnimation;
    private AnimationSet switchAnimation;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.window_guide_permission);

        // A no-argument Handler binds to the looper of the calling thread, which is the main
        // thread in onCreate. It is used only for the delayed start.
        handler = new Handler();

        titleView = (TextView) findViewById(R.id.title);
        buttonLayout = (RelativeLayout) findViewById(R.id.btn);
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imageView = (ImageView) findViewById(R.id.image);
        iconView = (ImageView) findViewById(R.id.icon);
        switchBackground = (ImageView) findViewById(R.id.switch_background);
        switchCircle = (ImageView) findViewById(R.id.switch_circle_normal);
        handImage = (ImageView) findViewById(R.id.hand);

        textView = (TextView) findViewById(R.id.text);
        textPadding = findViewById(R.id.text_padding);

        // Both vendor branches clear the title, show the switch, knob and hand, and hide the
        // button. The first shows a guide text with padding below it. The second shows the app
        // name with the app logo.
        if (VendorUtils.isSamsung()) {
            titleView.setText("");

            imageView.setImageResource(R.drawable.guide_system_alert_permission_bg);

            switchBackground.setImageResource(R.drawable.guide_accessibility_switch_background_normal);
            switchBackground.setVisibility(View.VISIBLE);
            switchCircle.setVisibility(View.VISIBLE);
            handImage.setVisibility(View.VISIBLE);

            textView.setText(R.string.permission_system_alert_window_dialog_settings_guide_text);
            textView.setVisibility(View.VISIBLE);
            textPadding.setVisibility(View.VISIBLE);

            buttonLayout.setVisibility(View.INVISIBLE);
        } else if (VendorUtils.isHuawei()) {
            titleView.setText("");

            imageView.setImageResource(R.drawable.guide_system_alert_permission_bg);

            switchBackground.setImageResource(R.drawable.guide_accessibility_switch_background_normal);
            switchBackground.setVisibility(View.VISIBLE);
            switchCircle.setVisibility(View.VISIBLE);
            handImage.setVisibility(View.VISIBLE);

            textView.setText(R.string.app_name);
            textView.setVisibility(View.VISIBLE);

            buttonLayout.setVisibility(View.INVISIBLE);

            iconView.setImageResource(R.drawable.ic_logo);
            iconView.setVisibility(View.VISIBLE);
        } else {
            // Other vendors finish and return before any animation is built, so nothing is
            // scheduled.
            finish();
            return;
        }

        buildAnimations();

        // After 500 ms both animation sets start together on their views.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handImage.startAnimation(iconAnimation);
                switchCircle.startAnimation(switchAnimation);
            }
        }, 500L);
    }

    private void buildAnimations() {
        // The move is relative to the hand's own size: up by 8% of its height during 0–400 ms,
        // decelerating.
        Animation movingUpAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.08f);
        movingUpAnimation.setStartOffset(0);
        movingUpAnimation.setDuration(400);
        movingUpAnimation.setFillBefore(false);
        movingUpAnimation.setFillAfter(true);
        movingUpAnimation.setFillEnabled(true);
        movingUpAnimation.setInterpolator(new DecelerateInterpolator());

        // Moves 8% down from 500 to 900 ms, accelerating. Added to the held upward move, this
        // brings the hand back to its starting offset.
        Animation movingDownAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.08f);
        movingDownAnimation.setStartOffset(500);
        movingDownAnimation.setDuration(400);
        movingDownAnimation.setFillBefore(false);
        movingDownAnimation.setFillAfter(true);
        movingDownAnimation.setFillEnabled(true);
        movingDownAnimation.setInterpolator(new AccelerateInterpolator());

        // Fades the hand out from 900 to 1000 ms, and fillAfter keeps it invisible after the set
        // ends.
        Animation disappearAnimation = new AlphaAnimation(1.0f, 0.0f);
        disappearAnimation.setStartOffset(900);
        disappearAnimation.setDuration(100);
        disappearAnimation.setFillBefore(false);
        disappearAnimation.setFillAfter(true);
        disappearAnimation.setFillEnabled(true);

        // false lets each child keep its own interpolator instead of sharing the set's.
        iconAnimation = new AnimationSet(false);
        iconAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The button appears once the whole hand sequence, about 1000 ms, has finished.
                // This also re-enables Back.
                buttonLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        iconAnimation.addAnimation(movingUpAnimation);
        iconAnimation.addAnimation(movingDownAnimation);
        iconAnimation.addAnimation(disappearAnimation);
        iconAnimation.setFillBefore(false);
        iconAnimation.setFillAfter(true);
        iconAnimation.setFillEnabled(true);

        // The knob slides right by 70% of its own width from 500 to 700 ms, starting as the hand
        // begins to move down.
        Animation circleMovingAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.7f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        circleMovingAnimation.setStartOffset(500);
        circleMovingAnimation.setDuration(200);
        circleMovingAnimation.setFillBefore(false);
        circleMovingAnimation.setFillAfter(true);
        circleMovingAnimation.setFillEnabled(true);

        // From 700 to 800 ms the knob goes from half to full opacity. Its start listener swaps the
        // switch images to their active versions.
        Animation switchAppearanceAnimation = new AlphaAnimation(0.5f, 1.0f);
        switchAppearanceAnimation.setStartOffset(700);
        switchAppearanceAnimation.setDuration(100);
        switchAppearanceAnimation.setFillBefore(false);
        switchAppearanceAnimation.setFillAfter(true);
        switchAppearanceAnimation.setFillEnabled(true);
        switchAppearanceAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                switchCircle.setImageResource(R.drawable.guide_accessibility_switch_active);
                switchBackground.setImageResource(R.drawable.guide_accessibility_switch_background_active);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // true makes both children use the set's shared interpolator.
        switchAnimation = new AnimationSet(true);
        switchAnimation.addAnimation(circleMovingAnimation);
        switchAnimation.addAnimation(switchAppearanceAnimation);
        switchAnimation.setFillBefore(false);
        switchAnimation.setFillAfter(true);
        switchAnimation.setFillEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the button is visible, that is, until the hand animation has
        // ended.
        if (buttonLayout.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        }
    }
}
