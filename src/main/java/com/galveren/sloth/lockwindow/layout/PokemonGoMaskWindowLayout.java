/*
 * Full-screen translucent system overlay that stays up until a LockStateEvent arrives. After
 * adding the window, the caller must call register to subscribe it to the app event bus. The first
 * LockStateEvent unregisters it, removes the window and, if removal succeeds, marks
 * POKEMON_GO_MASK inactive in LockWindowState.
 */
package com.galveren.sloth.lockwindow.layout;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.common.eventbus.Subscribe;
import com.galveren.sloth.AppRegistry;
import com.galveren.sloth.R;
import com.galveren.sloth.SystemUtils;
import com.galveren.sloth.lockwindow.LockWindowState;
import com.galveren.sloth.lockwindow.event.LockStateEvent;

public class PokemonGoMaskWindowLayout extends RelativeLayout {
    public PokemonGoMaskWindowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PokemonGoMaskWindowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PokemonGoMaskWindowLayout(Context context) {
        super(context);
    }

    public static PokemonGoMaskWindowLayout inflate(LayoutInflater layoutInflater) {
        PokemonGoMaskWindowLayout instance = (PokemonGoMaskWindowLayout) layoutInflater.inflate(R.layout.window_pokemon_go_mask, null);
        instance.setupViews();
        return instance;
    }

    public static WindowManager.LayoutParams getWindowLayoutParams() {
        // NOT_FOCUSABLE keeps key focus away from this window, and NOT_TOUCH_MODAL lets touches
        // outside it go to windows behind.
        int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        params.flags = flags;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;
        return params;
    }

    private void setupViews() {
    }

    /**
     * Without this call the overlay never receives LockStateEvent, so this class never removes the
     * window.
     */
    public void register() {
        AppRegistry.getInstance().getEventBus().register(this);
    }

    @Subscribe
    public void onRequest(LockStateEvent event) {
        unregisterAndHide();
    }

    private void unregisterAndHide() {
        // Unregistering before removal means a later LockStateEvent cannot trigger a second
        // removal.
        AppRegistry.getInstance().getEventBus().unregister(this);

        SystemUtils.removeView(this, new SystemUtils.ViewCallback() {

            @Override
            public void onSuccess() {
                LockWindowState.getInstance().setWindowActive(LockWindowState.WindowType.POKEMON_GO_MASK, false);
            }

            @Override
            public void onFailure() {

            }
        });
    }
}
