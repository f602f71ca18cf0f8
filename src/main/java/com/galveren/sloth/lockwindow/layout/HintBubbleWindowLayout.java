/*
 * Overlay that places an icon view at LockWindowManager's standby position with a text bubble
 * beside it, and shakes the bubble until the window goes away. inflate sets the text, click
 * handlers and display time for the HintType. display then starts a main-looper Handler sequence
 * that positions the views, schedules an optional auto-hide and repeats the shake. Tapping the
 * icon posts a HintEvent of the same type and hides the window. Tapping the bubble only hides it.
 * hide cancels pending messages, removes the window and, on success, marks GUIDE_BUBBLE inactive.
 */
package com.galveren.sloth.lockwindow.layout;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galveren.sloth.AppRegistry;
import com.galveren.sloth.R;
import com.galveren.sloth.SystemUtils;
import com.galveren.sloth.lockwindow.LockWindowManager;
import com.galveren.sloth.lockwindow.LockWindowState;
import com.galveren.sloth.lockwindow.event.HintEvent;

public class HintBubbleWindowLayout extends RelativeLayout {
    public enum HintType {
        INTRODUCTION_LOCK_FUNCTION, INTRODUCTION_UNLOCK_FUNCTION, UNLOCK
    }

    public HintBubbleWindowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HintBubbleWindowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HintBubbleWindowLayout(Context context) {
        super(context);
    }

    private View virtualIcon;
    private TextView hintBubble;
    /**
     * Created in message 1 and started by message 2. Message 2 is only ever sent from case 1 or
     * case 2, so the animator exists before it is started.
     */
    private Animator animator;
    /**
     * Milliseconds before auto-hide. A non-positive value means the bubble stays until tapped: it
     * is -1 for both introduction types and 3500 for UNLOCK.
     */
    private long displayDuration;
    /**
     * Created at the start of show, so it exists before display or hide can use it, including the
     * hide in show's own else branch.
     */
    private Handler handler;

    /**
     * show only configures the views. Nothing is positioned or animated until display sends
     * message 1.
     */
    public static HintBubbleWindowLayout inflate(LayoutInflater layoutInflater, HintType hintType) {
        HintBubbleWindowLayout instance = (HintBubbleWindowLayout) layoutInflater.inflate(R.layout.window_guide_bubble, null);
        instance.show(hintType);
        return instance;
    }

    public static WindowManager.LayoutParams getWindowLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Error-level, full-screen, translucent system window that keeps the screen on, the same
        // params as the close dialog.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;
        return params;
    }

    private void show(final HintType hintType) {
        virtualIcon = findViewById(R.id.virtual_icon);
        hintBubble = (TextView) findViewById(R.id.hint_bubble);

        // Messages: 1 places and shows the bubble, 2 shakes it repeatedly, 3 hides the window
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Timing example for UNLOCK: message 1 arrives at t=0, the first shake runs at 1.5
                // s, and the hide at 3.5 s comes before the second shake, which would be at 4.5 s.
                // Introduction hints keep shaking every 3 s with no end time.
                switch (msg.what) {
                    case 1:
                        positionIcon();

                        // Introduction hints set -1, so they get no hide timer and stay until a
                        // tap.
                        if (displayDuration > 0) {
                            sendEmptyMessageDelayed(3, displayDuration);
                        }

                        sendEmptyMessageDelayed(2, 1500L);
                        break;

                    case 3:
                        hide();
                        break;

                    case 2:
                        animator.start();
                        sendEmptyMessageDelayed(2, 3000L);
                        break;

                    default:
                        break;
                }
            }

            private void positionIcon() {
                // The icon sits exactly on the standby point. The bubble starts one icon size to
                // the right and a third of an icon size down. For example, point (0, 400) with a
                // 48 px icon puts the bubble at (48, 416).
                Point standbyPosition = LockWindowManager.getStandbyPosition();
                int x = standbyPosition.x;
                int y = standbyPosition.y;

                virtualIcon.setX(x);
                virtualIcon.setY(y);

                float iconSize = getContext().getResources().getDimension(R.dimen.standby_window_icon_size);
                float bubbleX = x + iconSize;
                float bubbleY = y + iconSize / 3.0f;
                hintBubble.setX(bubbleX);
                hintBubble.setY(bubbleY);
                hintBubble.setVisibility(View.VISIBLE);

                // -10 dp converted to pixels, so the shake moves left. At a display density of 3.0
                // this is -30 px.
                float deltaX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -10.0f, getContext().getResources().getDisplayMetrics());

                // The keyframes go bubbleX, +deltaX, back, +deltaX, back, so each 800 ms run makes
                // two shifts and ends on its start value.
                animator = ObjectAnimator.ofFloat(hintBubble, "translationX", bubbleX, bubbleX + deltaX, bubbleX, bubbleX + deltaX, bubbleX);
                animator.setDuration(800L);
            }
        };

        // Both introduction types dim the background and never auto-hide. UNLOCK leaves the
        // background as inflated and times out.
        if (HintType.INTRODUCTION_LOCK_FUNCTION == hintType) {
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bg_color_black));
            hintBubble.setText(R.string.bubble_message_lock);
            hintBubble.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });

            virtualIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event is posted before the window is removed, so subscribers learn which
                    // hint was acted on.
                    AppRegistry.getInstance().getEventBus().post(new HintEvent(HintType.INTRODUCTION_LOCK_FUNCTION));
                    hide();
                }
            });

            displayDuration = -1;
        } else if (HintType.INTRODUCTION_UNLOCK_FUNCTION == hintType) {
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bg_color_black));
            hintBubble.setText(R.string.bubble_message_unlock);
            hintBubble.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });

            virtualIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppRegistry.getInstance().getEventBus().post(new HintEvent(HintType.INTRODUCTION_UNLOCK_FUNCTION));
                    hide();
                }
            });

            displayDuration = -1;
        } else if (HintType.UNLOCK == hintType) {
            hintBubble.setText(R.string.bubble_message_unlock);
            hintBubble.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });

            virtualIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppRegistry.getInstance().getEventBus().post(new HintEvent(HintType.UNLOCK));
                    hide();
                }
            });

            displayDuration = 3500L;
        } else {
            // A null or unknown type removes the window at once. The handler already exists, so
            // hide's removeMessages calls are valid.
            hide();
        }
    }

    /**
     * A null windowType skips the check and always starts the sequence. Otherwise, if
     * LockWindowState reports that window type as inactive, the bubble removes itself instead of
     * showing.
     */
    public void display(LockWindowState.WindowType windowType) {
        if (null != windowType && !LockWindowState.getInstance().isWindowActive(windowType)) {
            hide();
            return;
        }

        handler.sendEmptyMessage(1);
    }

    private void hide() {
        // The pending timeout and the self-rescheduling shake are cancelled before removal, which
        // ends the 3 s loop.
        handler.removeMessages(3);
        handler.removeMessages(2);

        SystemUtils.removeView(this, new SystemUtils.ViewCallback() {
            @Override
            public void onSuccess() {
                // The active flag is cleared only after a successful removal. On failure it stays
                // set.
                LockWindowState.getInstance().setWindowActive(LockWindowState.WindowType.GUIDE_BUBBLE, false);
            }

            @Override
            public void onFailure() {

            }
        });
    }
}
