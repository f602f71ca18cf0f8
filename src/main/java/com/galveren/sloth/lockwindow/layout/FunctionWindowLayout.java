/*
 * Full-screen overlay that fans a menu of lock, unlock, mask, purchase and close actions out from
 * a standby point, and dims the screen while a lock is active. A caller builds it with inflate,
 * adds it using getParams and then calls show, which registers on the app event bus and posts an
 * expand message to a main-looper Handler; that handler also serves dismissal, ad preloading,
 * simulated lock clicks and delayed dimming. Each menu entry is a MenuItem that acts on click,
 * then passes itself as the Callback to collapseMenu, so its onAction runs only after the fold
 * animation ends. Flags in LockWindowState decide which locks are active, menuAnimator and
 * menuExpanded let only one expand or collapse run at a time, and dismiss must close every show.
 */
package com.galveren.sloth.lockwindow.layout;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;
import com.galveren.sloth.AppRegistry;
import com.galveren.sloth.IconFontTextView;
import com.galveren.sloth.MainActivity;
import com.galveren.sloth.MainApplication;
import com.galveren.sloth.MainService;
import com.galveren.sloth.R;
import com.galveren.sloth.SystemUtils;
import com.galveren.sloth.ad.AdCallback;
import com.galveren.sloth.ad.AdManager;
import com.galveren.sloth.billing.BillingUtils;
import com.galveren.sloth.billing.PurchaseStateRegistry;
import com.galveren.sloth.tracking.TrackingRegistry;
import com.galveren.sloth.tracking.event.LockEvent;
import com.galveren.sloth.lockwindow.LockWindowManager;
import com.galveren.sloth.lockwindow.LockWindowState;
import com.galveren.sloth.lockwindow.event.AlertEvent;
import com.galveren.sloth.lockwindow.event.DismissEvent;
import com.galveren.sloth.lockwindow.event.HintEvent;
import com.galveren.sloth.lockwindow.event.ShowEvent;
import com.galveren.sloth.notification.NotifyHelper;

import java.util.ArrayList;

public class FunctionWindowLayout extends RelativeLayout {

    /** {@value} millis duration to delay move animation. */
    private static final int ANIMATION_MOVE_DELAY = 30;
    /** {@value} millis duration to move animation. */
    private static final int ANIMATION_MOVE_DURATION = 100;
    /** {@value} millis duration to settle menu items after moving out. */
    private static final int ANIMATION_SETTLE_DURATION = 40;
    /** {@value} millis duration to hide menu item titles when folding. */
    private static final int ANIMATION_RECOVER_DURATION = 40;
    /** {@value} millis duration for moving background and back icon. */
    private static final int ANIMATION_BOUNCE_DURATION = 55;

    /** {@value} millis to touch animation duration. */
    private static final int TOUCH_EFFECT_DURATION = 75;

    /**
     * Message codes handled by the Handler built in initViews, so that event-bus callbacks, timers
     * and animation listeners all do their work on the main looper.
     */
    private static final int MSG_EXPAND_LOCK_MENU = 1;
    private static final int MSG_EXPAND_LOCK_MENU_AND_SHOW_POKEMON_MASK = 2;
    private static final int MSG_EXPAND_UNLOCK_MENU = 3;

    private static final int MSG_DISMISS = 4;
    private static final int MSG_LOAD_AD_SOURCE_AFTER_LOCK = 5;
    private static final int MSG_LOAD_AD_POKEMON_GO_MASK_USED = 6;
    private static final int MSG_LOCK_BUTTON_IMMEDIATELY = 7;
    private static final int MSG_DIM_SCREEN = 8;

    /** {@value} millis of inactivity before dimming the screen. */
    private static final int SCREEN_OFF_DELAY_DURATION = 2000;

    /**
     * Picks which expand message show posts: the lock menu, the lock menu plus the mask window, or
     * the unlock menu.
     */
    public enum ExpandMode {
        EXPAND_LOCK_MENU,
        EXPAND_LOCK_MENU_AND_SHOW_POKEMON_MASK,
        EXPAND_UNLOCK_MENU
    }

    /**
     * Inflates without a parent and then runs initViews, which looks up the child views and builds
     * the handler; a layout built any other way keeps those fields null, and every later method
     * would fail on them.
     */
    public static FunctionWindowLayout inflate(LayoutInflater inflater) {
        FunctionWindowLayout layout = (FunctionWindowLayout) inflater.inflate(R.layout.window_function, null);
        layout.initViews();
        return layout;
    }

