package com.galveren.sloth.exceptionhandler;

import com.google.firebase.crash.FirebaseCrash;

/**
 * Uncaught exception handler that reports the throwable to Firebase Crash and then ends the
 * process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        FirebaseCrash.report(throwable);
        // Exits with status 1 right after reporting, so the crashed thread never returns to app
        // code.
        System.exit(1);
    }
}
