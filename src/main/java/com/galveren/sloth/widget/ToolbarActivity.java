/*
 * Base activity that sets a subclass's layout and, when the subclass gives a ToolbarConfig, turns
 * the layout's ToolbarLayout into the action bar with the config's colours, logo and title. The
 * options menu appears only if the subclass gives a MenuHandler, which then handles item clicks.
 * Subclasses supply all three through the abstract getters, which onCreate and onCreateOptionsMenu
 * call.
 */
package com.galveren.sloth.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.galveren.sloth.R;

public abstract class ToolbarActivity extends AppCompatActivity {

    private ToolbarLayout toolbar;
    private MenuHandler menuHandler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content must be set first, because setupToolbar looks up R.id.toolbar in it.
        setContentView(getLayoutId());
        setupToolbar();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private void setupToolbar() {
        ToolbarConfig config = getToolbarConfig();
        // A null config skips all setup and leaves toolbar null for getToolbar.
        if (config != null) {
            toolbar = (ToolbarLayout) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // The built-in home, up and title display are turned off, so only ToolbarLayout's own
            // views show.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            // initViews must come before setLogo and setTitle, because ToolbarLayout's overrides
            // ignore calls until its child views are found.
            toolbar.initViews(this);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, config.getPrimaryColor()));
            toolbar.setLogo(config.getLogoResId());
            toolbar.setTitle(config.getTitle());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // Colouring the status bar needs Lollipop and the system-bar-background flag;
                // older versions keep the default colour.
                window.setStatusBarColor(ContextCompat.getColor(this, config.getStatusBarColor()));
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean overridden = false;
        // The handler is fetched when the menu is built and kept for onOptionsItemSelected.
        menuHandler = getMenuHandler();
        if (menuHandler == null) {
            overridden = super.onCreateOptionsMenu(menu);
        } else {
            getMenuInflater().inflate(R.menu.main, menu);
            MenuItem hideNotifItem = menu.findItem(R.id.action_hide_main_notification);
            // The dismiss item's title is formatted with the app name.
            hideNotifItem.setTitle(getString(R.string.menu_dismiss_notification, getString(R.string.app_name)));
            overridden = true;
        }
        
        return overridden;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return menuHandler.handleItem(item);
    }
    
    protected ToolbarLayout getToolbar() {
        return toolbar;
    }
    
    protected abstract int getLayoutId();
    
    protected abstract ToolbarConfig getToolbarConfig();
    
    protected abstract MenuHandler getMenuHandler();
    
    public static class ToolbarConfig {
        protected Context context;
        
        public ToolbarConfig(Context context) {
            this.context = context;
        }
        
        public CharSequence getTitle() {
            return context.getText(R.string.app_name);
        }
        
        /**
         * A value of -1 makes ToolbarLayout hide the logo.
         */
        public int getLogoResId() {
            return -1;
        }
        
        public int getPrimaryColor() {
            return R.color.primary_color;
        }
        
        public int getStatusBarColor() {
            return R.color.primary_color;
        }
    }

    public static class MenuHandler {
        private Context context;
        
        public MenuHandler(Context context) {
            this.context = context;
        }
        
        /**
         * Every item is reported as handled. Only the dismiss item has an action, and
         * dismissNotification does nothing in this class.
         */
        public boolean handleItem(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_hide_main_notification: {
                    dismissNotification();
                    break;
                }
            }
            
            return true;
        }
        
        public void dismissNotification() {
        }
    }
}