    /**
     * Full-screen, translucent system overlay that keeps the screen on. Because neither
     * FLAG_NOT_FOCUSABLE nor FLAG_NOT_TOUCHABLE is set, the window receives both key and touch
     * input, which dispatchKeyEvent and onTouchEvent depend on.
     */
    public static WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;
        return params;
    }

    private View backgroundView;
    private View lockButton;
    private View backButton;
    private LinearLayout[] menuItemLayouts; // everything in their natural place when collapsed
    private ImageView touchEffectView;

    private AnimatorSet menuAnimator;
    private AnimatorSet touchAnimator;

    private boolean menuExpanded;

    private float menuOffset; // keep all layouts on their natural X only moving menu
    private float touchOffsetX; // move so that touch hit at the center of pic
    private float touchOffsetY;
    /**
     * Standby point read from LockWindowManager by positionAtCenter; every menu coordinate is
     * computed from it, so it is refreshed only there (in initViews and on MSG_DISMISS while
     * collapsed).
     */
    private Point center;

    /**
     * Radii of the fanned menu in pixels: the Many pair is used when more than four items are
     * shown, the Few pair otherwise; each item first flies out to the outer radius, then settles
     * back to the inner one.
     */
    private float expandedOuterRadiusMany;
    private float expandedInnerRadiusMany;
    private float expandedOuterRadiusFew;
    private float expandedInnerRadiusFew;

    private Handler handler;
    /**
     * Read once in initViews; when false, turnScreenOff and applyDimBrightness leave the window
     * brightness untouched and no dim timer is ever scheduled.
     */
    private boolean brightnessControlEnabled;
    /**
     * Brightness, between 0 and 1, restored on touch while locked; 0.6 unless readSystemBrightness
     * finds a manual system level.
     */
    private float dimBrightness;
    /**
     * Null until show stores it; the brightness methods write screenBrightness into this same
     * object and push it back through SystemUtils.updateViewLayout.
     */
    private WindowManager.LayoutParams windowParams;

    /**
     * Only posts MSG_DISMISS, so the collapse or reposition runs on the main looper whatever
     * thread posted the event.
     */
    @Subscribe
    public void onEvent(AlertEvent event) {
        handler.sendEmptyMessage(MSG_DISMISS);
    }

    @Subscribe
    public void onEvent(HintEvent event) {
        // The unlock-introduction hint acts as if the lock button had been pressed, opening the
        // unlock menu.
        if (HintBubbleWindowLayout.HintType.INTRODUCTION_UNLOCK_FUNCTION == event.hintType) {
            handler.sendEmptyMessage(MSG_LOCK_BUTTON_IMMEDIATELY);
        }
    }

    public FunctionWindowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FunctionWindowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FunctionWindowLayout(Context context) {
        super(context);
    }

    /**
     * Must run once, after inflation and before show. Besides finding the views, it sets the whole
     * window's click listener to toggleMenu, converts the 30dp menu offset to pixels (for example
     * 60px at density 2) and creates the handler that every later step posts to.
     */
    private void initViews() {
        backgroundView = findViewById(R.id.bg);

        lockButton = findViewById(R.id.icon_lock);
        lockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLockButtonClicked();
            }
        });

        backButton = findViewById(R.id.icon_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButtonClicked();
            }
        });

        menuItemLayouts = new LinearLayout[] {
                (LinearLayout) findViewById(R.id.func_1),
                (LinearLayout) findViewById(R.id.func_2),
                (LinearLayout) findViewById(R.id.func_3),
                (LinearLayout) findViewById(R.id.func_4),
                (LinearLayout) findViewById(R.id.func_5),
        };

        touchEffectView = (ImageView) findViewById(R.id.touch_effect);
        // Half the effect image size; subtracting these from a touch point sets the image's
        // top-left so the finger lands on its centre.
        touchOffsetX = getResources().getDimension(R.dimen.touch_effect_image_width) / 2;
        touchOffsetY = getResources().getDimension(R.dimen.touch_effect_image_height) / 2;

        positionAtCenter();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
            }
        });

        menuExpanded = false;

        expandedOuterRadiusMany
                = MainApplication.getInstance().getResources().getDimension(R.dimen.function_window_more_than_5_menu_icon_radius_outside);
        expandedInnerRadiusMany
                = MainApplication.getInstance().getResources().getDimension(R.dimen.function_window_more_than_5_menu_icon_radius_inside);
        expandedOuterRadiusFew
                = MainApplication.getInstance().getResources().getDimension(R.dimen.function_window_less_than_4_menu_icons_radius_outside);
        expandedInnerRadiusFew
                = MainApplication.getInstance().getResources().getDimension(R.dimen.function_window_less_than_4_menu_icons_radius_inside);
        menuOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                MainApplication.getInstance().getResources().getDisplayMetrics());

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_EXPAND_LOCK_MENU: {
                        expandLockMenu();
                        break;
                    }
                    case MSG_EXPAND_LOCK_MENU_AND_SHOW_POKEMON_MASK: {
                        expandLockMenu();
                        LockWindowManager.showPokemonGoMask(getContext());
                        break;
                    }
                    case MSG_EXPAND_UNLOCK_MENU: {
                        expandUnlockMenu();
                        break;
                    }
                    case MSG_DISMISS: {
                        // While an expand or collapse is running, the request is retried every 100
                        // ms until the animation ends; an expanded menu is then folded through
                        // toggleMenu, while a collapsed one only snaps back to the standby point.
                        if (isAnimating()) {
                            sendEmptyMessageDelayed(MSG_DISMISS, 100);
                        } else {
                            if (menuExpanded) {
                                toggleMenu();
                            } else {
                                positionAtCenter();
                            }
                        }
                        break;
                    }
                    case MSG_LOAD_AD_SOURCE_AFTER_LOCK: {
                        // The lock items send this message right after locking, so that ad 102 may
                        // already be loaded when UnlockItem checks isAdReady(102).
                        AdManager.getInstance().loadAd(102);
                        break;
                    }
                    case MSG_LOAD_AD_POKEMON_GO_MASK_USED: {
                        AdManager.getInstance().loadAd(103);
                        break;
                    }
                    case MSG_LOCK_BUTTON_IMMEDIATELY: {
                        onLockButtonClicked();
                        break;
                    }
                    case MSG_DIM_SCREEN: {
                        turnScreenOff();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        };

        brightnessControlEnabled = LockWindowManager.isUsageSwitchOn();
        dimBrightness = 0.6f;
    }

    /**
     * Places the lock button, back button and all five item layouts exactly on the standby point
     * with setX and setY, the resting spot from which the expand animations start.
     */
    private void positionAtCenter() {
        center = LockWindowManager.getStandbyPosition();

        lockButton.setX(center.x);
        lockButton.setY(center.y);

        backButton.setX(center.x);
        backButton.setY(center.y);

        for (LinearLayout layout : menuItemLayouts) {
            layout.setX(center.x);
            layout.setY(center.y);
        }
    }

    /**
     * Registers this view on the event bus before posting, so AlertEvent and HintEvent reach it
     * while it is shown; dismiss is the matching unregister. The expansion itself is deferred to
     * the handler, and a null mode posts nothing.
     */
    public void show(ExpandMode mode, WindowManager.LayoutParams params) {
        AppRegistry.getInstance().getEventBus().register(this);

        windowParams = params;

        if (ExpandMode.EXPAND_LOCK_MENU == mode) {
            handler.sendEmptyMessage(MSG_EXPAND_LOCK_MENU);
        } else if (ExpandMode.EXPAND_LOCK_MENU_AND_SHOW_POKEMON_MASK == mode) {
            handler.sendEmptyMessage(MSG_EXPAND_LOCK_MENU_AND_SHOW_POKEMON_MASK);
        } else if (ExpandMode.EXPAND_UNLOCK_MENU == mode) {
            handler.sendEmptyMessage(MSG_EXPAND_UNLOCK_MENU);
        }
    }

    /**
     * Cancels the pending dim first so turnScreenOff cannot update the layout of a removed view.
     * The FUNCTION window is marked inactive only when SystemUtils reports the removal succeeded;
     * on failure the state flag is left as it was.
     */
    private void dismiss() {
        handler.removeMessages(MSG_DIM_SCREEN);

        AppRegistry.getInstance().getEventBus().unregister(this);

        SystemUtils.removeView(this, new SystemUtils.ViewCallback() {
            @Override
            public void onSuccess() {
                LockWindowState.getInstance().setWindowActive(LockWindowState.WindowType.FUNCTION, false);
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Never passes the key to super, so no key reaches a child view. With accessibility available
     * the key is consumed only while the function (button) lock is on; otherwise every key is
     * always consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (SystemUtils.isAccessibilityAvailable(getContext())) {
            return LockWindowState.getInstance().isFunctionVisible();
        } else {
            return true;
        }
    }

    /**
     * Touches matter only while the screen lock (standby) is on: each one restores the dim
     * brightness and restarts the 2 s dim timer, and while the menu is closed and idle it also
     * drives the touch ripple. Returning super keeps the window click listener, toggleMenu,
     * working.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (LockWindowState.getInstance().isStandbyVisible()) {
            applyDimBrightness();

            if (!menuExpanded && !isAnimating()) {
                int action = e.getAction();
                float eventX = e.getX() - touchOffsetX;
                float eventY = e.getY() - touchOffsetY;

                if (action == MotionEvent.ACTION_DOWN) {
                    showTouchEffect(eventX, eventY);
                } else if (MotionEvent.ACTION_MOVE == action) {
                    moveTouchEffect(eventX, eventY);
                } else {
                    releaseTouchEffect();
                }
            }
        }
        return super.onTouchEvent(e);
    }

    /**
     * Starts the ripple at 0.3 scale under the finger and grows it to full size over 75 ms,
     * replacing any ripple animation still running.
     */
    private synchronized void showTouchEffect(float x, float y) {
        // cancel if having pending
        if (touchAnimator != null && touchAnimator.isRunning()) {
            touchAnimator.cancel();
        }

        touchAnimator = new AnimatorSet();
        touchAnimator.setDuration(TOUCH_EFFECT_DURATION);
        touchAnimator.playTogether(ObjectAnimator.ofFloat(touchEffectView, "scaleX", 1),
                ObjectAnimator.ofFloat(touchEffectView, "scaleY", 1));

        touchEffectView.setX(x);
        touchEffectView.setY(y);
        touchEffectView.setScaleX(0.3f);
        touchEffectView.setScaleY(0.3f);
        touchEffectView.setVisibility(VISIBLE);

        touchAnimator.start();
    }

    /**
     * Cancelling the grow animation and snapping to full scale keeps the ripple locked to the
     * finger while dragging, with no animator left to fight the new position.
     */
    private synchronized void moveTouchEffect(float x, float y) {
        // cancel if having pending
        if (touchAnimator != null && touchAnimator.isRunning()) {
            touchAnimator.cancel();
        }

        touchEffectView.setX(x);
        touchEffectView.setY(y);
        touchEffectView.setScaleX(1);
        touchEffectView.setScaleY(1);
        touchEffectView.setVisibility(VISIBLE);
    }

    /**
     * Shrinks the ripple back to 0.3 scale over 75 ms and then hides it. The listener hides it on
     * cancel as well, so a ripple cut short by a new touch does not linger.
     */
    private synchronized void releaseTouchEffect() {
        // cancel if having pending
        if (touchAnimator != null && touchAnimator.isRunning()) {
            touchAnimator.cancel();
        }

        touchAnimator = new AnimatorSet();
        touchAnimator.setDuration(TOUCH_EFFECT_DURATION);
        touchAnimator.playTogether(ObjectAnimator.ofFloat(touchEffectView, "scaleX", 0.3f),
                ObjectAnimator.ofFloat(touchEffectView, "scaleY", 0.3f));
        touchAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                touchEffectView.clearAnimation();
                hideTouchEffect();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                hideTouchEffect();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        touchEffectView.setVisibility(VISIBLE);

        touchAnimator.start();
    }

    private void hideTouchEffect() {
        touchEffectView.setVisibility(INVISIBLE);
    }

    /**
     * Item order fixes each item's slot in the fan. With accessibility available and its switch
     * on, and no premium purchase, five items are shown (screen and buttons, buttons, mask,
     * purchase, close) and angles -60..60 apply; otherwise a single screen-lock entry gives four
     * items, or three once purchased.
     */
    private void expandLockMenu() {
        ArrayList<MenuItem> items = new ArrayList<>();
        if (SystemUtils.isAccessibilityAvailable(getContext())) {
            if (LockWindowManager.isAccessibilitySwitchOn()) {
                items.add(new LockScreenAndButtonsItem());
                items.add(new LockButtonsItem());
            } else {
                items.add(new LockScreenItem());
            }
        } else {
            items.add(new LockScreenItem());
        }
        items.add(new PokemonMaskItem());

        if (BillingUtils.PurchaseState.NOT_PURCHASED == PurchaseStateRegistry.getInstance().getState("com.galveren.sloth.premium")) {
            items.add(new PurchaseItem(true));
        }

        items.add(new CloseItem());

        animateMenuItems(items);
    }

    /**
     * Builds one or two items; two items take angles 0 and 45, while a single unlock item falls to
     * the default case and sits at angle 0.
     */
    private void expandUnlockMenu() {
        ArrayList<MenuItem> items = new ArrayList<>();
        items.add(new UnlockItem());

        if (BillingUtils.PurchaseState.NOT_PURCHASED == PurchaseStateRegistry.getInstance().getState("com.galveren.sloth.premium")) {
            items.add(new PurchaseItem(false));
        }

        animateMenuItems(items);
    }

    /**
     * Both this and collapseMenu first return when menuAnimator is running or the expanded flag
     * already matches, so a second expand is dropped rather than queued. All layouts are made
     * invisible first; only those tagged with a real item are revealed once the item animations
     * start.
     */
    private void animateMenuItems(ArrayList<MenuItem> items) {
        synchronized (this) {
            if (menuAnimator != null && menuAnimator.isRunning()) {
                return; // ignore while animating
            }

            if (menuExpanded) {
                return; // guard
            }

            hideTouchEffect();

            // reset menu items to initial state
            for (LinearLayout layout : menuItemLayouts) {
                layout.setVisibility(INVISIBLE);
            }

            // Angles are in degrees, measured from the positive X axis, with positive values going
            // down because screen Y grows downward. Any count outside 2 to 5 leaves every item at
            // angle 0, stacked at one spot.
            int count = items.size();
            int[] angles;
            switch (count) {

                case 2: {
                    angles = new int[] {0, 45, 0, 0, 0};
                    break;
                }

                case 3: {
                    angles = new int[] {-45, 0, 45, 0, 0};
                    break;
                }

                case 4: {
                    angles = new int[] {-54, -18, 18, 54, 0};
                    break;
                }

                case 5: {
                    angles = new int[] {-60, -30, 0, 30, 60};
                    break;
                }

                default: {
                    angles = new int[] {0, 0, 0, 0, 0};
                    break;
                }
            }

            // For example, with 3 items, rOut of 200px and the standby point at (100, 200), the
            // first item at -45 degrees flies out to X = 100 + menuOffset + 141.4 and Y = 58.6.
            float offsetOuter = count > 4 ? expandedOuterRadiusMany
                    : expandedOuterRadiusFew;
            float offsetInner = count > 4 ? expandedInnerRadiusMany
                    : expandedInnerRadiusFew;

            ArrayList<Animator> itemAnimators = new ArrayList<>();
            // Every layout is given a tag, even unused ones, because the start listener below
            // casts each tag to tell EmptyItem slots from real ones; items past the fifth get no
            // layout.
            for (int i = 0; i < menuItemLayouts.length; i++) { // always iterate layout space
                MenuItem item;
                if (i < count) {
                    item = items.get(i);
                } else {
                    item = new EmptyItem();
                }
                AnimatorSet itemAnimator = setupMenuItem(menuItemLayouts[i], item, angles[i], offsetOuter, offsetInner);
                // Staggers the items: item i waits i times 30 ms, so the fifth item starts 120 ms
                // after the first.
                itemAnimator.setStartDelay(i * ANIMATION_MOVE_DELAY);
                itemAnimators.add(itemAnimator);
            }

            // First phase, 55 ms: fades the background in, fades in and enlarges the back button
            // by 1.26, and shifts the back button and every layout right by menuOffset so the fan
            // opens beside the standby point.
            ArrayList<Animator> backAnimators = new ArrayList<>();
            backAnimators.add(ObjectAnimator.ofFloat(backgroundView, "alpha", 1));
            backAnimators.add(ObjectAnimator.ofFloat(backButton, "alpha", 0, 1));
            backAnimators.add(ObjectAnimator.ofFloat(backButton, "translationX", center.x + menuOffset));
            backAnimators.add(ObjectAnimator.ofFloat(backButton, "scaleX", 1.26f));
            backAnimators.add(ObjectAnimator.ofFloat(backButton, "scaleY", 1.26f));
            for (LinearLayout layout : menuItemLayouts) {
                backAnimators.add(ObjectAnimator.ofFloat(layout, "translationX", center.x + menuOffset));
            }
            AnimatorSet backAnimatorSet = new AnimatorSet();
            backAnimatorSet.setDuration(ANIMATION_BOUNCE_DURATION);
            backAnimatorSet.playTogether(backAnimators);

            AnimatorSet itemsAnimatorSet = new AnimatorSet();
            itemsAnimatorSet.playTogether(itemAnimators);
            itemsAnimatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The tags set by setupMenuItem decide visibility here; real items become
                    // visible at alpha 0 so their move-out fade starts from transparent.
                    for (LinearLayout layout : menuItemLayouts) {
                        MenuItem tag = (MenuItem) layout.getTag();
                        if ((tag instanceof EmptyItem)) {
                            // do not bother show it
                        } else {
                            layout.setVisibility(VISIBLE);
                            layout.setAlpha(0);
                        }
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // Set before the animation starts; together with isAnimating this keeps toggleMenu and
            // the handler from starting a second expand or a collapse midway.
            menuExpanded = true;

            menuAnimator = new AnimatorSet();
            // Bounce phase first, then the staggered item phase, so the items fly out only after
            // the background and back button have settled.
            menuAnimator.playSequentially(backAnimatorSet, itemsAnimatorSet);
            menuAnimator.start();
        }
    }

    /**
     * Applies an item to a slot and returns its two-step animation: 100 ms out to the outer radius
     * while the layout fades in and its title stays hidden, then 40 ms back to the inner radius
     * while the title fades in. EmptyItem slots lose their click listener and keep the old icon
     * and text.
     */
    private AnimatorSet setupMenuItem(LinearLayout layout, MenuItem item, int angle, float rOut, float rIn) {
        IconFontTextView iconView = (IconFontTextView) layout.findViewById(R.id.menu_item_icon);
        TextView titleView = (TextView) layout.findViewById(R.id.menu_item_text);

        if (item instanceof EmptyItem) {
            layout.setOnClickListener(null);
        } else {
            layout.setOnClickListener(item);
            iconView.setBackgroundResource(item.iconRes);
            iconView.setText(item.titleRes);
            titleView.setText(item.label);
            titleView.setTextColor(ContextCompat.getColor(getContext(), item.colorRes));
        }

        // The tag is read back by the start listener in animateMenuItems and must be set before
        // that animation starts.
        layout.setTag(item);

        double arc = Math.toRadians(angle);
        double cos = Math.cos(arc);
        double sin = Math.sin(arc);

        // cos and sin of the slot angle scale both radii, so start and end points lie on the same
        // ray from the offset standby point; only the distance changes between the two steps.
        item.startX = center.x + menuOffset + (float) (rOut * cos);
        item.startY = center.y + (float) (rOut * sin);

        item.endX = center.x + menuOffset + (float) (rIn * cos);
        item.endY = center.y + (float) (rIn * sin);

        AnimatorSet animatorSet = new AnimatorSet();

        AnimatorSet moveOutAnimatorSet = new AnimatorSet();
        moveOutAnimatorSet.setDuration(ANIMATION_MOVE_DURATION);
        moveOutAnimatorSet.playTogether(ObjectAnimator.ofFloat(layout, "translationX", item.startX),
                ObjectAnimator.ofFloat(layout, "translationY", item.startY),
                ObjectAnimator.ofFloat(layout, "alpha", 0, 1),
                ObjectAnimator.ofFloat(titleView, "alpha", 0, 0));

        AnimatorSet moveInAnimatorSet = new AnimatorSet();
        moveInAnimatorSet.setDuration(ANIMATION_SETTLE_DURATION);
        moveInAnimatorSet.playTogether(ObjectAnimator.ofFloat(layout, "translationX", item.endX),
                ObjectAnimator.ofFloat(layout, "translationY", item.endY),
                ObjectAnimator.ofFloat(titleView, "alpha", 1));

        animatorSet.playSequentially(moveOutAnimatorSet, moveInAnimatorSet);

        return animatorSet;
    }

    /**
     * Folds the menu in three sequential phases: titles fade out in 40 ms, all layouts slide to
     * the offset standby point while fading out in 100 ms, then background, back button and
     * layouts return in 55 ms. The callback runs only from onAnimationEnd; when either guard
     * returns early it is never called.
     */
    private void collapseMenu(final Callback callback) {
        synchronized (this) {
            if (menuAnimator != null && menuAnimator.isRunning()) {
                return; // ignore while animating
            }

            if (!menuExpanded) {
                return; // guard
            }

            ArrayList<Animator> itemAnimators = new ArrayList<>();
            ArrayList<Animator> groupAnimators = new ArrayList<>();

            for (LinearLayout layout : menuItemLayouts) {
                AnimatorSet hideAnimator = new AnimatorSet();
                hideAnimator.setDuration(ANIMATION_RECOVER_DURATION);
                hideAnimator.playTogether(ObjectAnimator.ofFloat(layout.findViewById(R.id.menu_item_text), "alpha", 0));
                itemAnimators.add(hideAnimator);

                AnimatorSet resetAnimatorSet = new AnimatorSet();
                resetAnimatorSet.setDuration(ANIMATION_MOVE_DURATION);
                resetAnimatorSet.playTogether(ObjectAnimator.ofFloat(layout, "translationX", center.x + menuOffset),
                        ObjectAnimator.ofFloat(layout, "translationY", center.y),
                        ObjectAnimator.ofFloat(layout, "alpha", 0));
                groupAnimators.add(resetAnimatorSet);
            }

            AnimatorSet itemsAnimatorSet = new AnimatorSet();
            itemsAnimatorSet.playTogether(itemAnimators);

            AnimatorSet groupsAnimatorSet = new AnimatorSet();
            groupsAnimatorSet.playTogether(groupAnimators);

            ArrayList<Animator> normalAnimators = new ArrayList<>();
            normalAnimators.add(ObjectAnimator.ofFloat(backgroundView, "alpha", 0));
            normalAnimators.add(ObjectAnimator.ofFloat(backButton, "alpha", 0));
            normalAnimators.add(ObjectAnimator.ofFloat(backButton, "translationX", center.x));
            normalAnimators.add(ObjectAnimator.ofFloat(backButton, "scaleX", 1));
            normalAnimators.add(ObjectAnimator.ofFloat(backButton, "scaleY", 1));
            for (LinearLayout layout : menuItemLayouts) {
                normalAnimators.add(ObjectAnimator.ofFloat(layout, "translationX", center.x));
            }
            AnimatorSet normalAnimatorSet = new AnimatorSet();
            normalAnimatorSet.setDuration(ANIMATION_BOUNCE_DURATION);
            normalAnimatorSet.playTogether(normalAnimators);

            // Cleared before the animation starts, so isAnimating, not this flag, is what blocks
            // new input during the fold.
            menuExpanded = false;

            menuAnimator = new AnimatorSet();
            menuAnimator.playSequentially(itemsAnimatorSet, groupsAnimatorSet, normalAnimatorSet);
            menuAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    for (LinearLayout layout : menuItemLayouts) {
                        // GONE takes the layouts out of layout and touch handling; the next expand
                        // resets them to INVISIBLE before revealing the used ones.
                        layout.setVisibility(GONE);
                    }
                    if (callback != null) {
                        callback.onAction();
                    }
                }
            });
            menuAnimator.start();
        }
    }

    /**
     * Handles a click anywhere on the window. With the screen lock on, an expanded menu folds and
     * the lock button returns, while a collapsed menu is left alone. Without it, the menu folds
     * and then the standby service starts and this window is dismissed; if the menu is already
     * collapsed, collapseMenu returns at once and neither happens.
     */
    private synchronized void toggleMenu() {
        if (isAnimating()) {
            return;
        }

        if (LockWindowState.getInstance().isStandbyVisible()) {
            if (menuExpanded) {
                collapseMenu(new Callback() {
                    @Override
                    public void onAction() {
                        showLockButton();
                    }
                });
            }
        } else {
            collapseMenu(new Callback() {
                @Override
                public void onAction() {
                    startStandbyService();
                    dismiss();
                }
            });
        }
    }

    /**
     * Same outcome as toggleMenu, except that when the screen lock is on it folds without checking
     * menuExpanded; collapseMenu's own guard makes that a no-op if already closed.
     */
    private synchronized void onBackButtonClicked() {
        if (isAnimating()) {
            return;
        }

        if (LockWindowState.getInstance().isStandbyVisible()) {
            collapseMenu(new Callback() {
                @Override
                public void onAction() {
                    showLockButton();
                }
            });
        } else {
            collapseMenu(new Callback() {
                @Override
                public void onAction() {
                    startStandbyService();
                    dismiss();
                }
            });
        }
    }

    /**
     * Brightness is restored before the animation check, so even an ignored press wakes the dimmed
     * screen. The lock button fades out over 45 ms and the unlock menu is requested only after
     * that fade ends; this short fade is not menuAnimator, so isAnimating does not cover it.
     */
    private synchronized void onLockButtonClicked() {
        applyDimBrightness();

        if (isAnimating()) {
            return;
        }

        AnimatorSet hideAnimatorSet = new AnimatorSet();
        hideAnimatorSet.setDuration(45);
        hideAnimatorSet.playTogether(ObjectAnimator.ofFloat(lockButton, "alpha", 0));
        hideAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                lockButton.setVisibility(INVISIBLE);
                handler.sendEmptyMessage(MSG_EXPAND_UNLOCK_MENU);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        hideAnimatorSet.start();
    }

    /**
     * Each helper sends MainService an intent whose action string selects the work; the hint
     * variant also passes the FUNCTION window type name as its data URI.
     */
    private void startStandbyService() {
        getContext().startService(new Intent("ACTION_WINDOW_STANDBY", null, getContext(), MainService.class));
    }

    private void startStandbyNewAdService() {
        getContext().startService(new Intent("ACTION_WINDOW_STANDBY_NEW_AD_SOURCE", null, getContext(), MainService.class));
    }

    private void startHintBubbleService() {
        getContext().startService(new Intent("ACTION_HINT_BUBBLE_INTRODUCTION_UNLOCK_FUNCTION",
                Uri.parse(LockWindowState.WindowType.FUNCTION.name()), getContext(), MainService.class));
    }

    /**
     * Makes the lock button visible as the fade starts and brings its alpha back to 1 over 45 ms,
     * undoing onLockButtonClicked.
     */
    private void showLockButton() {
        AnimatorSet showAnimatorSet = new AnimatorSet();
        showAnimatorSet.setDuration(45);
        showAnimatorSet.playTogether(ObjectAnimator.ofFloat(lockButton, "alpha", 1));
        showAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                lockButton.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        showAnimatorSet.start();
    }

    /**
     * Locks only when no lock is active, setting both the function and standby flags; like the two
     * methods below it shows a toast, posts DismissEvent, records the sequence name and starts a
     * tracked LockEvent of the matching type.
     */
    private synchronized void lockScreenAndButtons() {
        if (!LockWindowState.getInstance().isAnyVisible()) {
            LockWindowState.getInstance().setFunctionVisible(true);
            LockWindowState.getInstance().setStandbyVisible(true);
            NotifyHelper.showToast(getContext(), NotifyHelper.LockToastMessage.SCREEN_AND_BUTTON_LOCKED);
            AppRegistry.getInstance().getEventBus().post(new DismissEvent());
            LockWindowState.getInstance().recordSequence("lockScreenAndButton");
            TrackingRegistry.getInstance().lockEvent = new LockEvent().start(getContext(), LockEvent.LockType.SCREEN_BUTTON);
        }
    }

    private synchronized void lockScreen() {
        if (!LockWindowState.getInstance().isAnyVisible()) {
            LockWindowState.getInstance().setStandbyVisible(true);
            NotifyHelper.showToast(getContext(), NotifyHelper.LockToastMessage.SCREEN_LOCKED);
            AppRegistry.getInstance().getEventBus().post(new DismissEvent());
            LockWindowState.getInstance().recordSequence("lockScreen");
            TrackingRegistry.getInstance().lockEvent = new LockEvent().start(getContext(), LockEvent.LockType.SCREEN);
        }
    }

    private synchronized void lockButtons() {
        if (!LockWindowState.getInstance().isAnyVisible()) {
            LockWindowState.getInstance().setFunctionVisible(true);
            NotifyHelper.showToast(getContext(), NotifyHelper.LockToastMessage.BUTTON_LOCKED);
            AppRegistry.getInstance().getEventBus().post(new DismissEvent());
            LockWindowState.getInstance().recordSequence("lockButton");
            TrackingRegistry.getInstance().lockEvent = new LockEvent().start(getContext(), LockEvent.LockType.BUTTON);
        }
    }

    /**
     * Static so any context can clear both lock flags. It does something only when at least one
     * lock is on: it posts ShowEvent and, when a LockEvent was started, stops and tracks it.
     */
    public static synchronized void unlock(Context context) {
        if (LockWindowState.getInstance().isFunctionVisible() || LockWindowState.getInstance().isStandbyVisible()) {

            LockWindowState.getInstance().setFunctionVisible(false);
            LockWindowState.getInstance().setStandbyVisible(false);
            NotifyHelper.showToast(context, NotifyHelper.LockToastMessage.UNLOCKED);
            AppRegistry.getInstance().getEventBus().post(new ShowEvent());

            if (TrackingRegistry.getInstance().lockEvent != null) {
                TrackingRegistry.getInstance().lockEvent.stop(context).track(context);
            }
        }
    }

    /**
     * Only the menu expand or collapse counts; the touch ripple and the lock-button fades are not
     * checked here.
     */
    private boolean isAnimating() {
        return menuAnimator != null && menuAnimator.isRunning();
    }

    /**
     * Resets to 0.6, then reads the manual system level on the 0 to 255 scale and maps it into
     * window brightness, for example 128 / 256 = 0.5. Automatic mode, an out-of-range value or any
     * exception keeps 0.6.
     */
    private void readSystemBrightness() {
        dimBrightness = 0.6f;

        try {
            if (Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE)
                    == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                int brightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                if (brightness >= 0 && brightness <= 255) {
                    dimBrightness = brightness / 256f;
                }
            }
        } catch (Throwable t) {
            // do nothing
        }
    }

    /**
     * Sets window brightness to 0.01, near the minimum, and pushes the layout only when it is not
     * already that value, so repeated timer fires cost no layout update.
     */
    private synchronized void turnScreenOff() {
        if (brightnessControlEnabled) {
            if (windowParams.screenBrightness != 0.01f) {
                windowParams.screenBrightness = 0.01f;
                SystemUtils.updateViewLayout(getContext(), this, windowParams);
            }
        }
    }

    /**
     * Each call restarts the 2000 ms dim timer, so the screen dims only after two seconds without
     * touches or lock presses; the layout is updated only when the brightness actually changes.
     */
    private synchronized void applyDimBrightness() {
        if (brightnessControlEnabled) {
            handler.removeMessages(MSG_DIM_SCREEN);
            handler.sendEmptyMessageDelayed(MSG_DIM_SCREEN, SCREEN_OFF_DELAY_DURATION);

            if (windowParams.screenBrightness != dimBrightness) {
                windowParams.screenBrightness = dimBrightness;
                SystemUtils.updateViewLayout(getContext(), this, windowParams);
            }
        }
    }

    /**
     * A menu entry is both the click listener for its slot and the Callback passed to
     * collapseMenu: onClick does the immediate work and starts the fold, and onAction finishes
     * after the fold ends. iconRes is the icon background, titleRes the text shown in the
     * IconFontTextView, label the caption and colorRes its colour.
     */
    private static abstract class MenuItem implements OnClickListener, Callback {

        public int iconRes;
        public int titleRes;
        public CharSequence label;
        public int colorRes;

        public MenuItem() {
            this.iconRes = -1;
            this.titleRes = -1;
            this.label = null;
            this.colorRes = R.color.function_window_menu_text_color_default;
        }

        /**
         * Outer (start) and inner (end) positions, rewritten by setupMenuItem at every expansion.
         */
        public float startX;
        public float endX;
        public float startY;
        public float endY;
    }

    /**
     * Locks screen and buttons together. Ad 102 is requested through the handler before locking,
     * and onAction runs once the fold has finished.
     */
    private class LockScreenAndButtonsItem extends MenuItem {

        public LockScreenAndButtonsItem() {
            super();
            this.iconRes = R.drawable.function_window_menu_icon_bg_green;
            this.titleRes = R.string.iconfont_screen_lock;
            this.label = getContext().getText(R.string.function_lock_screen_and_buttons);
        }

        @Override
        public void onClick(View v) {
            if (!isAnimating()) {
                handler.sendEmptyMessage(MSG_LOAD_AD_SOURCE_AFTER_LOCK);
                lockScreenAndButtons();
                collapseMenu(this);
            }
        }

        @Override
        public void onAction() {
            showLockButton();
            // The unlock hint is shown once: its flag is cleared here, so later locks take the
            // dimming branch instead.
            if (LockWindowState.getInstance().isGuideUnlockShown()) {
                startHintBubbleService();
                LockWindowState.getInstance().setGuideUnlockShown(false);
            } else {
                // Reads the system level first so later touches restore the user's own brightness,
                // then dims at once.
                readSystemBrightness();
                turnScreenOff();
            }
        }
    }

    /**
     * Inherits onAction from LockScreenAndButtonsItem, so after folding it shows the lock button
     * and dims; only the lock applied on click differs, locking the screen alone.
     */
    private class LockScreenItem extends LockScreenAndButtonsItem {

        public LockScreenItem() {
            super();
            this.iconRes = R.drawable.function_window_menu_icon_bg_green;
            this.titleRes = R.string.iconfont_screen_lock;
            this.label = getContext().getText(R.string.function_lock_screen);
        }

        @Override
        public void onClick(View v) {
            if (!isAnimating()) {
                handler.sendEmptyMessage(MSG_LOAD_AD_SOURCE_AFTER_LOCK);
                lockScreen();
                collapseMenu(this);
            }
        }
    }

    private class LockButtonsItem extends MenuItem {

        public LockButtonsItem() {
            super();
            this.iconRes = R.drawable.function_window_menu_icon_bg_green;
            this.titleRes = R.string.iconfont_softkey;
            this.label = getContext().getText(R.string.function_lock_buttons);
        }

        @Override
        public void onClick(View v) {
            if (!isAnimating()) {
                handler.sendEmptyMessage(MSG_LOAD_AD_SOURCE_AFTER_LOCK);
                lockButtons();
                collapseMenu(this);
            }
        }

        /**
         * With only the buttons locked, the menu window is removed and the standby service is
         * started.
         */
        @Override
        public void onAction() {
            startStandbyService();
            dismiss();
        }
    }

    private class PokemonMaskItem extends MenuItem {

        /**
         * Records whether the mask window was active at click time; onAction reads it to choose
         * between the ad path and a plain return to standby.
         */
        private boolean pendingAd;

        public PokemonMaskItem() {
            super();
            this.iconRes = R.drawable.function_window_menu_icon_bg_green;
            this.titleRes = R.string.iconfont_target;
            this.label = getContext().getText(R.string.function_pokemon_go_mask);
        }

        @Override
        public void onClick(View v) {
            if (!isAnimating()) {
                pendingAd = LockWindowState.getInstance().isWindowActive(LockWindowState.WindowType.POKEMON_GO_MASK);
                // A click toggles the mask: an active mask is hidden, otherwise ad 103 is
                // requested and the mask is shown.
                if (pendingAd) {
                    LockWindowManager.hidePokemonGoMask(getContext());
                    collapseMenu(this);
                } else {
                    handler.sendEmptyMessage(MSG_LOAD_AD_POKEMON_GO_MASK_USED);
                    LockWindowManager.showPokemonGoMask(getContext());
                    collapseMenu(this);
                }
            }
        }

        @Override
        public void onAction() {
            // After hiding the mask, ad 103 is shown if ready and standby starts only once it
            // closes or fails; with no ready ad standby starts at once. dismiss runs right away in
            // both branches, without waiting for the ad.
            if (pendingAd) {
                if (AdManager.getInstance().isAdReady(103)) {
                    AdCallback callback = new AdCallback() {
                        @Override
                        public void onClosed() {
                            super.onClosed();
                            openStandbyAfterAd();
                        }

                        @Override
                        public void onFailed(String errorMessage) {
                            super.onFailed(errorMessage);
                            openStandbyAfterAd();
                        }

                        private void openStandbyAfterAd() {
                            startStandbyService();
                        }
                    };
                    AdManager.getInstance().showAd(getContext(), 103, callback);
                } else {
                    startStandbyService();
                }
                dismiss();
            } else {
                startStandbyService();
                dismiss();
            }
        }
    }

    /**
     * Unlocks at click time, before folding, so the lock flags are already cleared when onAction
     * runs.
     */
    private class UnlockItem extends MenuItem {

        public UnlockItem() {
            super();
            this.iconRes = R.drawable.function_window_menu_icon_bg_green;
            this.titleRes = R.string.iconfont_close;
            this.label = getContext().getText(R.string.function_unlock);
        }

        @Override
        public void onClick(View v) {
            if (!isAnimating()) {
                unlock(getContext());
                collapseMenu(this);
            }
        }

        @Override
        public void onAction() {
            if (AdManager.getInstance().isAdReady(102)) {
                AdCallback callback = new AdCallback() {
                    // Remembers whether the mask window was hidden for the ad, so only a mask that
                    // was up before the ad is shown again afterwards.
                    boolean pokemonMaskShown = false;

                    @Override
                    public void onOpened() {
                        super.onOpened();
                        pokemonMaskShown = LockWindowState.getInstance()
                                .isWindowActive(LockWindowState.WindowType.POKEMON_GO_MASK);
                        if (pokemonMaskShown) {
                            LockWindowManager.hidePokemonGoMask(getContext());
                        }
                    }

                    @Override
                    public void onClosed() {
                        super.onClosed();
                        openAdSourceAfterAd();
                    }

                    @Override
                    public void onFailed(String errorMessage) {
                        super.onFailed(errorMessage);
                        openAdSourceAfterAd();
                    }

                    // Closing and failure share this path: the standby service starts through its
                    // new-ad action, and the mask returns if it was hidden.
                    private void openAdSourceAfterAd() {
                        startStandbyNewAdService();
                        if (pokemonMaskShown) {
                            LockWindowManager.showPokemonGoMask(getContext());
                        }
                    }
                };
                AdManager.getInstance().showAd(getContext(), 102, callback);
            } else {
                startStandbyNewAdService();
            }
            // The window is removed right away; the ad callbacks above still run afterwards.
            dismiss();
        }
    }

    private class PurchaseItem extends MenuItem {

        /**
         * True when shown in the lock menu, where no lock is released; from the unlock menu the
         * click unlocks first.
         */
        private boolean fromLockMenu;

        public PurchaseItem(boolean fromLockMenu) {
            super();

            this.fromLockMenu = fromLockMenu;

            this.iconRes = R.drawable.function_window_menu_icon_bg_green;
            this.titleRes = R.string.iconfont_dimond;
            this.label = getContext().getText(R.string.function_purchase_pro);
            this.colorRes = R.color.function_window_menu_text_color_purchase;
        }

        @Override
        public void onClick(View v) {
            if (!isAnimating()) {
                if (!fromLockMenu) {
                    unlock(getContext());
                }
                collapseMenu(this);
                LockWindowManager.hidePokemonGoMask(getContext());
            }
        }

        @Override
        public void onAction() {
            String action = fromLockMenu ? "ACTION_PURCHASE_IN_LOCK_MENU" : "ACTION_PURCHASE_IN_UNLOCK_MENU";
            Intent intent = new Intent(action, null, getContext(), MainActivity.class);
            // NEW_TASK is needed because the activity is started from the window's context rather
            // than from an activity; CLEAR_TASK replaces any existing task of the app.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            SystemUtils.startActivitySafely(getContext(), intent);
            dismiss();
        }
    }

    private class CloseItem extends MenuItem {

        public CloseItem() {
            super();
            this.iconRes = R.drawable.function_window_menu_icon_bg_red;
            this.titleRes = R.string.iconfont_close;
            this.label = getContext().getText(R.string.function_close);
        }

        @Override
        public void onClick(View v) {
            if (!isAnimating()) {
                LockWindowManager.hidePokemonGoMask(getContext());
                collapseMenu(this);
            }
        }

        /**
         * Asks MainService to open the close dialog and removes this window; the mask window was
         * already hidden at click time.
         */
        @Override
        public void onAction() {
            getContext().startService(new Intent("ACTION_WINDOW_CLOSE_DIALOG", null, getContext(), MainService.class));
            dismiss();
        }
    }

    /**
     * Fills the layout slots left over when fewer than five items are shown; setupMenuItem removes
     * its slot's click listener, and the reveal listener keeps that slot hidden.
     */
    private class EmptyItem extends MenuItem {

        @Override
        public void onClick(View v) {
            // do nothing
        }

        @Override
        public void onAction() {
            // do nothing
        }
    }

    /**
     * Run by collapseMenu only after the fold animation ends, so window-level actions such as
     * dismiss never cut the animation short.
     */
    private interface Callback {

        /**
         * Do actions in window level, this means action depends on window.
         */
        void onAction();
    }
}
