/*
 * Subscribes or unsubscribes this device from a Firebase messaging topic. Each call runs on a new
 * background thread, so the caller does not block, and nothing reports back when or whether the
 * change took effect.
 */
package com.galveren.sloth.remote.message;

import com.google.firebase.messaging.FirebaseMessaging;

public class TopicSubscriber {

    public static void subscribe(final String topic) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
            }
        };
        thread.start();
    }

    public static void unsubscribe(final String topic) {
        Thread thread = new Thread() {
            
            @Override
            public void run() {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            }
        };
        
        thread.start();
    }
}
