/*
 * Full-screen guide overlay that shows how to grant one of two permissions, chosen by
 * PermissionType. inflate binds the type, which picks the title and illustration and wires the
 * button. The system-alert window params come from getWindowLayoutParams. Tapping the button or
 * releasing Back runs onConfirm, which removes the overlay. For the accessibility guide, when
 * VendorUtils.isSamsung() is true, onConfirm also sends
 * ACTION_GUIDE_PERMISSION_ACCESSIBILITY_SCROLL to MainService.
 */
package com.galveren.sloth.lockwindow.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galveren.sloth.MainService;
import com.galveren.sloth.R;
import com.galveren.sloth.SystemUtils;
import com.galveren.sloth.VendorUtils;

public class GuidePermissionWindowLayout extends RelativeLayout {
    public enum PermissionType {
        APP_USAGE_STATS, ACCESSIBILITY
    }

    /**
     * Set once by bind and read by onConfirm to decide whether the service is started.
     */
    private PermissionType permissionType;

    public GuidePermissionWindowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GuidePermissionWindowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuidePermissionWindowLayout(Context context) {
        super(context);
    }

    /**
     * Inflated with no parent. bind must follow because it stores the type and looks up the child
     * views.
     */
    public static GuidePermissionWindowLayout inflate(LayoutInflater layoutInflater, Context context, PermissionType permissionType) {
        GuidePermissionWindowLayout instance = (GuidePermissionWindowLayout) layoutInflater.inflate(R.layout.window_guide_permission, null);

        instance.bind(context, permissionType);
        return instance;
    }

    public static WindowManager.LayoutParams getWindowLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Uses TYPE_SYSTEM_ALERT, unlike CloseDialogWindowLayout and HintBubbleWindowLayout, which
        // use TYPE_SYSTEM_ERROR. It is full-screen and translucent like them.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;
        return params;
    }

    private void bind(Context context, PermissionType permissionType) {
        this.permissionType = permissionType;

        TextView titleView = (TextView) findViewById(R.id.title);

        final RelativeLayout button = (RelativeLayout) findViewById(R.id.btn);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });

        ImageView imageView = (ImageView) findViewById(R.id.image);
        // A null type matches neither branch, so the title and image stay as the layout defines
        // them. The button listener is still set.
        if (PermissionType.ACCESSIBILITY == this.permissionType) {
            titleView.setText(context.getString(R.string.guide_permission_window_accessibility_title, context.getString(R.string.app_name)));
            imageView.setImageResource(R.drawable.guide_accessibility);
        } else if (PermissionType.APP_USAGE_STATS == this.permissionType) {
            titleView.setText(getContext().getString(R.string.guide_permission_window_app_usage_stats_title_2, getContext().getString(R.string.app_name)));

            int sdkVersion = SystemUtils.getSdkVersion();
            // API 23 and above use the _23 picture and lower versions use the _21 one. For
            // example, SDK 22 takes the else branch.
            if (sdkVersion >= android.os.Build.VERSION_CODES.M) {
                imageView.setImageResource(R.drawable.guide_app_usage_stats_23);
            } else {
                imageView.setImageResource(R.drawable.guide_app_usage_stats_21);
            }
        }
    }

    public void onHide() {
    }

    private void onConfirm() {
        // The overlay is removed first, with no callback, and the service is started only
        // afterwards and only in one case.
        SystemUtils.removeView(this, null);

        // The follow-up service action is sent only for the accessibility guide when
        // VendorUtils.isSamsung() is true. Every other combination just closes the overlay.
        if (PermissionType.ACCESSIBILITY == permissionType && VendorUtils.isSamsung()) {
            Intent intent = new Intent("ACTION_GUIDE_PERMISSION_ACCESSIBILITY_SCROLL", null, getContext(), MainService.class);
            getContext().startService(intent);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        // Only key-up is handled, so Back runs onConfirm once per press instead of on both down
        // and up. Every other key or action returns false without calling super.dispatchKeyEvent.
        if (KeyEvent.ACTION_UP == event.getAction()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    result = true;
                    onConfirm();
                    break;

                default:
                    break;
            }
        }

        return result;
    }
}
