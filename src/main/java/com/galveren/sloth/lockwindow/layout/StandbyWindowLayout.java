/*
 * Shows a draggable floating icon in its own overlay window and turns taps, drags and event-bus
 * messages into window moves, animations and requests to MainService. The static inflate must be
 * used so that setup() creates the handler and icon reference; show() then registers for events,
 * places the window and plays the entry animation. Bus events are turned into message codes 1 to 4
 * for a Handler on the main looper, and codes 1 and 4 retry every 100 ms while an animation runs.
 * The single animator field acts as a busy flag: while it runs, touches are ignored and new
 * animations are skipped.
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
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.common.eventbus.Subscribe;
import com.galveren.sloth.AppRegistry;
import com.galveren.sloth.MainService;
import com.galveren.sloth.R;
import com.galveren.sloth.SystemUtils;
import com.galveren.sloth.ad.AdCallback;
import com.galveren.sloth.ad.AdManager;
import com.galveren.sloth.tracking.TrackingRegistry;
import com.galveren.sloth.lockwindow.LockWindowManager;
import com.galveren.sloth.lockwindow.LockWindowState;
import com.galveren.sloth.lockwindow.LockWindowState.WindowType;
import com.galveren.sloth.lockwindow.event.AlertEvent;
import com.galveren.sloth.lockwindow.event.HintEvent;
import com.galveren.sloth.lockwindow.event.LockEvent;
import com.galveren.sloth.lockwindow.event.UnlockEvent;
import com.galveren.sloth.lockwindow.event.WindowStateEvent;

public class StandbyWindowLayout extends RelativeLayout {

    public enum LaunchSource {
        FROM_NOTIFICATION,
        FROM_SHORTCUT,
        FROM_BOOT,
        FROM_ACTIVITY,
        FROM_NOTIFICATION_OR_SHORTCUT_DUPLICATED,
        FROM_FUNCTION_WINDOW_NEW_AD_SOURCE,
        FROM_FUNCTION_WINDOW
    }

    /**
     * Inflates with no parent, so the layout's root must be this class; setup() has to run before
     * show() or any event, since moveTo and the handler rely on the fields it sets.
     */
    public static StandbyWindowLayout inflate(LayoutInflater layoutInflater) {
        StandbyWindowLayout layout = (StandbyWindowLayout) layoutInflater.inflate(R.layout.window_standby, null);
        layout.setup();
        return layout;
    }

    /**
     * Top-left gravity makes x and y absolute screen pixels, the same space as the raw touch
     * coordinates used while dragging; FLAG_NOT_TOUCH_MODAL passes touches outside the
     * wrap-content bounds to the windows behind.
     */
    public static WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.format = PixelFormat.TRANSLUCENT;

        params.x = 0;
        params.y = 0;

        return params;
    }

    @Subscribe
    public void onEvent(AlertEvent event) {
        // Code 1 snaps back to the stored standby position, waiting in 100 ms steps for any
        // running animation to finish.
        handler.sendEmptyMessage(1);
    }

    @Subscribe
    public void onEvent(HintEvent event) {
        // Only these two hint types fade the icon out; every other hint is ignored.
        if (HintBubbleWindowLayout.HintType.INTRODUCTION_LOCK_FUNCTION == event.hintType
                || HintBubbleWindowLayout.HintType.UNLOCK == event.hintType) {
            handler.sendEmptyMessage(2);
        }
    }

    @Subscribe
    public void onEvent(LockEvent event) {
        // The window type name is passed as the intent's data URI so the service is told which
        // window raised the unlock hint.
        getContext().startService(new Intent(
                "ACTION_HINT_BUBBLE_UNLOCK",
                Uri.parse(WindowType.STANDBY.name()),
                getContext(),
                MainService.class
        ));
    }

    @Subscribe
    public void onEvent(WindowStateEvent event) {
        // This early check avoids queueing a pulse mid-animation; playEntryAnimation checks again
        // on the main thread.
        if (!isAnimating()) {
            handler.sendEmptyMessage(3);
        }
    }

    @Subscribe
    public void onEvent(UnlockEvent event) {
        // Code 4 removes the window, but only once any running animation has ended.
        handler.sendEmptyMessage(4);
    }

    public StandbyWindowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StandbyWindowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StandbyWindowLayout(Context context) {
        super(context);
    }

    public void show(final LaunchSource source, WindowManager.LayoutParams params) {
        // Registering before the window is placed means events that arrive during the entry
        // animation are already handled.
        AppRegistry.getInstance().getEventBus().register(this);

        layoutParams = params;
        post(new Runnable() {
            @Override
            public void run() {
                moveTo(LockWindowManager.getStandbyPosition());

                // The entry animation is posted once more so it starts on a later pass of the
                // message queue, after the move above.
                post(new Runnable() {
                    @Override
                    public void run() {
                        playEntryAnimation(source);
                    }
                });
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!isAnimating()) {
            float[] touchPoint = new float[2];
            touchPoint[0] = event.getRawX();
            touchPoint[1] = event.getRawY();

            int action = event.getAction();
            if (MotionEvent.ACTION_DOWN == action) {
                updateIconBackground(true);
                lastTouch = touchPoint;
                dragging = false;
            } else if (MotionEvent.ACTION_MOVE == action) {
                // lastTouch is null until a DOWN has been seen, and position is null until moveTo
                // has run once.
                if (lastTouch != null && position != null) {
                    float deltaX = touchPoint[0] - lastTouch[0];
                    float deltaY = touchPoint[1] - lastTouch[1];
                    if (dragging) {
                        // While dragging, the window moves only in steps of at least the stroke
                        // width; smaller deltas leave lastTouch alone so they add up. Example:
                        // with a width of 4, a 3 px delta does nothing, and a later delta of 5
                        // from the same anchor moves 5 px.
                        if (Math.abs(deltaX) >= LockWindowManager.getStrokeWidth()
                                || Math.abs(deltaY) >= LockWindowManager.getStrokeWidth()) {
                            Point newPosition = new Point((int) (position.x + deltaX), (int) (position.y + deltaY));
                            Point dstPosition = LockWindowManager.clampStandbyPosition(screenSize, newPosition);
                            // The clamped point is applied if at least one axis was left
                            // unclamped; if both axes were clamped, the step is dropped and
                            // lastTouch is kept.
                            if (dstPosition.x == newPosition.x || dstPosition.y == newPosition.y) {
                                moveTo(dstPosition);
                                lastTouch = touchPoint;
                            }
                        }
                    } else {
                        // Movement under the corner radius on both axes still counts as a tap. The
                        // screen size is read once when a drag starts and is reused for clamping.
                        if (Math.abs(deltaX) >= LockWindowManager.getCornerRadius()
                                || Math.abs(deltaY) >= LockWindowManager.getCornerRadius()) {
                            screenSize = SystemUtils.getRealScreenSize(getContext());
                            dragging = true;

                            // Notify the drag listener, if one is registered
                            if (TrackingRegistry.getInstance().ballEvent != null) {
                                TrackingRegistry.getInstance().ballEvent.markDragged();
                            }
                        }
                    }
                }
            } else if (MotionEvent.ACTION_UP == action) {
                updateIconBackground(false);
                if (dragging) {
                    dragging = false;

                    // updateStandbyPosition returns the position to keep, which may differ from
                    // where the drag ended; the window moves only if it differs.
                    Point dstPosition = LockWindowManager.updateStandbyPosition(position);
                    if (dstPosition.x != position.x || dstPosition.y != position.y) {
                        moveTo(dstPosition);
                    }
                } else {
                    // A tap opens the menu only when it is released inside the icon; the
                    // fade-out's end listener does the opening.
                    if (LockWindowManager.isTouchInside(iconView, event)) {
                        playFadeOut();
                    }
                }
            }
        }

        return true;
    }

    private void setup() {
        dragging = false;

        // The handler is bound to the main looper, so bus events handled on other threads still
        // update views on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        if (isAnimating()) {
                            sendEmptyMessageDelayed(1, 100L);
                        } else {
                            moveTo(LockWindowManager.getStandbyPosition());
                        }
                        break;
                    case 2:
                        playFadeOut();
                        break;
                    case 3:
                        playEntryAnimation(LaunchSource.FROM_NOTIFICATION_OR_SHORTCUT_DUPLICATED);
                        break;
                    case 4:
                        if (isAnimating()) {
                            sendEmptyMessageDelayed(4, 100L);
                        } else {
                            // If any lock window is visible, the function window is unlocked
                            // before this window removes itself and the close dialog is notified.
                            if (LockWindowState.getInstance().isAnyVisible()) {
                                FunctionWindowLayout.unlock(getContext());
                            }

                            dismiss();
                            CloseDialogWindowLayout.notifyClosed(getContext());
                        }
                        break;
                }
            }
        };

        iconView = findViewById(R.id.icon);
        // -1 cannot match any drawable, so the call below always applies the first background.
        iconBackgroundRes = -1;
        updateIconBackground(false);
    }

    private boolean isAnimating() {
        // An animator that is null or finished counts as idle; this one check guards both touch
        // handling and starting new animations.
        return animator != null && animator.isRunning();
    }

    private void playEntryAnimation(LaunchSource source) {
        if (!isAnimating()) {
            animator = new AnimatorSet();

            // Direct launches pop the icon in from scale 0 with two shrinking bounces over 1200
            // ms, while alpha reaches 1 in 45 ms.
            if (LaunchSource.FROM_NOTIFICATION == source
                    || LaunchSource.FROM_SHORTCUT == source
                    || LaunchSource.FROM_BOOT == source
                    || LaunchSource.FROM_ACTIVITY == source) {
                ObjectAnimator scaleXAnimator =
                        ObjectAnimator.ofFloat(iconView, "scaleX", 0.0f, 1.0f, 0.5f, 1.0f, 0.75f, 1.0f);
                scaleXAnimator.setDuration(1200);
                ObjectAnimator scaleYAnimator =
                        ObjectAnimator.ofFloat(iconView, "scaleY", 0.0f, 1.0f, 0.5f, 1.0f, 0.75f, 1.0f);
                scaleYAnimator.setDuration(1200);
                ObjectAnimator alphaAnimator =
                        ObjectAnimator.ofFloat(iconView, "alpha", 1.0f);
                alphaAnimator.setDuration(3 * 15);
                animator.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator);
            } else if (LaunchSource.FROM_NOTIFICATION_OR_SHORTCUT_DUPLICATED == source) {
                ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(
                        iconView,
                        "scaleX",
                        1.0f, 0.75f, 1.0f, 0.75f, 1.0f, 0.75f, 1.0f, 0.75f, 1.0f
                );
                scaleXAnimator.setDuration(1200);
                ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(
                        iconView,
                        "scaleY",
                        1.0f, 0.75f, 1.0f, 0.75f, 1.0f, 0.75f, 1.0f, 0.75f, 1.0f
                );
                scaleYAnimator.setDuration(1200);
                animator.playTogether(scaleXAnimator, scaleYAnimator);
            } else {
                // Launches from the function window only fade in over 45 ms; a duration set on the
                // AnimatorSet applies to each child.
                animator.setDuration(3 * 15);
                ObjectAnimator alphaAnimator =
                        ObjectAnimator.ofFloat(iconView, "alpha", 1.0f);
                animator.playTogether(alphaAnimator);
            }

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    iconView.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // At most one guide bubble is shown per entry: the unlock guide when the
                    // function window is visible and its flag is set, and otherwise the lock
                    // guide. Clearing the flag afterwards makes each guide appear only once.
                    if (LockWindowState.getInstance().isFunctionVisible() && LockWindowState.getInstance().isGuideUnlockShown()) {
                        getContext().startService(new Intent(
                                "ACTION_HINT_BUBBLE_INTRODUCTION_UNLOCK_FUNCTION",
                                Uri.parse(WindowType.STANDBY.name()),
                                getContext(),
                                MainService.class
                        ));

                        LockWindowState.getInstance().setGuideUnlockShown(false);
                    } else if (LockWindowState.getInstance().isGuideLockShown()) {
                        getContext().startService(new Intent(
                                "ACTION_HINT_BUBBLE_INTRODUCTION_LOCK_FUNCTION",
                                Uri.parse(WindowType.STANDBY.name()),
                                getContext(),
                                MainService.class
                        ));

                        LockWindowState.getInstance().setGuideLockShown(false);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    private void playFadeOut() {
        // Fades the icon to alpha 0 over 45 ms, after which its end listener opens the
        // function menu and dismisses this window. It is skipped while another animation runs.
        if (!isAnimating()) {
            animator = new AnimatorSet();
            animator.setDuration(3 * 15);
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(iconView, "alpha", 0.0f);
            animator.playTogether(alphaAnimator);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                /**
                 * Requests the unlock menu if the function window is visible. Otherwise it shows
                 * ad 101 when that ad is ready and leaves opening the lock menu to the ad's
                 * callback, or opens the lock menu directly. The standby window is dismissed in
                 * every case, right after the ad is requested.
                 */
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (LockWindowState.getInstance().isFunctionVisible()) {
                        openMenu(FunctionWindowLayout.ExpandMode.EXPAND_UNLOCK_MENU);
                    } else {
                        if (AdManager.getInstance().isAdReady(101)) {
                            AdManager.getInstance().showAd(getContext(), 101, new AdCallback() {
                                /**
                                 * Set when the ad is shown; if the ad never shows, the plain
                                 * EXPAND_LOCK_MENU mode is used.
                                 */
                                private boolean pokemonMaskEnabled = false;

                                // When the ad shows, it hides the POKEMON_GO_MASK window if that
                                // window is active.
                                @Override
                                public void onOpened() {
                                    super.onOpened();

                                    pokemonMaskEnabled = LockWindowState.getInstance().isWindowActive(WindowType.POKEMON_GO_MASK);
                                    if (pokemonMaskEnabled) {
                                        LockWindowManager.hidePokemonGoMask(getContext());
                                    }
                                }

                                // When the ad closes, it requests the lock menu, with the mode
                                // that shows the mask again if it was hidden.
                                @Override
                                public void onClosed() {
                                    super.onClosed();
                                    openMenu(pokemonMaskEnabled
                                            ? FunctionWindowLayout.ExpandMode.EXPAND_LOCK_MENU_AND_SHOW_POKEMON_MASK
                                            : FunctionWindowLayout.ExpandMode.EXPAND_LOCK_MENU);
                                }
                            });
                        } else {
                            openMenu(FunctionWindowLayout.ExpandMode.EXPAND_LOCK_MENU);
                        }
                    }
                    dismiss();
                }

                /**
                 * The mode is sent as its enum name in the data URI, so renaming an ExpandMode
                 * constant changes what MainService receives.
                 */
                void openMenu(FunctionWindowLayout.ExpandMode mode) {
                    getContext().startService(new Intent(
                            "ACTION_WINDOW_FUNCTION",
                            Uri.parse(mode.name()),
                            getContext(),
                            MainService.class
                    ));
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
        }
    }

    /**
     * Whether the function window is visible picks the lock or unlock set, and pressed picks
     * between the two drawables in that set.
     */
    private void updateIconBackground(boolean pressed) {
        int newBgRes;
        if (pressed) {
            if (LockWindowState.getInstance().isFunctionVisible()) {
                newBgRes = R.drawable.window_standby_icon_bg_lock_pressed;
            } else {
                newBgRes = R.drawable.window_standby_icon_bg_unlock_pressed;
            }
        } else {
            if (LockWindowState.getInstance().isFunctionVisible()) {
                newBgRes = R.drawable.window_standby_icon_bg_lock_normal;
            } else {
                newBgRes = R.drawable.window_standby_icon_bg_unlock_normal;
            }
        }
        // The background is reset only when the chosen drawable changes, so repeated calls with
        // the same state do nothing.
        if (iconBackgroundRes != newBgRes) {
            iconBackgroundRes = newBgRes;
            iconView.setBackgroundResource(newBgRes);
        }
    }

    /**
     * Does nothing before show() has set layoutParams. The window's x never goes below 0; a
     * negative x is applied to the icon inside the window instead. Example: (-20, 300) puts the
     * window at (0, 300) and the icon at x -20. The window layout is updated only when its
     * coordinates change, but position is always stored.
     */
    private void moveTo(Point position) {
        if (layoutParams != null && iconView != null) {
            this.position = position;

            int oldX = layoutParams.x;
            int oldY = layoutParams.y;

            if (position.x < 0) {
                layoutParams.x = 0;
                layoutParams.y = position.y;
                if ((int) iconView.getX() != position.x) {
                    iconView.setX(position.x);
                }
            } else {
                layoutParams.x = position.x;
                layoutParams.y = position.y;
                if ((int) iconView.getX() != 0) {
                    iconView.setX(0);
                }
            }

            if (oldX != layoutParams.x || oldY != layoutParams.y) {
                SystemUtils.updateViewLayout(getContext(), this, layoutParams);
            }
        }
    }

    final void dismiss() {
        // Unregistering first means no more events reach this view once removal starts; the
        // STANDBY active flag is cleared only if removal succeeds.
        AppRegistry.getInstance().getEventBus().unregister(this);

        SystemUtils.removeView(this, new SystemUtils.ViewCallback() {
            @Override
            public void onSuccess() {
                LockWindowState.getInstance().setWindowActive(WindowType.STANDBY, false);
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * The same params object given to the window manager, changed in place by moveTo.
     */
    private WindowManager.LayoutParams layoutParams;
    private Point screenSize;
    /**
     * Raw screen coordinates of the last DOWN or of the last applied drag step.
     */
    private float[] lastTouch;
    private boolean dragging;
    /**
     * The last standby position applied by moveTo; its x may be negative when the icon sits partly
     * past the left edge.
     */
    private Point position;

    private View iconView;
    private Handler handler;
    /**
     * The only running animation; a new one replaces it only when it is idle.
     */
    private AnimatorSet animator;

    private int iconBackgroundRes;
}
