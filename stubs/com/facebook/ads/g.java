/*
 * Stand-in for Facebook Audience Network's InterstitialAd (short name g): a(h) sets the listener,
 * a() loads (done on the next turn of the main looper), b() destroys, c() is loaded, d() shows.
 * Setting FAIL_NEXT_LOAD to a message makes the next load fail with that message, as a network
 * error would.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class g implements a {
    /** When non-null, the next load fails with this message (and the field is cleared). */
    public static volatile String FAIL_NEXT_LOAD;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private h listener;
    private boolean loaded;
    private int generation;

    public g(Context context, String placementId) {
        this.placementId = placementId;
    }

    public synchronized void a(h listener) {
        this.listener = listener;
    }

    public synchronized void a() {
        final String failure;
        synchronized (g.class) {
            failure = FAIL_NEXT_LOAD;
            FAIL_NEXT_LOAD = null;
        }
        final int loadGeneration = generation;
        handler.post(new Runnable() {
            @Override
            public void run() {
                h current;
                synchronized (g.this) {
                    if (loadGeneration != generation) {
                        return;
                    }
                    loaded = failure == null;
                    current = listener;
                }
                if (current == null) {
                    return;
                }
                if (failure == null) {
                    current.a(g.this);
                } else {
                    current.a(g.this, new b(1000, failure));
                }
            }
        });
    }

    /** Destroy: drops the listener and the loaded ad; a pending load is abandoned. */
    public synchronized void b() {
        listener = null;
        loaded = false;
        generation++;
    }

    public synchronized boolean c() {
        return loaded;
    }

    public boolean d() {
        h current;
        synchronized (this) {
            if (!loaded) {
                return false;
            }
            loaded = false;
            current = listener;
        }
        if (current != null) {
            current.c(this);
            current.b(this);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                h current;
                synchronized (g.this) {
                    current = listener;
                }
                if (current != null) {
                    current.d(g.this);
                }
            }
        });
        return true;
    }
}
