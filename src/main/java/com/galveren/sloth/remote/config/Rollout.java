package com.galveren.sloth.remote.config;

import com.galveren.sloth.AppRegistry;

import java.util.Random;

public class Rollout {

    // The remote config value is a percentage (1..100) of users that are in the rollout.
    public static boolean isInRollout(String rolloutConfigKey) {
        // A missing or non-positive value keeps everyone out.
        boolean inRollout = false;
        long rolloutPercentage = AppRegistry.getInstance().getRemoteConfig().getLong(rolloutConfigKey);
        
        if (rolloutPercentage > 0) {
            // Draws 1..100 after the +1, so 30 means draws 1..30 pass, about 30% of calls; 100 or
            // more always passes. Each call draws anew, so results differ between calls.
            int random = new Random().nextInt(100);
            inRollout = (random + 1) <= rolloutPercentage;
        }
        
        return inRollout;
    }
}
