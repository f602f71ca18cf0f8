/*
 * Runs when the standby icon's fade-out ends. It requests the unlock menu if the function window
 * is visible. Otherwise it shows ad 101 when that ad is ready and leaves opening the lock menu to
 * the ad's callback, or opens the lock menu directly. The standby window is dismissed in every
 * case, right after the ad is requested.
 */
package com.galveren.sloth.lockwindow.layout;

import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;

import com.galveren.sloth.MainService;
import com.galveren.sloth.ad.AdManager;
import com.galveren.sloth.lockwindow.LockWindowState;

class StandbyWindowLayout$4 implements Animator.AnimatorListener {
    StandbyWindowLayout$4(StandbyWindowLayout this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (LockWindowState.getInstance().isFunctionVisible()) {
            openMenu(FunctionWindowLayout.ExpandMode.EXPAND_UNLOCK_MENU);
        } else {
            if (AdManager.getInstance().isAdReady(101)) {
                StandbyWindowLayout$4$1 callback = new StandbyWindowLayout$4$1(this);
                AdManager.getInstance().showAd(this$0.getContext(), 101, callback);
            } else {
                openMenu(FunctionWindowLayout.ExpandMode.EXPAND_LOCK_MENU);
            }
        }
        this$0.dismiss();
    }

    /**
     * The mode is sent as its enum name in the data URI, so renaming an ExpandMode constant
     * changes what MainService receives.
     */
    final void openMenu(FunctionWindowLayout.ExpandMode mode) {
        this$0.getContext().startService(new Intent(
                "ACTION_WINDOW_FUNCTION",
                Uri.parse(mode.name()),
                this$0.getContext(),
                MainService.class
        ));
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    final StandbyWindowLayout this$0;
}
