/*
 * Lazily creates and hands out process-wide shared objects from one instance reached through
 * getInstance(): a preference store, a Guava EventBus, a Firebase Remote Config handle and two
 * trackers. Each getter builds its object on the first call and returns the same object
 * afterwards. The Remote Config getter is the exception: it reruns setup and a fetch once an hour
 * has passed since the last successful fetch. Only the preference and event-bus getters are
 * synchronized on the instance.
 */
package com.galveren.sloth;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.galveren.sloth.preference.PreferenceStore;
import com.galveren.sloth.tracking.analytics.GoogleAnalyticsTracker;
import com.galveren.sloth.tracking.firebase.FirebaseTracker;

/**
 * App's global application container. Contains global objects or services.
 */
public class AppRegistry {
    private PreferenceStore preferences;
    private EventBus eventBus;
    /**
     * Wall-clock milliseconds of the last successful fetch. It is set only in the fetch listener,
     * so after a failed fetch the next getRemoteConfig call fetches again.
     */
    private long lastFetchTime;
    private FirebaseRemoteConfig remoteConfig;
    private FirebaseTracker firebaseTracker;
    private GoogleAnalyticsTracker googleAnalyticsTracker;

    /**
     * The JVM initializes this nested class on the first getInstance call, and class
     * initialization runs once, so exactly one AppRegistry is built.
     */
    private static class SingletonHolder {
        private static final AppRegistry instance = new AppRegistry();
    }

    public static AppRegistry getInstance() {
        return SingletonHolder.instance;
    }

    private AppRegistry() {
    }

    public synchronized PreferenceStore getPreferences() {
        if (preferences == null) {
            preferences = new PreferenceStore();
        }
        return preferences;
    }

    public synchronized EventBus getEventBus() {
        if (eventBus == null) {
            // Exceptions thrown by any @Subscribe method during post come here and are reported
            // under the "COMMONS" tag rather than reaching the poster.
            eventBus = new EventBus(new SubscriberExceptionHandler() {
                @Override public void handleException(Throwable exception, SubscriberExceptionContext context) {
                    CrashReporter.report("COMMONS", exception);
                }
            }) {
                @Override
                public void register(Object object) {
                    super.register(object);
                }

                @Override
                public void unregister(Object object) {
                    // Guava throws IllegalArgumentException for an object that has no registered
                    // subscribers, so callers such as MainService.onDestroy can unregister without
                    // tracking whether register ran.
                    try {
                        super.unregister(object);
                    } catch (IllegalArgumentException e) {
                        // Unregistering an object that is not registered is ignored.
                    }
                }

                @Override
                public void post(Object event) {
                    super.post(event);
                }
            };
        }
        return eventBus;
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        final long cacheExpirationSeconds = 3600;
        // For example, lastFetchTime 1,000,000 ms and now 4,600,000 ms give a gap of 3,600,000 ms,
        // which equals 3600 * 1000 and triggers a new fetch.
        if (null == remoteConfig ||
                (System.currentTimeMillis() - lastFetchTime) >= cacheExpirationSeconds * 1000) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build());
            remoteConfig.setDefaults(R.xml.remote_config_defaults);
            // The fetch is asynchronous: the handle is returned at once, and fetched values become
            // active only in the listener after a successful fetch.
            Task<Void> task = remoteConfig.fetch(cacheExpirationSeconds);
            task.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        lastFetchTime = System.currentTimeMillis();
                        remoteConfig.activateFetched();
                    }
                }
            });
        }
        return remoteConfig;
    }

    public FirebaseTracker getFirebaseTracker() {
        if (null == firebaseTracker) {
            firebaseTracker = new FirebaseTracker();
        }
        return firebaseTracker;
    }

    public GoogleAnalyticsTracker getGoogleAnalyticsTracker() {
        if (null == googleAnalyticsTracker) {
            googleAnalyticsTracker = new GoogleAnalyticsTracker();
        }
        return googleAnalyticsTracker;
    }
}
