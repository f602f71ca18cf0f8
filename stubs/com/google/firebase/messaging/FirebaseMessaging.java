/* Stand-in for Firebase Cloud Messaging topics: keeps the subscribed topics in a thread-safe set. */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = ConcurrentHashMap.newKeySet();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    /** A snapshot of the topics subscribed to now. */
    public Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new HashSet<>(topics));
    }
}
