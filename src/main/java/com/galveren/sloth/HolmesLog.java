package com.galveren.sloth;

/**
 * Wraps a throwable that CrashReporter hands to the crash service, keeping its message and its
 * stack trace, so app reports can be told apart from uncaught crashes.
 */
public class HolmesLog extends Throwable {

    public HolmesLog(Throwable cause) {
        super(cause.getMessage(), cause);
        setStackTrace(cause.getStackTrace());
    }
}
