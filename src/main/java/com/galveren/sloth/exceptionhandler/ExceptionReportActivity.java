/*
 * Shows the stack trace of a throwable passed in the launching intent under the key "throwable"
 * and lets the user send it as a feedback email. onCreate turns the throwable into text, puts it
 * in the details view, and wires the button to send an email and then finish. If there is no
 * throwable, or the trace text comes out empty, the activity closes at once. The layout and
 * toolbar come from the ToolbarActivity hooks at the end.
 */
package com.galveren.sloth.exceptionhandler;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galveren.sloth.R;
import com.galveren.sloth.SystemUtils;
import com.galveren.sloth.widget.ToolbarActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionReportActivity extends ToolbarActivity {

    private String stackTrace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when the intent has no "throwable" extra, which leaves stackTrace null and sends
        // the activity to finish() below.
        final Throwable cause = (Throwable) getIntent().getSerializableExtra("throwable");

        if (cause != null) {
            // Any failure while printing the trace is swallowed, so stackTrace stays null and the
            // screen closes instead of showing partial text.
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                cause.printStackTrace(pw);
                stackTrace = sw.toString();
                pw.close();
            } catch (Throwable e) {
            }
        }

        // isEmpty covers both null, meaning no throwable or a failed print, and a zero-length
        // trace.
        if (TextUtils.isEmpty(stackTrace)) {
            finish();
        } else {
            TextView details = (TextView) findViewById(R.id.details);
            if (details != null) {
                details.setText(stackTrace);
            }

            Button button = (Button) findViewById(R.id.button);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The subject is the app name, a space, the version name, the version code
                        // in parentheses and " CRASH REPORT"; the body is the same trace text
                        // shown on screen.
                        SystemUtils.sendFeedbackEmail(ExceptionReportActivity.this,
                                getString(R.string.app_name) + " " + SystemUtils.getVersionName() + "(" + SystemUtils.getVersionCode() + ") CRASH REPORT",
                                stackTrace);
                        finish();
                    }
                });
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_exception_report;
    }

    @Override
    protected MenuHandler getMenuHandler() {
        return null;
    }

    @Override
    protected ToolbarConfig getToolbarConfig() {
        return new ToolbarConfig(this);
    }
}
