/* Stand-in for Facebook Audience Network's Ad interface (short name a). */
package com.facebook.ads;

public interface a {
}
