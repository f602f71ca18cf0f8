/*
 * When Firebase issues a new instance token, onTokenRefresh reads it and saves it in the app
 * preferences, where other code can read the current push token.
 */
package com.galveren.sloth.remote.message;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.galveren.sloth.AppRegistry;

public class RemoteMessageInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        AppRegistry.getInstance().getPreferences().setRemoteMessageToken(token);
    }
}
