/*
 * Hosts the ad that AdManager.showAd staged: on creation it reads the current ad and listener from
 * AdManager and either shows the ad or finishes at once if nothing is staged. A Handler orders two
 * messages posted from onCreate, where message 2 tries the show right away and message 1 reveals a
 * loading overlay if it is still queued after one second. Finishing removes the pending overlay
 * message, and the wrapped close callback is what ends the activity once the ad is dismissed.
 */
package com.galveren.sloth.ad;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.galveren.sloth.R;

public class AdLoaderActivity extends Activity {
    private RelativeLayout messageLayout;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interstitial_ad_loader);
        messageLayout = (RelativeLayout) findViewById(R.id.message);
        // The no-argument Handler binds to the Looper of the thread running onCreate, so both
        // messages run on the UI thread in the order they come due.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        showMessage();
                        break;
                    case 2:
                        showAdOrFinish();
                        break;
                }
            }
        };
        // Try to show the ad right away.
        handler.sendEmptyMessage(2);
        // Show the loading message if still waiting after 1000ms.
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    private void showMessage() {
        messageLayout.setVisibility(View.VISIBLE);
    }

    private void hideMessage() {
        handler.removeMessages(1);
        messageLayout.setVisibility(View.INVISIBLE);
    }

    private void showAdOrFinish() {
        AdUnit ad = AdManager.getInstance().getCurrentAd();
        AdCallback listener = AdManager.getInstance().getCurrentListener();
        if (ad == null || listener == null) {
            // Cannot show ad, finish this activity.
            finishActivity();
        } else {
            // The close event first reaches the listener AdManager staged, which clears
            // AdManager's current ad, and only then finishes this activity.
            ad.show(new ForwardingAdCallback(listener) {
                @Override
                public void onClosed() {
                    // Forward to the wrapped listener, then finish.
                    super.onClosed();
                    finishActivity();
                }

            });
        }
    }

    private void finishActivity() {
        hideMessage();
        // AdManager starts this activity in a new, cleared task, and on API 21 and up the whole
        // task is removed along with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

}
