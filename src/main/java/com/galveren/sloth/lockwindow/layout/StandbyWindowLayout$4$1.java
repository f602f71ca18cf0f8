/*
 * Ad callback used when a tap in the unlock state finds an ad ready. When the ad shows, it hides
 * the POKEMON_GO_MASK window if that window is active. When the ad closes, it requests the lock
 * menu, with the mode that shows the mask again if it was hidden.
 */
package com.galveren.sloth.lockwindow.layout;

import com.galveren.sloth.ad.AdCallback;
import com.galveren.sloth.lockwindow.LockWindowManager;
import com.galveren.sloth.lockwindow.LockWindowState;
import com.galveren.sloth.lockwindow.LockWindowState.WindowType;

class StandbyWindowLayout$4$1 extends AdCallback {
    StandbyWindowLayout$4$1(StandbyWindowLayout$4 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void onAdShown() {
        super.onAdShown();

        pokemonMaskEnabled = LockWindowState.getInstance().isWindowActive(WindowType.POKEMON_GO_MASK);
        if (pokemonMaskEnabled) {
            LockWindowManager.hidePokemonGoMask(this$1.this$0.getContext());
        }
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        this$1.openMenu(pokemonMaskEnabled
                ? FunctionWindowLayout.ExpandMode.EXPAND_LOCK_MENU_AND_SHOW_POKEMON_MASK
                : FunctionWindowLayout.ExpandMode.EXPAND_LOCK_MENU);
    }

    /**
     * Set when the ad is shown; if the ad never shows, the plain EXPAND_LOCK_MENU mode is used.
     */
    private boolean pokemonMaskEnabled = false;

    final StandbyWindowLayout$4 this$1;
}
