/*
 * Shows one dialog-style screen whose content depends on the launching intent's action: a
 * dismiss-notification confirmation, failures to open permission settings, overlay-permission
 * prompts or a purchase failure notice. onCreate inflates and sizes the layout, then handleIntent
 * picks a show method, and onNewIntent reuses the same activity for a new action. Each show method
 * fills the shared title, content and button views through the setter helpers, so anything left by
 * a previous action is overwritten or hidden. Unknown or missing actions close the activity
 * without animation.
 */
package com.galveren.sloth.dialog;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galveren.sloth.MainService;
import com.galveren.sloth.R;
import com.galveren.sloth.SystemUtils;
import com.galveren.sloth.VendorUtils;
import com.galveren.sloth.lockwindow.SettingsIntentFactory;

public class DialogActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before handleIntent, because the show methods look views up
        // by id and skip any that are missing.
        initLayout();
        handleIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent is needed so that getIntent in handleIntent returns the new intent rather than
        // the one the activity was created with.
        setIntent(intent);
        handleIntent();
    }

    protected void initLayout() {
        setContentView(R.layout.activity_dialog);
        // Sizing runs after setContentView because it needs the container view.
        adjustLayoutWidth();
    }

    /**
     * Passing 0, 0 disables the exit animation, so the dialog disappears immediately.
     */
    protected void finishDialog() {
        finish();
        overridePendingTransition(0, 0);
    }

    protected void handleIntent() {
        String action;

        // Returns the replacement intent when onNewIntent has set one.
        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = null;
        }

        // Actions are compared as plain strings; a null action matches none of them and falls to
        // the else branch.
        if ("ACTION_DISMISS_MAIN_NOTIFICATION".equals(action)) {
            showDismissNotification();
        } else if ("ACTION_UNLAUNCHABLE_ACCESSIBILITY_PERMISSION_SETTING_PAGE".equals(action)) {
            showAccessibilityFailure();
        } else if ("ACTION_UNLAUNCHABLE_APP_USAGE_STATS_PERMISSION_SETTING_PAGE".equals(action)) {
            showUsageStatsFailure();
        } else if ("ACTION_SYSTEM_ALERT_WINDOW_SETTING_PAGE_23".equals(action)) {
            showOverlayPermission23();
        } else if ("ACTION_SYSTEM_ALERT_WINDOW_SETTING_PAGE".equals(action)) {
            showOverlayPermissionSettings();
        } else if ("ACTION_SYSTEM_ALERT_WINDOW_SETTING_PAGE_UNLAUNCHABLE".equals(action)) {
            showOverlayUnlaunchable();
        } else if ("ACTION_PURCHASE_FAILED".equals(action)) {
            showPurchaseFailed(intent);
        } else {
            // Finishes right away, so no empty dialog is shown.
            finishDialog();
        }
    }

    /**
     * Both buttons close the dialog; only the positive one sets RESULT_OK, which a caller that
     * started this for a result can read as confirmation.
     */
    private void showDismissNotification() {
        String name = getString(R.string.app_name);

        CharSequence title = getString(R.string.dialog_dismiss_notification_title, name);
        CharSequence content = getString(R.string.dialog_dismiss_notification_content, name);

        setTitleAndContent(title, content);

        setNegativeButton(getText(R.string.dialog_dismiss_notification_negative_btn_text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishDialog();
            }
        });

        setPositiveButton(getText(R.string.dialog_dismiss_notification_positive_btn_text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finishDialog();
            }
        });
    }

    private void showAccessibilityFailure() {
        CharSequence title = getText(R.string.dialog_failed_to_launch_permission_setup_page_title);
        CharSequence content = getString(R.string.dialog_failed_to_launch_permission_setup_page_content_accessibility, getString(R.string.app_name));

        setTitleAndContent(title, content);
        // Passing null text hides the negative button, leaving a single acknowledgement button.
        setNegativeButton(null, null);
        setPositiveButton(getText(R.string.dialog_failed_to_launch_permission_setup_page_positive_button_text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain finish here, unlike finishDialog, keeps the default exit animation.
                finish();
            }
        });
    }

    private void showUsageStatsFailure() {
        CharSequence title = getText(R.string.dialog_failed_to_launch_permission_setup_page_title);
        CharSequence content = getString(R.string.dialog_failed_to_launch_permission_setup_page_content_app_usage_stats, getString(R.string.app_name));

        setTitleAndContent(title, content);
        setNegativeButton(null, null);
        setPositiveButton(getText(R.string.dialog_failed_to_launch_permission_setup_page_positive_button_text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Marked for API 23; its button opens the overlay permission page for
     * package:com.galveren.sloth through startActivitySafely, then closes.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showOverlayPermission23() {
        CharSequence title = getString(R.string.permission_system_alert_window_dialog_23_title, getString(R.string.app_name));
        CharSequence content = getText(R.string.permission_system_alert_window_dialog_23_content);

        setTitleAndContent(title, content);
        setNegativeButton(null, null);
        setPositiveButton(getText(R.string.permission_system_alert_window_dialog_23_positive_button_text),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SystemUtils.startActivitySafely(DialogActivity.this,
                                new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:com.galveren.sloth")));
                        // Finish runs right after the launch attempt, whether or not it succeeded.
                        finish();
                    }
                });
    }

    private void showOverlayPermissionSettings() {
        CharSequence content;

        // Samsung and Huawei each get their own instructions, and all other vendors get the
        // default text.
        if (VendorUtils.isSamsung()) {
            content = getText(R.string.permission_system_alert_window_dialog_settings_content_samsung);
        } else if (VendorUtils.isHuawei()) {
            content = getText(R.string.permission_system_alert_window_dialog_settings_content_huawei);
        } else {
            content = getText(R.string.permission_system_alert_window_dialog_settings_content_default);
        }

        CharSequence title = getText(R.string.permission_system_alert_window_dialog_settings_title);

        setTitleAndContent(title, content);
        setNegativeButton(null, null);
        setPositiveButton(getText(R.string.permission_system_alert_window_dialog_settings_positive_button_text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsIntentFactory.IntentHolder holder = SettingsIntentFactory.createSettingsIntent();
                // The result of startActivitySafely decides the path: on success the dialog
                // closes, otherwise the unlaunchable dialog is opened instead.
                if (SystemUtils.startActivitySafely(DialogActivity.this, holder.intent)) {
                    if (VendorUtils.isSamsung() || VendorUtils.isHuawei()) {
                        // On Samsung and Huawei, MainService receives
                        // ACTION_GUIDE_SYSTEM_ALERT_WINDOW 500 ms after the settings screen is
                        // launched.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startService(new Intent("ACTION_GUIDE_SYSTEM_ALERT_WINDOW", null, DialogActivity.this, MainService.class));
                            }
                        }, 500);
                    }
                    finish();
                } else {
                    // The fallback launches this activity with the unlaunchable action so the user
                    // sees the failure message; this branch does not call finish.
                    SystemUtils.startActivitySafely(DialogActivity.this,
                            new Intent("ACTION_SYSTEM_ALERT_WINDOW_SETTING_PAGE_UNLAUNCHABLE", null, DialogActivity.this, DialogActivity.class));
                }
            }
        });
    }

    private void showOverlayUnlaunchable() {
        CharSequence title = getText(R.string.dialog_failed_to_launch_permission_setup_page_title);
        CharSequence content = getString(R.string.dialog_failed_to_launch_permission_setup_page_content_system_alert_window, getString(R.string.app_name));

        setTitleAndContent(title, content);
        setNegativeButton(null, null);
        setPositiveButton(getText(R.string.dialog_failed_to_launch_permission_setup_page_positive_button_text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showPurchaseFailed(Intent intent) {
        // The message comes from the intent's "content" extra; if it is absent the content view is
        // hidden, and the same text is passed to the feedback email.
        final String content = intent.getStringExtra("content");

        CharSequence title = getText(R.string.dialog_purchase_failed_title);

        setTitleAndContent(title, content);
        setNegativeButton(null, null);
        setPositiveButton(getText(R.string.dialog_purchase_failed_positive_btn_text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a feedback email with the purchase-failure title, passing the failure
                // message along, then closes the dialog without animation.
                SystemUtils.sendFeedbackEmail(
                        DialogActivity.this,
                        getString(R.string.feedback_mail_title_purchase_failed),
                        content
                );
                finishDialog();
            }
        });
    }

    protected void adjustLayoutWidth() {
        LinearLayout container;
        ViewGroup.LayoutParams containerParams;

        container = (LinearLayout) findViewById(R.id.container);
        if (container != null) {
            containerParams = container.getLayoutParams();
            // The width is 80 percent of the screen width that SystemUtils reports, so a 1080 px
            // screen gives 864 px.
            containerParams.width = (int) (SystemUtils.getScreenSize(this).x * 0.8f);
            container.setLayoutParams(containerParams);
        }
    }

    protected void setTitleAndContent(CharSequence title, CharSequence content) {
        TextView titleText, contentText;

        titleText = (TextView) findViewById(R.id.title);
        if (titleText != null) {
            // A null or empty title or content hides its view, so a dialog can omit either one.
            if (TextUtils.isEmpty(title)) {
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(title);
            }
        }

        contentText = (TextView) findViewById(R.id.content);
        if (contentText != null) {
            if (TextUtils.isEmpty(content)) {
                contentText.setVisibility(View.GONE);
            } else {
                contentText.setVisibility(View.VISIBLE);
                contentText.setText(content);
            }
        }
    }

    /**
     * A null text hides the button and its listener is then ignored; setPositiveButton follows the
     * same rule.
     */
    protected void setNegativeButton(CharSequence text, View.OnClickListener listener) {
        TextView btn = (TextView) findViewById(R.id.negative_btn);

        if (btn != null) {
            if (text != null) {
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(listener);
                btn.setText(text);
                applyRippleBackground(btn);
            } else {
                btn.setVisibility(View.GONE);
            }
        }
    }

    protected void setPositiveButton(CharSequence text, View.OnClickListener listener) {
        TextView btn = (TextView) findViewById(R.id.positive_btn);

        if (btn != null) {
            if (text != null) {
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(listener);
                btn.setText(text);
                applyRippleBackground(btn);
            } else {
                btn.setVisibility(View.GONE);
            }
        }
    }

    protected void applyRippleBackground(View view) {
        // Resolves the theme's selectableItemBackground to a resource id so each visible button
        // gets the theme's touch feedback; a missing attribute yields 0, which clears the
        // background, and recycle releases the TypedArray.
        TypedArray outValue = obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
        view.setBackgroundResource(outValue.getResourceId(0, 0));
        outValue.recycle();
    }
}
