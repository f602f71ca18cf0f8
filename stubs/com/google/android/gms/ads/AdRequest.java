/* Stand-in for AdMob's AdRequest: a plain request with no targeting, built through its Builder. */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
