/*
 * Describes one menu view and whether a purchase happened there; track sends it to the Google
 * Analytics tracker, which skips it while menu is null.
 */
package com.galveren.sloth.tracking.event;

import android.content.Context;

import com.galveren.sloth.AppRegistry;

public class MenuEvent {
    public Menu menu;
    public String info;
    public boolean purchased = false;

    public MenuEvent setMenu(Menu m) {
        menu = m;
        return this;
    }

    /**
     * info reaches the hit label only when purchased is true.
     */
    public MenuEvent setPurchase(boolean purchased, String info) {
        this.purchased = purchased;
        this.info = info;
        return this;
    }

    public void track(Context context) {
        AppRegistry.getInstance().getGoogleAnalyticsTracker().trackMenu(context, this);
    }

    public enum Menu {
        MAIN_ACTIVITY("main_activity"),
        LOCK_MENU("lock_menu"),
        UNLOCK_MENU("unlock_menu");

        public String value;

        Menu(String v) {
            value = v;
        }
    }
}
