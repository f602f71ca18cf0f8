/*
 * Stand-in for Facebook Audience Network's InterstitialAdListener (short name h): a(ad) loaded,
 * a(ad, error) error, b(ad) logging impression, c(ad) displayed, d(ad) dismissed.
 */
package com.facebook.ads;

public interface h {
    void a(a ad);

    void a(a ad, b error);

    void b(a ad);

    void c(a ad);

    void d(a ad);
}
