/* Stand-in for Facebook Audience Network's AdError (short name b): an error code and message; b() gives the message. */
package com.facebook.ads;

public class b {
    private final int code;
    private final String message;

    public b(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String b() {
        return message;
    }
}
