/*
 * Caches typefaces loaded from assets, keyed by path in a static Hashtable, so each font file is
 * created once per process. A path that fails to load is not cached, is retried on every call and
 * yields Typeface.DEFAULT.
 */
package com.galveren.sloth;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

class TypefaceCache {
    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

    public static Typeface loadTypeface(final Context context, final String typeface) {
        Typeface result = typefaceCache.get(typeface);
        if (result == null) {
            try {
                result = Typeface.createFromAsset(context.getAssets(), typeface);
                if (result != null) {
                    typefaceCache.put(typeface, result);
                }
            } catch (Exception e) {
            }
        }
        return result != null ? result : Typeface.DEFAULT;
    }
}
