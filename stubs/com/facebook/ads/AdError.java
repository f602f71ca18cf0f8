/* Stand-in for Facebook Audience Network's AdError: an error code and message; getErrorMessage() gives the message. */
package com.facebook.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
