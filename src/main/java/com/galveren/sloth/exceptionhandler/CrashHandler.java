package com.galveren.sloth.exceptionhandler;

import android.content.Intent;

import com.google.firebase.crash.FirebaseCrash;
import com.galveren.sloth.MainApplication;
import com.galveren.sloth.SystemUtils;

/**
 * Uncaught exception handler that reports the throwable to Firebase Crash, opens
 * ExceptionReportActivity with it, and then ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        FirebaseCrash.report(throwable);
        Intent intent = new Intent(MainApplication.getInstance(), ExceptionReportActivity.class);
        intent.putExtra("throwable", throwable);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        SystemUtils.startActivitySafely(MainApplication.getInstance(), intent);
        // Exits with status 1 right after reporting and asking for the report screen, so the
        // crashed thread never returns to app code.
        System.exit(1);
    }
}
