/*
 * Full-screen two-button dialog shown as a system window. Callers get an instance from inflate,
 * which wires the texts and buttons, and add it with the params from getWindowLayoutParams. Each
 * button first removes the window. The negative button then sends ACTION_WINDOW_STANDBY to
 * MainService. The positive button calls notifyClosed, which stops and tracks any pending ball
 * event and posts a CloseDialogEvent.
 */
package com.galveren.sloth.lockwindow.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galveren.sloth.AppRegistry;
import com.galveren.sloth.MainService;
import com.galveren.sloth.R;
import com.galveren.sloth.SystemUtils;
import com.galveren.sloth.tracking.TrackingRegistry;
import com.galveren.sloth.lockwindow.event.CloseDialogEvent;

public class CloseDialogWindowLayout extends RelativeLayout {
    public CloseDialogWindowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CloseDialogWindowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CloseDialogWindowLayout(Context context) {
        super(context);
    }

    /**
     * The layout is inflated with a null root, and the cast requires the XML root to be this
     * class. setupViews must run after inflation because it looks up child views by id.
     */
    public static CloseDialogWindowLayout inflate(LayoutInflater layoutInflater) {
        CloseDialogWindowLayout instance = (CloseDialogWindowLayout) layoutInflater.inflate(R.layout.window_close_dialog, null);
        instance.setupViews();
        return instance;
    }

    /**
     * Builds fresh params on each call: an error-level system window covering the whole screen
     * that keeps the screen on while shown, with a translucent pixel format so the window can have
     * alpha.
     */
    public static WindowManager.LayoutParams getWindowLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;
        return params;
    }

    private void setupViews() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bg_color_black));
        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.container);
        ViewGroup.LayoutParams layoutParams = containerLayout.getLayoutParams();
        // The dialog box is 80% of the screen width and keeps its existing height param. For
        // example, a 1080 px wide screen gives (int)(1080 * 0.80f) = 864 px.
        layoutParams.width = (int) (SystemUtils.getScreenSize(getContext()).x * 0.80f);
        containerLayout.setLayoutParams(layoutParams);

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getContext().getText(R.string.dialog_close_menu_items_title));

        TextView contentView = (TextView) findViewById(R.id.content);
        // The content string is formatted with the app name as its single argument.
        contentView.setText(getContext().getString(R.string.dialog_close_menu_items_content, getContext().getString(R.string.app_name)));

        TextView negativeButton = (TextView) findViewById(R.id.negative_btn);
        negativeButton.setBackgroundResource(R.drawable.btn_bg_gray);
        negativeButton.setText(getContext().getText(R.string.dialog_close_menu_items_negative_btn_text));
        negativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Negative choice: remove the overlay, then ask MainService to handle the standby
                // action.
                dismissWindow();

                startStandbyService();
            }
        });

        TextView positiveButton = (TextView) findViewById(R.id.positive_btn);
        positiveButton.setBackgroundResource(R.drawable.btn_bg_gray);
        positiveButton.setText(getContext().getText(R.string.dialog_close_menu_items_positive_btn_text));
        positiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWindow();

                // Positive choice: remove the overlay, then run the shared close notification.
                notifyClosed(getContext());
            }
        });
    }

    public void onHide() {
    }

    /**
     * The intent targets MainService explicitly, and the action string tells the service which
     * request this is.
     */
    private void startStandbyService() {
        Intent intent = new Intent("ACTION_WINDOW_STANDBY", null, getContext(), MainService.class);
        getContext().startService(intent);
    }

    private void dismissWindow() {
        // No callback is passed, so the result of the removal is not observed here.
        SystemUtils.removeView(this, null);
    }

    /**
     * This method is static, so it needs no dialog instance. If the tracking registry holds a ball
     * event, that event is stopped and tracked with the given context. If it holds none, only the
     * CloseDialogEvent is posted.
     */
    public static void notifyClosed(final Context context) {
        TrackingRegistry trackingRegistry = TrackingRegistry.getInstance();
        if (null != trackingRegistry.ballEvent) {
            trackingRegistry.ballEvent.stop().track(context);
        }

        AppRegistry.getInstance().getEventBus().post(new CloseDialogEvent());
    }
}
